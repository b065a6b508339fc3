package unnamed;

/**
 * Collects the literals and matches of one deflate block and writes the block to the pending
 * output stored, with the fixed codes or with its own codes, whichever is shortest (RFC 1951).
 */
final class BitWriter
{
    private static final int EOF_SYMBOL = 256;
    // Order in which the code length code lengths are sent (RFC 1951, 3.2.7).
    private static final int[] BL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    /**
     * Each 4-bit value reversed, e.g. 1 (0001) to 8 (1000); reverseBits applies it to each nibble.
     */
    private static final byte[] BIT4_REVERSE = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
    private static final short[] STATIC_LITERAL_CODES = new short[286];
    private static final byte[] STATIC_LITERAL_LENGTHS = new byte[286];
    private static final short[] STATIC_DISTANCE_CODES = new short[30];
    private static final byte[] STATIC_DISTANCE_LENGTHS = new byte[30];

    final ZStream bits;
    private final HuffmanTree literalTree;
    private final HuffmanTree distanceTree;
    private final HuffmanTree lengthTree;
    // Per symbol: the distance, 0 for a literal, and the literal or the match length - 3.
    private final short[] distances = new short[DeflaterConstants.SYMBOL_COUNT];
    /**
     * A literal 0..255 or a match length minus 3 (0..255 for 3..258); read back with & 0xff.
     */
    private final byte[] literals = new byte[DeflaterConstants.SYMBOL_COUNT];
    private int symbolCount;
    /**
     * The extra bits of all matches cost the same under every code choice, so they are added to
     * both size estimates.
     */
    private int extraBits;

    static {
        // The fixed codes of RFC 1951, 3.2.6, kept bit-reversed like the built ones.
        for (int i = 0; i < 286; i++) {
            int code;
            int length;
            if (i < 144) {
                code = 0x30 + i;
                length = 8;
            } else if (i < 256) {
                code = 0x190 + i - 144;
                length = 9;
            } else if (i < 280) {
                code = i - 256;
                length = 7;
            } else {
                code = 0xc0 + i - 280;
                length = 8;
            }
            // Shifting the code to the top of 16 bits before reversing leaves it reversed in its
            // low length bits: literal 0 is code 0x30 in 8 bits.
            STATIC_LITERAL_CODES[i] = (short)reverseBits(code << (16 - length));
            STATIC_LITERAL_LENGTHS[i] = (byte)length;
        }
        for (int i = 0; i < 30; i++) {
            STATIC_DISTANCE_CODES[i] = (short)reverseBits(i << 11);
            STATIC_DISTANCE_LENGTHS[i] = 5;
        }
    }

    BitWriter(ZStream bits) {
        this.bits = bits;
        this.literalTree = new HuffmanTree(this, 286, 257, 15);
        this.distanceTree = new HuffmanTree(this, 30, 1, 15);
        this.lengthTree = new HuffmanTree(this, 19, 4, 7);
    }

    /**
     * Reverses the low 16 bits, so a code read from its first bit is written from the lowest.
     */
    static int reverseBits(int value) {
        return BIT4_REVERSE[value & 0xf] << 12 | BIT4_REVERSE[value >> 4 & 0xf] << 8
            | BIT4_REVERSE[value >> 8 & 0xf] << 4 | BIT4_REVERSE[value >> 12 & 0xf];
    }

    final void reset() {
        this.symbolCount = 0;
        this.extraBits = 0;
        this.literalTree.clear();
        this.distanceTree.clear();
        this.lengthTree.clear();
    }

    final boolean isFull() {
        return this.symbolCount >= DeflaterConstants.SYMBOL_COUNT;
    }

    /**
     * literal must be 0..255; it is both the stored byte and the frequency index.
     */
    final boolean addLiteral(int literal) {
        this.distances[this.symbolCount] = 0;
        this.literals[this.symbolCount++] = (byte)literal;
        this.literalTree.frequencies[literal]++;
        return isFull();
    }

    /**
     * length must be 3..258 so that length - 3 fits the byte. A match of 20 at distance 100 counts
     * length symbol 269 (2 extra bits) and distance symbol 13 (5 extra bits).
     */
    final boolean addMatch(int distance, int length) {
        this.distances[this.symbolCount] = (short)distance;
        this.literals[this.symbolCount++] = (byte)(length - 3);
        int code = lengthCode(length - 3);
        this.literalTree.frequencies[code]++;
        if (code >= 265 && code < 285) {
            // (code - 261) / 4 is the extra bit count: 265 gives 1, 284 gives 5. 285 has none.
            this.extraBits += (code - 261) / 4;
        }
        code = distanceCode(distance - 1);
        this.distanceTree.frequencies[code]++;
        if (code >= 4) {
            // code / 2 - 1 extra bits: symbols 4 and 5 have 1, symbols 28 and 29 have 13.
            this.extraBits += code / 2 - 1;
        }
        return isFull();
    }

    /**
     * Length symbol for a match of length + 3 bytes: 257-264 for 3-10, then four symbols for each
     * count of extra bits, 285 for 258.
     */
    private static int lengthCode(int length) {
        if (length == 255) {
            return 285;
        }
        int code = 257;
        // Example: 17 (a match of 20) halves twice, from 261 to 265, leaving 4, so 269.
        while (length >= 8) {
            code += 4;
            length >>= 1;
        }
        return code + length;
    }

