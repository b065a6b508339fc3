package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Two-pass text assembler that turns one method's source lines into bytecode and installs the
 * code, exception table, max locals and max stack on the ClassFile.
 */
public final class Assembler
{
    private ClassFile writer;
    private int offset;
    private ByteArrayOutputStream codeBuffer;
    private DataOutputStream codeStream;
    private Hashtable labels;
    private int methodIndex;
    private ExceptionEntry[] exceptionTable;
    private Hashtable tryBlocks;
    private Hashtable defines;
    private Vector locals;
    
    public Assembler(ClassFile writer)
    {
        this.labels = new Hashtable();
        this.methodIndex = -1;
        // Placeholder single all-zero exception entry, kept when the source declares no .try
        // blocks.
        this.exceptionTable = new ExceptionEntry[] { new ExceptionEntry(0, 0, 0, 0) };
        this.tryBlocks = new Hashtable();
        this.defines = new Hashtable();
        this.locals = new Vector();
        this.writer = writer;
        this.offset = 0;
        this.codeBuffer = new ByteArrayOutputStream();
        this.codeStream = new DataOutputStream(this.codeBuffer);
    }
    
    /**
     * A methodIndex of -1 assembles nothing into the class; finishMethod returns before touching
     * the writer.
     */
    public final void assemble(final String source, final int methodIndex) throws IOException {
        System.err.println("Assembling: -------------------\n" + source + "------------------\nfor method " + methodIndex);
        this.codeBuffer.reset();
        this.tryBlocks.clear();
        this.defines.clear();
        this.locals.removeAllElements();
        this.exceptionTable = new ExceptionEntry[] { new ExceptionEntry(0, 0, 0, 0) };
        this.labels.clear();
        this.offset = 0;
        this.methodIndex = methodIndex;
        // Existing locals are pre-named by their slot number, so "iload 2" finds slot 2 by name
        // before any .var renames it.
        for (int n = 0; n < this.writer.getMaxLocals(methodIndex); ++n) {
            this.locals.addElement(String.valueOf(n));
        }
        final String[] split = MemberRef.split(source.trim(), "\n");
        // First pass: apply defines, collect directives and labels, and compute instruction offsets.
        for (int n2 = 0; n2 < split.length; ++n2) {
            // Defines only apply to lines after their .define, since each line is rewritten with
            // the defines collected so far.
            final Enumeration keys = this.defines.keys();
            while (keys.hasMoreElements()) {
                final String s = (String) keys.nextElement();
                split[n2] = MemberRef.replace(split[n2].trim(), s, (String) this.defines.get(s));
            }
            if (split[n2].trim().startsWith(".try")) {
                final String trim = split[n2].trim();
                // Drops ".try" and the last character, so ".try x:" yields the block name " x"
                // trimmed only by the later lookup keys matching exactly.
                final String substring = trim.substring(4, trim.length() - 1);
                this.tryBlocks.put(substring, new ExceptionEntry(this.offset, 0, 0, 0));
            }
            else if (split[n2].trim().startsWith(".var")) {
                final String trim2 = split[n2].trim().substring(4).trim();
                if (Character.isDigit(trim2.charAt(0))) {
                    final String[] split2 = MemberRef.split(trim2, "=");
                    final int int1;
                    // ".var N = name" renames slot N if it already exists; otherwise the name is
                    // appended at the next free slot, not at N.
                    if ((int1 = Integer.parseInt(split2[0].trim())) < this.locals.size()) {
                        this.locals.setElementAt(split2[1].trim(), int1);
                    }
                    else {
                        this.locals.addElement(split2[1].trim());
                    }
                }
                else {
                    this.locals.addElement(trim2.trim());
                }
            }
            else if (split[n2].trim().startsWith(".endtry")) {
                final String trim3 = split[n2].trim();
                final String substring2 = trim3.substring(7, trim3.length() - 1);
                final ExceptionEntry exceptionEntry;
                if ((exceptionEntry = (ExceptionEntry) this.tryBlocks.get(substring2)) != null) {
                    exceptionEntry.endPc = this.offset;
                }
            }
            else if (split[n2].trim().startsWith(".catch")) {
                final String trim4 = split[n2].trim();
                final String trim5 = trim4.substring(trim4.indexOf(' '), trim4.length() - 1).trim();
                final String trim6 = trim4.substring(6, trim4.indexOf(' ')).trim();
                final ExceptionEntry exceptionEntry2;
                if ((exceptionEntry2 = (ExceptionEntry) this.tryBlocks.get(trim6)) != null) {
                    // A .catch with no preceding .endtry closes the protected range at the handler
                    // start.
                    if (exceptionEntry2.endPc == 0) {
                        exceptionEntry2.endPc = this.offset;
                    }
                    exceptionEntry2.handlerPc = this.offset;
                    exceptionEntry2.catchType = this.writer.addConstant(new ConstantName(trim5));
                }
            }
            else if (split[n2].trim().startsWith(".define")) {
                final String trim7 = split[n2].trim().substring(8);
                final String trim8 = trim7.substring(trim7.indexOf(' ')).trim();
                this.defines.put(trim7.substring(0, trim7.indexOf(' ')).trim(), trim8);
            }
            else if (split[n2].trim().endsWith(":")) {
                // Label offsets are recorded in the first pass so forward branches can be resolved
                // in the second.
                this.labels.put(split[n2].trim().substring(0, split[n2].trim().length() - 1), new Integer(this.offset));
            }
            else {
                // ldc is assembled as ldc_w, whose two-byte index also reaches constants past 255.
                if (split[n2].trim().startsWith("ldc ")) {
                    split[n2] = "ldc_w" + split[n2].trim().substring(3);
                }
                final String[] split3 = MemberRef.split(split[n2].trim(), " ");
                final int opcodeOf;
                // Unknown mnemonics map to opcode 0; only the literal "nop" is kept, anything else
                // is skipped in both passes.
                if ((opcodeOf = Opcodes.opcodeOf(split3[0].trim())) == 0 && !split3[0].trim().equals("nop")) {
                    continue;
                }
                final int kindOf = Opcodes.kindOf(opcodeOf);
                // Switch kinds have variable length, so their size is computed by running the
                // emitter without writing bytes, past the opcode byte as in the second pass.
                if (kindOf == 170) {
                    ++this.offset;
                    this.emitSwitch(split3, false);
                }
                else if (kindOf == 171) {
                    ++this.offset;
                    this.emitLookupSwitch(split3, false);
                }
                else {
                    // For fixed-size kinds the kind value is the instruction length in bytes.
                    this.offset += kindOf;
                }
            }
        }
        // Offsets are recomputed from zero in the second pass and must match the first pass
        // exactly, or label targets will be off.
        this.offset = 0;
        // Second pass: emit the bytecode.
        for (int n3 = 0; n3 < split.length; ++n3) {
            final String[] split4 = MemberRef.split(split[n3].trim(), " ");
            final int opcodeOf2;
            if ((opcodeOf2 = Opcodes.opcodeOf(split4[0].trim())) == 0 && !split4[0].trim().equals("nop")) {
                continue;
            }
            switch (Opcodes.kindOf(opcodeOf2)) {
                case 1: {
                    this.codeStream.writeByte(opcodeOf2);
                    ++this.offset;
                    continue;
                }
                case 2: {
                    // newarray takes a primitive type code operand; an unknown type name is rejected.
                    if (opcodeOf2 == 188) {
                        this.codeStream.writeByte(opcodeOf2);
                        if (split4[1].trim().equals("byte")) {
                            this.codeStream.writeByte(8);
                        }
                        else if (split4[1].trim().equals("char")) {
                            this.codeStream.writeByte(5);
                        }
                        else if (split4[1].trim().equals("short")) {
                            this.codeStream.writeByte(9);
                        }
                        else if (split4[1].trim().equals("int")) {
                            this.codeStream.writeByte(10);
                        }
                        else if (split4[1].trim().equals("float")) {
                            this.codeStream.writeByte(6);
                        }
                        else if (split4[1].trim().equals("long")) {
                            this.codeStream.writeByte(11);
                        }
                        else if (split4[1].trim().equals("double")) {
                            this.codeStream.writeByte(7);
                        }
                        else if (split4[1].trim().equals("boolean")) {
                            this.codeStream.writeByte(4);
                        }
                        else {
                            throw new IllegalArgumentException("newarray " + split4[1].trim());
                        }
                    }
                    else if (opcodeOf2 == 18) {
                        this.codeStream.writeByte(opcodeOf2);
                        // A quoted operand becomes a string constant, with the two-character
                        // sequence \n turned into a newline; a dot means float, otherwise int.
                        if (split[n3].lastIndexOf(34) != -1) {
                            final String substring3 = split[n3].substring(split[n3].indexOf(34) + 1, split[n3].lastIndexOf(34));
                            // ldc stores a one-byte constant index, so the constant must land at
                            // an index below 256.
                            this.codeStream.writeByte(this.writer.addConstant(MemberRef.replace(substring3, "\\n", "\n")));
                        }
                        else if (split4[1].lastIndexOf(46) != -1) {
                            this.codeStream.writeByte(this.writer.addConstant(new Float(Float.parseFloat(split4[1].trim()))));
                        }
                        else {
                            this.codeStream.writeByte(this.writer.addConstant(new Integer(Integer.parseInt(split4[1].trim()))));
                        }
                    }
                    else if (opcodeOf2 == 16 || opcodeOf2 == 17 || opcodeOf2 == 169) {
                        this.codeStream.writeByte(opcodeOf2);
                        this.codeStream.writeByte(Integer.parseInt(split4[1].trim()));
                    }
                    else {
                        int index;
                        // Operands are looked up as local names first, then as numeric slots; an
                        // unknown name gets a new slot at the end.
                        if ((index = this.locals.indexOf(split4[1].trim())) < 0) {
                            if (MemberRef.isNumber(split4[1].trim())) {
                                index = Integer.parseInt(split4[1].trim());
                            }
                            else {
                                this.locals.addElement(split4[1].trim());
                                index = this.locals.size() - 1;
                            }
                        }
                        this.codeStream.writeByte(opcodeOf2);
                        this.codeStream.writeByte(index);
                    }
                    this.offset += 2;
                    continue;
                }
                case 3: {
                    if (Opcodes.isFieldRef(opcodeOf2)) {
                        this.codeStream.writeByte(opcodeOf2);
                        final int lastIndexOf = split4[1].replace('/', '.').lastIndexOf(46);
                        final ConstantName owner = new ConstantName(split4[1].substring(0, lastIndexOf));
                        final String fieldName = split4[1].substring(lastIndexOf + 1).trim();
                        final ConstantName fieldType = new ConstantName(split4[2].trim().replace('.', '/'));
                        final FieldSpec fieldSpec = new FieldSpec(fieldType, fieldName, owner);
                        this.codeStream.writeShort(this.writer.addConstant(fieldSpec));
                    }
                    else if (Opcodes.isMethodRef(opcodeOf2)) {
                        this.codeStream.writeByte(opcodeOf2);
                        this.writeInvoke(split4);
                    }
                    else if (Opcodes.isBranch(opcodeOf2)) {
                        this.codeStream.writeByte(opcodeOf2);
                        // Branch offsets are relative to the branch opcode: a label at 20 from an
                        // instruction at 12 writes +8.
                        final int n4 = ((Integer) this.labels.get(split4[1].trim())).intValue() - this.offset;
                        this.codeStream.writeShort(n4);
                    }
                    else if (opcodeOf2 == 132) {
                        this.codeStream.writeByte(opcodeOf2);
                        this.codeStream.writeByte(Integer.parseInt(split4[1].trim()));
                        this.codeStream.writeByte(Integer.parseInt(split4[2].trim()));
                    }
                    else if (opcodeOf2 == 19) {
                        this.codeStream.writeByte(opcodeOf2);
                        if (split[n3].lastIndexOf(34) != -1) {
                            final String substring4 = split[n3].substring(split[n3].indexOf(34) + 1, split[n3].lastIndexOf(34));
                            this.codeStream.writeShort(this.writer.addConstant(MemberRef.replace(substring4, "\\n", "\n")));
                        }
                        else if (split4[1].lastIndexOf(46) != -1) {
                            this.codeStream.writeShort(this.writer.addConstant(new Float(Float.parseFloat(split4[1].trim()))));
                        }
                        else {
                            this.codeStream.writeShort(this.writer.addConstant(new Integer(Integer.parseInt(split4[1].trim()))));
                        }
                    }
                    else if (opcodeOf2 == 20) {
                        this.codeStream.writeByte(opcodeOf2);
                        if (split[n3].lastIndexOf(34) != -1) {
                            final String substring5 = split[n3].substring(split[n3].indexOf(34) + 1, split[n3].lastIndexOf(34));
                            this.codeStream.writeShort(this.writer.addConstant(MemberRef.replace(substring5, "\\n", "\n")));
                        }
                        else if (split4[1].lastIndexOf(46) != -1) {
                            this.codeStream.writeShort(this.writer.addConstant(new Double(Double.parseDouble(split4[1].trim()))));
                        }
                        else {
                            this.codeStream.writeShort(this.writer.addConstant(new Long(Long.parseLong(split4[1].trim()))));
                        }
                    }
                    else if (opcodeOf2 == 17) {
                        this.codeStream.writeByte(opcodeOf2);
                        this.codeStream.writeShort(Integer.parseInt(split4[1].trim()));
                    }
                    else {
                        this.codeStream.writeByte(opcodeOf2);
                        final ConstantName constantName = new ConstantName(split4[1].trim());
                        this.codeStream.writeShort(this.writer.addConstant(constantName));
                    }
                    this.offset += 3;
                    continue;
                }
                case 4: {
                    this.codeStream.writeByte(opcodeOf2);
                    final ConstantName constantName2 = new ConstantName(split4[1]);
                    this.codeStream.writeShort(this.writer.addConstant(constantName2));
                    this.codeStream.writeByte(Integer.parseInt(split4[2].trim()));
                    this.offset += 4;
                    continue;
                }
                case 5: {
                    this.codeStream.writeByte(opcodeOf2);
                    this.writeInvokeInterface(split4);
                    this.offset += 5;
                    continue;
                }
                case 6: {
                    this.codeStream.writeByte(opcodeOf2);
                    // Kind 6 is a wide iinc: the wide prefix, then the iinc opcode, a 16-bit slot
                    // and a 16-bit increment.
                    this.codeStream.writeByte(132);
                    this.codeStream.writeShort(Integer.parseInt(split4[1]));
                    this.codeStream.writeShort(Integer.parseInt(split4[2]));
                    this.offset += 6;
                    continue;
                }
                case 170: {
                    this.codeStream.writeByte(opcodeOf2);
                    ++this.offset;
                    // Offset is advanced past the opcode before emitting so padding aligns
                    // relative to the method start.
                    this.emitSwitch(split4, true);
                    continue;
                }
                case 171: {
                    this.codeStream.writeByte(opcodeOf2);
                    ++this.offset;
                    this.emitLookupSwitch(split4, true);
                    continue;
                }
            }
        }
        this.finishMethod();
    }
    
