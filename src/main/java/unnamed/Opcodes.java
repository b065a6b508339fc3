package unnamed;

/**
 * JVM instruction set facts for the Assembler and the StackAnalyzer: mnemonics, instruction
 * lengths, operand stack effects, jump targets and local variable slots, for opcodes 0x00 to
 * 0xC9. Code arrays hold one unsigned byte per element.
 */
public final class Opcodes
{
    /**
     * The index in this array is the opcode, so MNEMONICS[op] is the name of op.
     */
    private static final String[] MNEMONICS = {
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3", "iconst_4",
        "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2", "dconst_0", "dconst_1",
        "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload", "fload",
        "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
        "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
        "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
        "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
        "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
        "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0",
        "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2", "astore_3", "iastore",
        "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore", "pop",
        "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
        "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub",
        "imul", "lmul", "fmul", "dmul", "idiv", "ldiv", "fdiv", "ddiv",
        "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg", "dneg",
        "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land",
        "ior", "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d",
        "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i", "d2l",
        "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl",
        "dcmpg", "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq",
        "if_icmpne", "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
        "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn",
        "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual", "invokespecial",
        "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray", "anewarray", "arraylength", "athrow",
        "checkcast", "instanceof", "monitorenter", "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull",
        "goto_w", "jsr_w"
    };

    /**
     * Operand stack change of each opcode in slots (long and double count two), in the same rows
     * as MNEMONICS. Field and invoke instructions hold 48879: their change comes from the
     * referenced descriptor. wide and multianewarray are worked out from their operands.
     */
    private static final int[] DELTAS = {
        0, 1, 1, 1, 1, 1, 1, 1,
        1, 2, 2, 1, 1, 1, 2, 2,
        1, 1, 1, 1, 2, 1, 2, 1,
        2, 1, 1, 1, 1, 1, 2, 2,
        2, 2, 1, 1, 1, 1, 2, 2,
        2, 2, 1, 1, 1, 1, -1, 0,
        -1, 0, -1, -1, -1, -1, -1, -2,
        -1, -2, -1, -1, -1, -1, -1, -2,
        -2, -2, -2, -1, -1, -1, -1, -2,
        -2, -2, -2, -1, -1, -1, -1, -3,
        -4, -3, -4, -3, -3, -3, -3, -1,
        -2, 1, 1, 1, 2, 2, 2, 0,
        -1, -2, -1, -2, -1, -2, -1, -2,
        -1, -2, -1, -2, -1, -2, -1, -2,
        -1, -2, -1, -2, 0, 0, 0, 0,
        -1, -1, -1, -1, -1, -1, -1, -2,
        -1, -2, -1, -2, 0, 1, 0, 1,
        -1, -1, 0, 0, 1, 1, -1, 0,
        -1, 0, 0, 0, -3, -1, -1, -3,
        -3, -1, -1, -1, -1, -1, -1, -2,
        -2, -2, -2, -2, -2, -2, -2, 0,
        1, 0, -1, -1, -1, -2, -1, -2,
        -1, 0, 48879, 48879, 48879, 48879, 48879, 48879,
        48879, 48879, 48879, 1, 0, 0, 0, -1,
        0, 0, -1, -1, 0, 0, -1, -1,
        0, 1
    };

    /**
     * The opcode of a mnemonic; 0 (nop) when the mnemonic is unknown.
     */
    public static int opcodeOf(String mnemonic) {
        for (int op = 0; op < MNEMONICS.length; ++op) {
            if (MNEMONICS[op].equals(mnemonic)) {
                return op;
            }
        }
        // An unknown mnemonic cannot be told apart from "nop" by the result.
        return 0;
    }

    /**
     * The length in bytes the Assembler gives an instruction: 1 to 6, with 6 for wide (always
     * emitted as a wide iinc), 170 for tableswitch and 171 for lookupswitch, whose length
     * depends on their operands and position.
     */
    public static int kindOf(int opcode) {
        switch (opcode) {
            case 16: case 18: case 21: case 22: case 23: case 24: case 25:
            case 54: case 55: case 56: case 57: case 58: case 169: case 188:
                return 2;
            case 17: case 19: case 20: case 132: case 187: case 189: case 192: case 193:
                return 3;
            case 197:
                return 4;
            case 185: case 186: case 200: case 201:
                return 5;
            case 196:
                return 6;
            case 170: case 171:
                // The opcode itself is returned as a marker, so callers must compute the real
                // length of a switch.
                return opcode;
        }
        // invokeinterface (185) got its 5 bytes in the switch above. The fallback gives 3 to the
        // branches (including ifnull and ifnonnull), the field instructions and the other invokes.
        return (isBranch(opcode) || isFieldRef(opcode) || isMethodRef(opcode)) ? 3 : 1;
    }

