/*
 * Computes a CRC-32 over byte ranges using a 256-entry table built once when the class loads;
 * reset returns the value to 0 and getValue gives it as an unsigned long.
 */
package unnamed;

public final class Crc32 {

    public Crc32() {
    }

    public final long getValue() {
        return crc & 0xffffffffL;
    }

    public final void reset() {
        crc = 0;
    }

    /**
     * Adds length bytes starting at offset. The running value is inverted before and after, so
     * length <= 0 leaves it unchanged.
     */
    public final void update(byte bytes[], int offset, int length) {
        int value = ~crc;
        // Each step folds one byte into the low 8 bits through the table and shifts the rest right
        // by 8.
        for(; --length >= 0; value = crcTable[(value ^ bytes[offset++]) & 0xff] ^ value >>> 8)
            ;
        crc = ~value;
    }

    private int crc;
    private static int crcTable[];

    static  {
        // Entry i is i run through eight reflected shift-and-xor steps with 0xedb88320.
        int table[] = new int[256];
        for(int i = 0; i < 256; i++) {
            int value = i;
            int bitsLeft = 8;
            do {
                if(--bitsLeft < 0)
                    break;
                if((value & 1) != 0)
                    value = 0xedb88320 ^ value >>> 1;
                else
                    value >>>= 1;
            } while(true);
            table[i] = value;
        }

        crcTable = table;
    }
}