    /**
     * Emits or sizes a tableswitch; b false only advances offset, b true also writes bytes.
     */
    private void emitSwitch(final String[] array, final boolean b) throws IOException {
        // Offset after the opcode byte; jump targets are computed as label - offset + 1, i.e.
        // relative to the opcode.
        final int offset = this.offset;
        // Pad to a 4-byte boundary; bytes are only written when emitting.
        while (this.offset < offset + 4 && this.offset % 4 != 0) {
            if (b) {
                this.codeStream.writeByte(0);
            }
            ++this.offset;
        }
        int intValue = 0;
        if (b) {
            intValue = ((Integer) this.labels.get(array[1].trim())).intValue() - offset + 1;
        }
        if (b) {
            this.codeStream.writeInt(intValue);
        }
        final String[] split = MemberRef.split(array[2].trim(), ",");
        // Cases are written "low:label,...,high:label"; the first and last keys are taken as the
        // low and high bounds, so entries must be sorted and contiguous.
        final int intValue2 = Integer.parseInt(split[0].substring(0, split[0].indexOf(58)));
        final int intValue3 = Integer.parseInt(split[split.length - 1].substring(0, split[split.length - 1].indexOf(58)));
        if (b) {
            this.codeStream.writeInt(intValue2);
        }
        if (b) {
            this.codeStream.writeInt(intValue3);
        }
        for (int n = 0; n < split.length; ++n) {
            final String substring = split[n].substring(split[n].indexOf(58) + 1);
            int intValue4 = 0;
            if (b) {
                intValue4 = ((Integer) this.labels.get(substring.trim())).intValue() - offset + 1;
            }
            if (b) {
                this.codeStream.writeInt(intValue4);
            }
        }
        // Default, low and high plus (high - low + 1) targets: for keys 0..2 that is 4 * 6 = 24
        // bytes.
        this.offset += 4 * (intValue3 - intValue2 + 4);
    }
    