    /**
     * The operand stack change of the instruction at pos, or 48879 for field and invoke
     * instructions.
     */
    public static int opcodeAt(int[] code, int pos) {
        final int opcode = code[pos];
        if (opcode == 196) {
            // A wide instruction changes the stack as the instruction it widens does.
            return DELTAS[code[pos + 1]];
        }
        if (opcode == 197) {
            // multianewarray pops one count per dimension and pushes the array.
            return 1 - code[pos + 3];
        }
        return DELTAS[opcode];
    }

    public static boolean isFieldRef(int opcode) {
        return opcode >= 178 && opcode <= 181;
    }

    public static boolean isMethodRef(int opcode) {
        return opcode >= 182 && opcode <= 185;
    }

    /**
     * True for the instructions with a 16-bit jump offset: the if family, goto and jsr. goto_w
     * and jsr_w are not included; jumpOffset still gives their offsets.
     */
    public static boolean isBranch(int opcode) {
        return (opcode >= 153 && opcode <= 168) || opcode == 198 || opcode == 199;
    }

    /**
     * True for the instructions after which execution never falls through: the returns,
     * athrow, ret, goto and goto_w. The switches are left out, so a walk over the code goes on
     * into their cases.
     */
    public static boolean isTerminal(int opcode) {
        return (opcode >= 172 && opcode <= 177) || opcode == 191 || opcode == 169 || opcode == 167 || opcode == 200;
    }

    /**
     * The jump offset, relative to the instruction start, of the branch at pos; 0 if the
     * instruction does not jump.
     */
    public static int jumpOffset(int[] code, int pos) {
        if (isBranch(code[pos])) {
            // The cast to short sign-extends the offset. Bytes 255 and 251 give -5.
            return (short) ((code[pos + 1] << 8) | code[pos + 2]);
        }
        if (code[pos] == 200 || code[pos] == 201) {
            // goto_w and jsr_w carry a signed 32-bit offset.
            return readInt(code, pos + 1);
        }
        return 0;
    }

    /**
     * The length in bytes of the instruction at pos; switch padding is counted from the start
     * of the code.
     */
    public static int instructionLength(int[] code, int pos) {
        final int opcode = code[pos];
        if (opcode == 170 || opcode == 171) {
            // The operands start at the next multiple of 4 after the opcode. At pos 5 they start
            // at 8, so the opcode and padding take 3 bytes.
            final int operands = (pos + 4) & ~3;
            if (opcode == 170) {
                // The fixed part is default, low and high (12 bytes), followed by one 4-byte
                // offset per case. At pos 0 with low 1 and high 3, the length is 4 + 12 + 12 = 28.
                return operands - pos + 12 + 4 * (readInt(code, operands + 8) - readInt(code, operands + 4) + 1);
            }
            // The fixed part is default and npairs (8 bytes), followed by one 8-byte match/offset
            // pair per case.
            return operands - pos + 8 + 8 * readInt(code, operands + 4);
        }
        if (opcode == 196) {
            // A wide iinc also carries a 16-bit constant, so it takes 6 bytes. Other wide
            // instructions take 4.
            return code[pos + 1] == 132 ? 6 : 4;
        }
        return kindOf(opcode);
    }

    /**
     * The highest local variable slot the instruction at pos reads or writes (a long or double
     * takes its slot and the next), or -1 if it uses none.
     */
    public static int localIndex(int[] code, int pos) {
        int opcode = code[pos];
        int index;
        if (opcode == 196) {
            opcode = code[pos + 1];
            // Under wide, the slot is a 16-bit index.
            index = (code[pos + 2] << 8) | code[pos + 3];
        }
        else if ((opcode >= 21 && opcode <= 25) || (opcode >= 54 && opcode <= 58) || opcode == 132 || opcode == 169) {
            // For iinc and ret, the first operand byte is also the slot.
            index = code[pos + 1];
        }
        else if (opcode >= 26 && opcode <= 45) {
            // The _0.._3 forms come in groups of four per type. lload_1 (31) gives slot 1, is
            // mapped to lload (22), and so returns 2.
            index = (opcode - 26) % 4;
            opcode = 21 + (opcode - 26) / 4;
        }
        else if (opcode >= 59 && opcode <= 78) {
            index = (opcode - 59) % 4;
            opcode = 54 + (opcode - 59) / 4;
        }
        else {
            return -1;
        }
        // A long or double also occupies the next slot, so the highest slot is index + 1.
        return (opcode == 22 || opcode == 24 || opcode == 55 || opcode == 57) ? index + 1 : index;
    }

    private static int readInt(int[] code, int pos) {
        // Each code element is an unsigned byte, so the shifted parts do not overlap. The result
        // is a signed 32-bit int.
        return (code[pos] << 24) | (code[pos + 1] << 16) | (code[pos + 2] << 8) | code[pos + 3];
    }
}
