package unnamed;

public final class Crc32 {

    public Crc32() {
    }

    public final long getValue() {
        // Masks to 32 bits so the value reads as unsigned.
        return (long) crc & 0xffffffffL;
    }

    public final void reset() {
        crc = 0;
    }

    /**
     * Adds j bytes starting at i. The running value is inverted before and after, so j <= 0 leaves
     * it unchanged.
     */
    public final void update(byte bytes[], int i, int j) {
        int k = crc;
        k = ~k;
        for(; --j >= 0; k = crcTable[(k ^ bytes[i++]) & 0xff] ^ k >>> 8)
            ;
        crc = ~k;
    }

    private int crc;
    private static int crcTable[];

    static  {
        // Byte table for the reflected CRC-32 polynomial 0xedb88320.
        int table[] = new int[256];
        for(int i = 0; i < 256; i++) {
            int k = i;
            int l = 8;
            do {
                if(--l < 0)
                    break;
                if((k & 1) != 0)
                    k = 0xedb88320 ^ k >>> 1;
                else
                    k >>>= 1;
            } while(true);
            table[i] = k;
        }

        crcTable = table;
    }
}