    /**
     * Emits or sizes a lookupswitch: default target, pair count, then key/target pairs of 8 bytes
     * each.
     */
    private void emitLookupSwitch(final String[] array, final boolean b) throws IOException {
        final int offset = this.offset;
        while (this.offset < offset + 4 && this.offset % 4 != 0) {
            if (b) {
                this.codeStream.writeByte(0);
            }
            ++this.offset;
        }
        int intValue = 0;
        if (b) {
            intValue = ((Integer) this.labels.get(array[1].trim())).intValue() - offset + 1;
        }
        if (b) {
            this.codeStream.writeInt(intValue);
        }
        this.offset += 4;
        final String[] split = MemberRef.split(array[2].trim(), ",");
        final int length = split.length;
        if (b) {
            this.codeStream.writeInt(length);
        }
        this.offset += 4;
        for (int n = 0; n < length; ++n) {
            final String s = split[n];
            final int index = s.indexOf(58);
            final int intValue2 = Integer.parseInt(s.substring(0, index));
            int intValue3 = 0;
            if (b) {
                intValue3 = ((Integer) this.labels.get(s.substring(index + 1).trim())).intValue() - offset + 1;
            }
            if (b) {
                this.codeStream.writeInt(intValue2);
            }
            if (b) {
                this.codeStream.writeInt(intValue3);
            }
            this.offset += 8;
        }
    }
    
