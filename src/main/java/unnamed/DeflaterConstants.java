package unnamed;

/**
 * Sizes and per-level tuning of the deflater. A level from 0 to 9 indexes the tables; compression
 * function 0 stores, 1 takes each match at once, 2 matches lazily.
 */
interface DeflaterConstants
{
    /** Largest stored block, the limit of its 16-bit length (RFC 1951, 3.2.4). */
    int BLOCK_SIZE = 65535;
    /** Pending output: one whole block with its header, and the marker that ends a sync flush. */
    int PENDING_SIZE = BLOCK_SIZE + 16;
    /**
     * Literals and matches collected for one compressed block. At 31 bits each at most with the
     * fixed codes, a compressed block always fits in PENDING_SIZE.
     */
    int SYMBOL_COUNT = 16384;

    /**
     * Each table has ten entries indexed by level 0..9; no other level has settings.
     */
    int[] GOOD_LENGTH = { 0, 4, 4, 4, 4, 8, 8, 8, 32, 32 };
    // The fast function takes MAX_LAZY as the longest match whose strings are all hashed.
    int[] MAX_LAZY = { 0, 4, 5, 6, 4, 16, 16, 32, 128, 258 };
    int[] NICE_LENGTH = { 0, 8, 16, 32, 16, 32, 128, 128, 258, 258 };
    int[] MAX_CHAIN = { 0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096 };
    /**
     * Level 0 stores, levels 1 to 3 take matches at once, levels 4 to 9 match lazily.
     */
    int[] COMPRESSION_FUNCTION = { 0, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
}