    /**
     * Distance symbol for a distance of distance + 1: 0-3 for 1-4, then two symbols for each count
     * of extra bits.
     */
    private static int distanceCode(int distance) {
        int code = 0;
        // Example: 99 (distance 100) halves five times, to 3, with code 10, so 13.
        while (distance >= 4) {
            code += 2;
            distance >>= 1;
        }
        return code + distance;
    }

    final void storedBlock(byte[] data, int offset, int length, boolean lastBlock) {
        // BFINAL, then type 00. LEN and NLEN must start on a byte boundary.
        this.bits.writeBits(lastBlock ? 1 : 0, 3);
        this.bits.alignToByte();
        this.bits.writeShort(length);
        // NLEN is the one's complement of LEN; writeShort keeps its low 16 bits.
        this.bits.writeShort(~length);
        this.bits.writeBlock(data, offset, length);
        reset();
    }

    /**
     * Writes the collected symbols as one block; data from offset holds the length bytes they
     * stand for, which a stored block copies. A negative offset means they left the window, and
     * the block is then compressed.
     */
    final void flushBlock(byte[] data, int offset, int length, boolean lastBlock) {
        // End of block must get a code, so it is counted before the trees are built.
        this.literalTree.frequencies[EOF_SYMBOL]++;
        this.literalTree.buildTree();
        this.distanceTree.buildTree();
        // The code length tree is built from the lengths of the other two, so it comes last.
        this.literalTree.countCodeLengths(this.lengthTree);
        this.distanceTree.countCodeLengths(this.lengthTree);
        this.lengthTree.buildTree();
        // At least 4 code length code lengths are sent, more up to the last nonzero one.
        int lengthCodes = 4;
        for (int i = 18; i >= lengthCodes; i--) {
            if (this.lengthTree.codeLengths[BL_ORDER[i]] > 0) {
                lengthCodes = i + 1;
            }
        }
        // 14 bits for HLIT, HDIST and HCLEN. Repeat codes 16, 17 and 18 carry 2, 3 and 7 extra
        // bits. The 3-bit block header is left out of both estimates alike.
        int dynamicBits = 14 + lengthCodes * 3 + this.lengthTree.totalBits() + this.lengthTree.frequencies[16] * 2
            + this.lengthTree.frequencies[17] * 3 + this.lengthTree.frequencies[18] * 7
            + this.literalTree.totalBits() + this.distanceTree.totalBits() + this.extraBits;
        int staticBits = this.extraBits;
        for (int i = 0; i < 286; i++) {
            staticBits += this.literalTree.frequencies[i] * STATIC_LITERAL_LENGTHS[i];
        }
        for (int i = 0; i < 30; i++) {
            staticBits += this.distanceTree.frequencies[i] * STATIC_DISTANCE_LENGTHS[i];
        }
        // A stored block costs the bytes plus 4 for LEN and NLEN, with the padding ignored. It is
        // chosen only when strictly smaller.
        if (offset >= 0 && length + 4 < Math.min(dynamicBits, staticBits) >> 3) {
            storedBlock(data, offset, length, lastBlock);
            return;
        }
        if (staticBits <= dynamicBits) {
            // Bits go out lowest first: 2 is BFINAL 0 with type 01 (fixed), and 4 below gives type
            // 10 (dynamic).
            this.bits.writeBits(2 + (lastBlock ? 1 : 0), 3);
            this.literalTree.setCodes(STATIC_LITERAL_CODES, STATIC_LITERAL_LENGTHS);
            this.distanceTree.setCodes(STATIC_DISTANCE_CODES, STATIC_DISTANCE_LENGTHS);
        } else {
            this.bits.writeBits(4 + (lastBlock ? 1 : 0), 3);
            // The code length codes must exist before the literal and distance lengths are written
            // with them.
            this.lengthTree.assignCodes();
            this.literalTree.assignCodes();
            this.distanceTree.assignCodes();
            // Each count is sent minus its minimum: 257 literal codes, 1 distance code, 4 code
            // length codes.
            this.bits.writeBits(this.literalTree.codeCount - 257, 5);
            this.bits.writeBits(this.distanceTree.codeCount - 1, 5);
            this.bits.writeBits(lengthCodes - 4, 4);
            for (int i = 0; i < lengthCodes; i++) {
                this.bits.writeBits(this.lengthTree.codeLengths[BL_ORDER[i]], 3);
            }
            this.literalTree.writeCodeLengths(this.lengthTree);
            this.distanceTree.writeCodeLengths(this.lengthTree);
        }
        for (int i = 0; i < this.symbolCount; i++) {
            int literal = this.literals[i] & 0xff;
            int distance = this.distances[i];
            if (distance == 0) {
                this.literalTree.writeCode(literal);
                continue;
            }
            int code = lengthCode(literal);
            this.literalTree.writeCode(code);
            if (code >= 265 && code < 285) {
                int count = (code - 261) / 4;
                // The low bits of length - 3 are the offset within the symbol's range: 17 & 3 = 1,
                // so 269's base 19 plus 1 is 20.
                this.bits.writeBits(literal & (1 << count) - 1, count);
            }
            // Decremented like the distance - 1 used when counting in addMatch.
            code = distanceCode(--distance);
            this.distanceTree.writeCode(code);
            if (code >= 4) {
                int count = code / 2 - 1;
                this.bits.writeBits(distance & (1 << count) - 1, count);
            }
        }
        this.literalTree.writeCode(EOF_SYMBOL);
        reset();
    }
}