    private void writeInvoke(final String[] array) throws IOException {
        final MemberRef memberRef = new MemberRef(array[1].trim().replace('.', '/'));
        final ConstantName constantName = new ConstantName(memberRef.owner);
        final String c = memberRef.name;
        final ConstantName constantName2 = new ConstantName(memberRef.returnType);
        // The parameter descriptor run is split into one descriptor per parameter.
        final String[] b = splitDescriptor(memberRef.parameters);
        final ConstantName[] array2 = new ConstantName[b.length];
        for (int n = 0; n < b.length; ++n) {
            array2[n] = new ConstantName(b[n]);
        }
        final ConstantMethodRef constantMethodRef = new ConstantMethodRef(constantName, constantName2, c, array2);
        this.codeStream.writeShort(this.writer.addConstant(constantMethodRef));
    }
    
    private void writeInvokeInterface(final String[] array) throws IOException {
        final MemberRef memberRef = new MemberRef(array[1].trim().replace('.', '/'));
        // The true flag marks the owner as an interface for the method reference.
        final ConstantName constantName = new ConstantName(memberRef.owner, true);
        final String c = memberRef.name;
        final ConstantName constantName2 = new ConstantName(memberRef.returnType);
        final String[] b = splitDescriptor(memberRef.parameters);
        final ConstantName[] array2 = new ConstantName[b.length];
        for (int n = 0; n < b.length; ++n) {
            array2[n] = new ConstantName(b[n]);
        }
        final ConstantMethodRef constantMethodRef = new ConstantMethodRef(constantName, constantName2, c, array2);
        this.codeStream.writeShort(this.writer.addConstant(constantMethodRef));
        // invokeinterface operands: the count from the source, then the required zero byte.
        this.codeStream.writeByte(Integer.parseInt(array[2].trim()));
        this.codeStream.writeByte(0);
    }
    
