/*
 * Turns a newline-separated listing of JVM instructions, labels and dot-directives into bytecode
 * for one method of a ClassFile, adding each constant it names to that class's pool. assemble
 * resets all per-method state, then makes two passes over the lines. The first expands defines,
 * records try ranges, local names and label offsets, summing instruction sizes as it goes. The
 * second writes the bytes, resolving labels to the offsets the first recorded. finishMethod then
 * stores the code, exception table, max_locals and max_stack in the ClassFile; both passes must
 * size every instruction alike or branch targets go wrong.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Assembler
{
    /**
     * Receives every constant added and, at the end of assemble, the method's code, exception
     * table and limits.
     */
    private ClassFile writer;
    /**
     * Byte position of the next instruction in the method, advanced by the same amounts in both
     * passes; first-pass values become the label and try offsets.
     */
    private int offset;
    private ByteArrayOutputStream codeBuffer;
    private DataOutputStream codeStream;
    /**
     * Label name to Integer byte offset, filled in the first pass and read by branches and
     * switches in the second.
     */
    private Hashtable labels;
    private int methodIndex;
    /**
     * Holds a one-entry placeholder until finishMethod replaces it with the try entries, if there
     * are any.
     */
    private ExceptionEntry[] exceptionTable;
    /**
     * Block name to ExceptionEntry; .try sets the start, .endtry the end, and .catch the handler
     * and catch type.
     */
    private Hashtable tryBlocks;
    /**
     * Define name to replacement text, applied to each line that follows its .define.
     */
    private Hashtable defines;
    /**
     * Local names indexed by slot: the position of a name in this vector is the slot number
     * written for it.
     */
    private Vector locals;
    
    /**
     * The per-method state set here is reset again by each assemble call, so one Assembler can
     * assemble several methods of the same ClassFile in turn; calls must not overlap, since all of
     * it is shared.
     */
    public Assembler(ClassFile writer)
    {
        this.labels = new Hashtable();
        this.methodIndex = -1;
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
     * IOException comes only from the byte stream; a malformed line instead raises a runtime
     * exception such as NumberFormatException or NullPointerException, and then finishMethod is
     * not reached and nothing is stored for the method.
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
        // Existing slots, such as parameters, are named by their own number, so the operands "0"
        // and "1" resolve to slots 0 and 1 unless a .var renames them.
        for (int n = 0; n < this.writer.getMaxLocals(methodIndex); ++n) {
            this.locals.addElement(String.valueOf(n));
        }
        final String[] lines = MemberRef.split(source.trim(), "\n");
        // First pass: apply defines, collect directives and labels, and compute instruction offsets.
        for (int i = 0; i < lines.length; ++i) {
            // Only defines from earlier lines apply, and the result is stored back in lines so the
            // second pass sees the expanded text; e.g. after ".define N 5", "bipush N" becomes
            // "bipush 5".
            final Enumeration keys = this.defines.keys();
            while (keys.hasMoreElements()) {
                final String name = (String) keys.nextElement();
                lines[i] = MemberRef.replace(lines[i].trim(), name, (String) this.defines.get(name));
            }
            if (lines[i].trim().startsWith(".try")) {
                final String directive = lines[i].trim();
                // The block name is the text after ".try" with the last character dropped, so
                // ".tryA:" names block A; .endtry and .catch must give the same name. The range
                // starts at the offset of the next instruction.
                final String blockName = directive.substring(4, directive.length() - 1);
                this.tryBlocks.put(blockName, new ExceptionEntry(this.offset, 0, 0, 0));
            }
            else if (lines[i].trim().startsWith(".var")) {
                final String declaration = lines[i].trim().substring(4).trim();
                // ".var 1 = count" renames slot 1 and ".var total" appends a new slot; with two
                // existing slots, ".var total" gets slot 2. A number past the end also just
                // appends, so the name gets the next free slot rather than the number given.
                if (Character.isDigit(declaration.charAt(0))) {
                    final String[] parts = MemberRef.split(declaration, "=");
                    final int slot;
                    if ((slot = Integer.parseInt(parts[0].trim())) < this.locals.size()) {
                        this.locals.setElementAt(parts[1].trim(), slot);
                    }
                    else {
                        this.locals.addElement(parts[1].trim());
                    }
                }
                else {
                    this.locals.addElement(declaration.trim());
                }
            }
            else if (lines[i].trim().startsWith(".endtry")) {
                final String directive = lines[i].trim();
                final String blockName = directive.substring(7, directive.length() - 1);
                final ExceptionEntry exceptionEntry;
                if ((exceptionEntry = (ExceptionEntry) this.tryBlocks.get(blockName)) != null) {
                    // A name with no earlier .try is ignored here and by .catch.
                    exceptionEntry.endPc = this.offset;
                }
            }
            else if (lines[i].trim().startsWith(".catch")) {
                final String directive = lines[i].trim();
                // In ".catchA java/lang/Exception:" the block name runs from after ".catch" to the
                // first space, and the catch type from that space to just before the last
                // character.
                final String catchType = directive.substring(directive.indexOf(' '), directive.length() - 1).trim();
                final String blockName = directive.substring(6, directive.indexOf(' ')).trim();
                final ExceptionEntry exceptionEntry;
                if ((exceptionEntry = (ExceptionEntry) this.tryBlocks.get(blockName)) != null) {
                    // With no .endtry before the .catch, the protected range ends where the
                    // handler begins.
                    if (exceptionEntry.endPc == 0) {
                        exceptionEntry.endPc = this.offset;
                    }
                    exceptionEntry.handlerPc = this.offset;
                    exceptionEntry.catchType = this.writer.addConstant(new ConstantName(catchType));
                }
            }
            else if (lines[i].trim().startsWith(".define")) {
                // The text after ".define " splits at its first space into name and value, so a
                // define line needs both.
                final String define = lines[i].trim().substring(8);
                final String value = define.substring(define.indexOf(' ')).trim();
                this.defines.put(define.substring(0, define.indexOf(' ')).trim(), value);
            }
            else if (lines[i].trim().endsWith(":")) {
                // A label records the offset of the next instruction; its name is the text before
                // the colon.
                this.labels.put(lines[i].trim().substring(0, lines[i].trim().length() - 1), new Integer(this.offset));
            }
            else {
                // ldc is assembled as ldc_w, whose two-byte index also reaches constants past 255.
                if (lines[i].trim().startsWith("ldc ")) {
                    lines[i] = "ldc_w" + lines[i].trim().substring(3);
                }
                final String[] tokens = MemberRef.split(lines[i].trim(), " ");
                final int opcode;
                // A 0 from opcodeOf for any word but nop means the line holds no mnemonic, so
                // blank lines, labels and directives are skipped here and in the second pass
                // alike, keeping both passes on the same instructions.
                if ((opcode = Opcodes.opcodeOf(tokens[0].trim())) == 0 && !tokens[0].trim().equals("nop")) {
                    continue;
                }
                final int kind = Opcodes.kindOf(opcode);
                // Switch kinds have variable length, so their size is computed by running the
                // emitter without writing bytes, past the opcode byte as in the second pass.
                if (kind == 170) {
                    ++this.offset;
                    this.emitSwitch(tokens, false);
                }
                else if (kind == 171) {
                    ++this.offset;
                    this.emitLookupSwitch(tokens, false);
                }
                else {
                    // For fixed-size instructions the kind is the byte length, matching the amount
                    // each second-pass case adds to offset.
                    this.offset += kind;
                }
            }
        }
        // Reset so the second-pass offsets line up with the label and try offsets just recorded.
        this.offset = 0;
        // Second pass: emit the bytecode.
        for (int i = 0; i < lines.length; ++i) {
            // Operands are split on single spaces, so an operand cannot hold a space unless, as
            // with quoted ldc text, it is read from the whole line.
            final String[] tokens = MemberRef.split(lines[i].trim(), " ");
            final int opcode;
            if ((opcode = Opcodes.opcodeOf(tokens[0].trim())) == 0 && !tokens[0].trim().equals("nop")) {
                continue;
            }
            switch (Opcodes.kindOf(opcode)) {
                case 1: {
                    this.codeStream.writeByte(opcode);
                    ++this.offset;
                    continue;
                }
                case 2: {
                    // newarray takes a primitive type code operand; an unknown type name is rejected.
                    if (opcode == 188) {
                        this.codeStream.writeByte(opcode);
                        if (tokens[1].trim().equals("byte")) {
                            this.codeStream.writeByte(8);
                        }
                        else if (tokens[1].trim().equals("char")) {
                            this.codeStream.writeByte(5);
                        }
                        else if (tokens[1].trim().equals("short")) {
                            this.codeStream.writeByte(9);
                        }
                        else if (tokens[1].trim().equals("int")) {
                            this.codeStream.writeByte(10);
                        }
                        else if (tokens[1].trim().equals("float")) {
                            this.codeStream.writeByte(6);
                        }
                        else if (tokens[1].trim().equals("long")) {
                            this.codeStream.writeByte(11);
                        }
                        else if (tokens[1].trim().equals("double")) {
                            this.codeStream.writeByte(7);
                        }
                        else if (tokens[1].trim().equals("boolean")) {
                            this.codeStream.writeByte(4);
                        }
                        else {
                            throw new IllegalArgumentException("newarray " + tokens[1].trim());
                        }
                    }
                    else if (opcode == 18) {
                        this.codeStream.writeByte(opcode);
                        // A quote marks a string constant: the text between the first and last
                        // quote on the line, with each \n escape turned into a newline. Otherwise
                        // a dot makes a float constant and anything else an int.
                        if (lines[i].lastIndexOf('"') != -1) {
                            final String text = lines[i].substring(lines[i].indexOf('"') + 1, lines[i].lastIndexOf('"'));
                            this.codeStream.writeByte(this.writer.addConstant(MemberRef.replace(text, "\\n", "\n")));
                        }
                        else if (tokens[1].lastIndexOf('.') != -1) {
                            this.codeStream.writeByte(this.writer.addConstant(new Float(Float.parseFloat(tokens[1].trim()))));
                        }
                        else {
                            this.codeStream.writeByte(this.writer.addConstant(new Integer(Integer.parseInt(tokens[1].trim()))));
                        }
                    }
                    else if (opcode == 16 || opcode == 17 || opcode == 169) {
                        this.codeStream.writeByte(opcode);
                        this.codeStream.writeByte(Integer.parseInt(tokens[1].trim()));
                    }
                    else {
                        int index;
                        // Lookup order is a declared name, then a plain slot number, else a new
                        // local that gets the next slot; with locals 0 and 1, "istore x" allocates
                        // slot 2 and a later "iload x" finds it there.
                        if ((index = this.locals.indexOf(tokens[1].trim())) < 0) {
                            if (MemberRef.isNumber(tokens[1].trim())) {
                                index = Integer.parseInt(tokens[1].trim());
                            }
                            else {
                                this.locals.addElement(tokens[1].trim());
                                index = this.locals.size() - 1;
                            }
                        }
                        this.codeStream.writeByte(opcode);
                        this.codeStream.writeByte(index);
                    }
                    this.offset += 2;
                    continue;
                }
                case 3: {
                    // Field operands are owner.name followed by the field type, e.g.
                    // "java/lang/System.out Ljava/io/PrintStream;": the last dot or slash splits
                    // owner "java/lang/System" from name "out", and dots in the type become
                    // slashes.
                    if (Opcodes.isFieldRef(opcode)) {
                        this.codeStream.writeByte(opcode);
                        final int dot = tokens[1].replace('/', '.').lastIndexOf('.');
                        final ConstantName owner = new ConstantName(tokens[1].substring(0, dot));
                        final String fieldName = tokens[1].substring(dot + 1).trim();
                        final ConstantName fieldType = new ConstantName(tokens[2].trim().replace('.', '/'));
                        final FieldSpec fieldSpec = new FieldSpec(fieldType, fieldName, owner);
                        this.codeStream.writeShort(this.writer.addConstant(fieldSpec));
                    }
                    else if (Opcodes.isMethodRef(opcode)) {
                        this.codeStream.writeByte(opcode);
                        this.writeInvoke(tokens);
                    }
                    else if (Opcodes.isBranch(opcode)) {
                        this.codeStream.writeByte(opcode);
                        // offset still points at this instruction's first byte, so the jump is
                        // relative to it: a label at 20 from a branch at 12 writes 8, a backward
                        // label gives a negative value, and an unknown label throws
                        // NullPointerException on unboxing.
                        final int jump = ((Integer) this.labels.get(tokens[1].trim())).intValue() - this.offset;
                        this.codeStream.writeShort(jump);
                    }
                    else if (opcode == 132) {
                        this.codeStream.writeByte(opcode);
                        this.codeStream.writeByte(Integer.parseInt(tokens[1].trim()));
                        this.codeStream.writeByte(Integer.parseInt(tokens[2].trim()));
                    }
                    else if (opcode == 19) {
                        this.codeStream.writeByte(opcode);
                        // Same operand rules as the one-byte constant load, but written as a
                        // two-byte pool index.
                        if (lines[i].lastIndexOf('"') != -1) {
                            final String text = lines[i].substring(lines[i].indexOf('"') + 1, lines[i].lastIndexOf('"'));
                            this.codeStream.writeShort(this.writer.addConstant(MemberRef.replace(text, "\\n", "\n")));
                        }
                        else if (tokens[1].lastIndexOf('.') != -1) {
                            this.codeStream.writeShort(this.writer.addConstant(new Float(Float.parseFloat(tokens[1].trim()))));
                        }
                        else {
                            this.codeStream.writeShort(this.writer.addConstant(new Integer(Integer.parseInt(tokens[1].trim()))));
                        }
                    }
                    else if (opcode == 20) {
                        // Two-slot constants: a double when the operand has a dot, otherwise a
                        // long.
                        this.codeStream.writeByte(opcode);
                        if (lines[i].lastIndexOf('"') != -1) {
                            final String text = lines[i].substring(lines[i].indexOf('"') + 1, lines[i].lastIndexOf('"'));
                            this.codeStream.writeShort(this.writer.addConstant(MemberRef.replace(text, "\\n", "\n")));
                        }
                        else if (tokens[1].lastIndexOf('.') != -1) {
                            this.codeStream.writeShort(this.writer.addConstant(new Double(Double.parseDouble(tokens[1].trim()))));
                        }
                        else {
                            this.codeStream.writeShort(this.writer.addConstant(new Long(Long.parseLong(tokens[1].trim()))));
                        }
                    }
                    else if (opcode == 17) {
                        this.codeStream.writeByte(opcode);
                        this.codeStream.writeShort(Integer.parseInt(tokens[1].trim()));
                    }
                    else {
                        // The remaining three-byte forms take a class constant named by the
                        // operand.
                        this.codeStream.writeByte(opcode);
                        final ConstantName constantName = new ConstantName(tokens[1].trim());
                        this.codeStream.writeShort(this.writer.addConstant(constantName));
                    }
                    this.offset += 3;
                    continue;
                }
                case 4: {
                    // A class constant index followed by a one-byte count taken from the third
                    // token.
                    this.codeStream.writeByte(opcode);
                    final ConstantName arrayType = new ConstantName(tokens[1]);
                    this.codeStream.writeShort(this.writer.addConstant(arrayType));
                    this.codeStream.writeByte(Integer.parseInt(tokens[2].trim()));
                    this.offset += 4;
                    continue;
                }
                case 5: {
                    this.codeStream.writeByte(opcode);
                    this.writeInvokeInterface(tokens);
                    this.offset += 5;
                    continue;
                }
                case 6: {
                    // The second byte is fixed at 132 (iinc), followed by a two-byte slot and a
                    // two-byte increment: the wide iinc form.
                    this.codeStream.writeByte(opcode);
                    this.codeStream.writeByte(132);
                    this.codeStream.writeShort(Integer.parseInt(tokens[1]));
                    this.codeStream.writeShort(Integer.parseInt(tokens[2]));
                    this.offset += 6;
                    continue;
                }
                case 170: {
                    this.codeStream.writeByte(opcode);
                    ++this.offset;
                    this.emitSwitch(tokens, true);
                    continue;
                }
                case 171: {
                    this.codeStream.writeByte(opcode);
                    ++this.offset;
                    this.emitLookupSwitch(tokens, true);
                    continue;
                }
            }
        }
        // Runs only after both passes, reading codeBuffer, tryBlocks and locals as they left them.
        this.finishMethod();
    }
    
    /**
     * Writes, or when emit is false only sizes, a tableswitch whose cases come in tokens[2] as
     * comma-separated key:label pairs. low and high come from the first and last pairs, and the
     * size added is computed from them, so the list needs one pair for each key from low to high
     * in order. E.g. an opcode at offset 5 leaves offset 6, so two pad bytes bring it to 8.
     */
    private void emitSwitch(final String[] tokens, final boolean emit) throws IOException {
        // Offset after the opcode byte; jump targets are computed as label - start + 1, i.e.
        // relative to the opcode.
        final int start = this.offset;
        // Pad to a 4-byte boundary; bytes are only written when emitting.
        while (this.offset < start + 4 && this.offset % 4 != 0) {
            if (emit) {
                this.codeStream.writeByte(0);
            }
            ++this.offset;
        }
        int defaultJump = 0;
        // Labels are looked up only when emitting, because in the first pass labels further down
        // are not yet recorded.
        if (emit) {
            defaultJump = ((Integer) this.labels.get(tokens[1].trim())).intValue() - start + 1;
        }
        if (emit) {
            this.codeStream.writeInt(defaultJump);
        }
        final String[] cases = MemberRef.split(tokens[2].trim(), ",");
        final int low = Integer.parseInt(cases[0].substring(0, cases[0].indexOf(':')));
        final int high = Integer.parseInt(cases[cases.length - 1].substring(0, cases[cases.length - 1].indexOf(':')));
        if (emit) {
            this.codeStream.writeInt(low);
        }
        if (emit) {
            this.codeStream.writeInt(high);
        }
        for (int i = 0; i < cases.length; ++i) {
            final String label = cases[i].substring(cases[i].indexOf(':') + 1);
            int jump = 0;
            if (emit) {
                jump = ((Integer) this.labels.get(label.trim())).intValue() - start + 1;
            }
            if (emit) {
                this.codeStream.writeInt(jump);
            }
        }
        // Counts the default, low and high words plus one word per key: keys 0 to 2 give 4*(2-0+4)
        // = 24 bytes.
        this.offset += 4 * (high - low + 4);
    }
    
    /**
     * Same padding and jump rules as emitSwitch, for a lookupswitch: a default jump, a pair count,
     * then a key and a jump for each listed pair, 8 bytes each and written in listed order with no
     * sorting. E.g. three pairs add 4+4+24 = 32 bytes after the padding.
     */
    private void emitLookupSwitch(final String[] tokens, final boolean emit) throws IOException {
        final int start = this.offset;
        while (this.offset < start + 4 && this.offset % 4 != 0) {
            if (emit) {
                this.codeStream.writeByte(0);
            }
            ++this.offset;
        }
        int defaultJump = 0;
        if (emit) {
            defaultJump = ((Integer) this.labels.get(tokens[1].trim())).intValue() - start + 1;
        }
        if (emit) {
            this.codeStream.writeInt(defaultJump);
        }
        this.offset += 4;
        final String[] cases = MemberRef.split(tokens[2].trim(), ",");
        final int count = cases.length;
        if (emit) {
            this.codeStream.writeInt(count);
        }
        this.offset += 4;
        for (int i = 0; i < count; ++i) {
            final String entry = cases[i];
            final int colon = entry.indexOf(':');
            final int key = Integer.parseInt(entry.substring(0, colon));
            int jump = 0;
            if (emit) {
                jump = ((Integer) this.labels.get(entry.substring(colon + 1).trim())).intValue() - start + 1;
            }
            if (emit) {
                this.codeStream.writeInt(key);
            }
            if (emit) {
                this.codeStream.writeInt(jump);
            }
            this.offset += 8;
        }
    }
    
    /**
     * Builds a method reference constant from MemberRef's owner, name and return type and the
     * parameter descriptors split out by splitDescriptor, then writes its two-byte pool index.
     * Dots in the operand become slashes first.
     */
    private void writeInvoke(final String[] tokens) throws IOException {
        final MemberRef memberRef = new MemberRef(tokens[1].trim().replace('.', '/'));
        final ConstantName owner = new ConstantName(memberRef.owner);
        final String name = memberRef.name;
        final ConstantName returnType = new ConstantName(memberRef.returnType);
        final String[] parameters = splitDescriptor(memberRef.parameters);
        final ConstantName[] parameterTypes = new ConstantName[parameters.length];
        for (int i = 0; i < parameters.length; ++i) {
            parameterTypes[i] = new ConstantName(parameters[i]);
        }
        final ConstantMethodRef constantMethodRef = new ConstantMethodRef(owner, returnType, name, parameterTypes);
        this.codeStream.writeShort(this.writer.addConstant(constantMethodRef));
    }
    
    /**
     * Like writeInvoke but builds the owner with the extra true flag, and follows the reference
     * with the count byte from tokens[2] and a zero byte, giving the four operand bytes of the
     * five-byte instruction.
     */
    private void writeInvokeInterface(final String[] tokens) throws IOException {
        final MemberRef memberRef = new MemberRef(tokens[1].trim().replace('.', '/'));
        final ConstantName owner = new ConstantName(memberRef.owner, true);
        final String name = memberRef.name;
        final ConstantName returnType = new ConstantName(memberRef.returnType);
        final String[] parameters = splitDescriptor(memberRef.parameters);
        final ConstantName[] parameterTypes = new ConstantName[parameters.length];
        for (int i = 0; i < parameters.length; ++i) {
            parameterTypes[i] = new ConstantName(parameters[i]);
        }
        final ConstantMethodRef constantMethodRef = new ConstantMethodRef(owner, returnType, name, parameterTypes);
        this.codeStream.writeShort(this.writer.addConstant(constantMethodRef));
        this.codeStream.writeByte(Integer.parseInt(tokens[2].trim()));
        this.codeStream.writeByte(0);
    }
    
    // Splits a run of parameter type descriptors into separate descriptors.
    private static String[] splitDescriptor(final String s) {
        final StringBuffer sb = new StringBuffer();
        boolean inName = false;
        for (int i = 0; i < s.length(); ++i) {
            final char current = s.charAt(i);
            // Letters from an L to its ; are a class name, not type codes.
            inName = inName ? current != ';' : current == 'L';
            // A space goes after a complete type, meaning a primitive code or the semicolon ending
            // a class name, when the next character starts another type; "ILjava/lang/String;[I"
            // becomes "I Ljava/lang/String; [I" and splits into three. An array prefix stays
            // attached to the type after it, and the last character is always kept.
            if (i < s.length() - 1) {
                final char next = s.charAt(i + 1);
                if (!inName && (current == ';' || current == 'B' || current == 'I' || current == 'J' || current == 'Z' || current == 'C' || current == 'D' || current == 'S' || current == 'F')) {
                    if (next == 'L' || next == 'B' || next == 'I' || next == 'J' || next == 'Z' || next == 'C' || next == 'D' || next == 'S' || next == 'F' || next == '[') {
                        sb.append(current);
                        sb.append(' ');
                    }
                    else {
                        sb.append(current);
                    }
                }
                else {
                    sb.append(current);
                }
            }
            else {
                sb.append(current);
            }
        }
        return MemberRef.split(sb.toString(), " ");
    }
    
    private void finishMethod() {
        final byte[] bytes = this.codeBuffer.toByteArray();
        final int[] code = new int[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Signed bytes become 0 to 255, e.g. -1 becomes 255, so the instruction walk below
            // reads unsigned values.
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
                // Hashtable enumeration order is not defined, so each entry is insertion-sorted by
                // handlerPc as it arrives.
                int i = n++;
                for (; i > 0 && this.exceptionTable[i - 1].handlerPc > entry.handlerPc; --i) {
                    this.exceptionTable[i] = this.exceptionTable[i - 1];
                }
                this.exceptionTable[i] = entry;
            }
        }
        // With methodIndex -1 the code and table are built but nothing is written to the
        // ClassFile.
        if (this.methodIndex == -1) {
            return;
        }
        this.writer.setMethodCode(this.methodIndex, code);
        this.writer.setMethodExceptions(this.methodIndex, this.exceptionTable);
        // max_locals is one past the highest local variable slot the code uses, and at least the
        // number of named locals, so parameters the code never touches still fit.
        int maxLocal = this.locals.size() - 1;
        for (int pos = 0; pos < code.length; pos += Opcodes.instructionLength(code, pos)) {
            final int local;
            if ((local = Opcodes.localIndex(code, pos)) > maxLocal) {
                maxLocal = local;
            }
        }
        this.writer.setMaxLocals(this.methodIndex, maxLocal + 1);
        try {
            final int maxStack;
            // max_stack comes from StackAnalyzer run over the finished code, starting at offset 0;
            // the value is also printed.
            this.writer.setMaxStack(this.methodIndex, maxStack = StackAnalyzer.computeMaxStack(code, 0, this.writer));
            System.out.println(maxStack);
        }
        catch (Throwable t) {
            this.writer.setMaxStack(this.methodIndex, 12);
            t.printStackTrace();
        }
    }
}