    // Splits a run of parameter type descriptors into separate descriptors.
    private static String[] splitDescriptor(final String s) {
        final StringBuffer sb = new StringBuffer();
        boolean inName = false;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            // Letters from an L to its ; are a class name, not type codes.
            inName = inName ? char1 != ';' : char1 == 'L';
            if (i < s.length() - 1) {
                final char char2 = s.charAt(i + 1);
                if (!inName && (char1 == ';' || char1 == 'B' || char1 == 'I' || char1 == 'J' || char1 == 'Z' || char1 == 'C' || char1 == 'D' || char1 == 'S' || char1 == 'F')) {
                    if (char2 == 'L' || char2 == 'B' || char2 == 'I' || char2 == 'J' || char2 == 'Z' || char2 == 'C' || char2 == 'D' || char2 == 'S' || char2 == 'F' || char2 == '[') {
                        sb.append(char1);
                        sb.append(' ');
                    }
                    else {
                        sb.append(char1);
                    }
                }
                else {
                    sb.append(char1);
                }
            }
            else {
                sb.append(char1);
            }
        }
        return MemberRef.split(sb.toString(), " ");
    }
    
    private void finishMethod() {
        final byte[] bytes = this.codeBuffer.toByteArray();
        final int[] code = new int[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Converts signed bytes to 0..255, since the code array holds unsigned values.
            code[i] = ((bytes[i] < 0) ? (256 + bytes[i]) : bytes[i]);
        }
        if (!this.tryBlocks.isEmpty()) {
            // Entries are kept in the order of their handlers, so an inner block's entry comes
            // before that of the block around it.
            this.exceptionTable = new ExceptionEntry[this.tryBlocks.size()];
            final Enumeration elements = this.tryBlocks.elements();
            int n = 0;
            while (elements.hasMoreElements()) {
                final ExceptionEntry entry = (ExceptionEntry) elements.nextElement();
                int i = n++;
                for (; i > 0 && this.exceptionTable[i - 1].handlerPc > entry.handlerPc; --i) {
                    this.exceptionTable[i] = this.exceptionTable[i - 1];
                }
                this.exceptionTable[i] = entry;
            }
        }
        if (this.methodIndex == -1) {
            return;
        }
        this.writer.setMethodCode(this.methodIndex, code);
        this.writer.setMethodExceptions(this.methodIndex, this.exceptionTable);
        // max_locals is one past the highest local variable slot the code uses, and at least the
        // number of named locals, so parameters the code never touches still fit.
        int maxLocal = this.locals.size() - 1;
        // Walks instruction by instruction; localIndex must report -1 or 0 for instructions
        // without a local operand.
        for (int pos = 0; pos < code.length; pos += Opcodes.instructionLength(code, pos)) {
            final int local;
            if ((local = Opcodes.localIndex(code, pos)) > maxLocal) {
                maxLocal = local;
            }
        }
        this.writer.setMaxLocals(this.methodIndex, maxLocal + 1);
        try {
            final int analyze;
            this.writer.setMaxStack(this.methodIndex, analyze = StackAnalyzer.computeMaxStack(code, 0, this.writer));
            System.out.println(analyze);
        }
        catch (Throwable t) {
            // If stack analysis fails, a fixed max stack of 12 is used so the method can still be
            // written.
            this.writer.setMaxStack(this.methodIndex, 12);
            t.printStackTrace();
        }
    }
}
