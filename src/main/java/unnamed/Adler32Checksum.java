package unnamed;

public final class Adler32Checksum {

    public Adler32Checksum() {
        check = 1;
    }

    public final void reset() {
        check = 1;
    }

    /**
     * Sums are reduced every 3800 bytes. For that count the worst case of l is about 65520*3801 +
     * 255*3800*3801/2 ≈ 2.09e9, still within int range.
     */
    public final void update(byte bytes[], int i, int j) {
        int k = check & 0xffff;
        int l = check >>> 16;
        do {
            if(j <= 0)
                break;
            int chunk;
            if((chunk = 3800) > j)
                chunk = j;
            j -= chunk;
            while(--chunk >= 0) {
                k += bytes[i++] & 0xff;
                l += k;
            }
            k %= 65521;
            l %= 65521;
        } while(true);
        // Packs the two sums as l << 16 | k. A new checksum therefore starts at 1.
        check = l << 16 | k;
    }

    public final long getValue() {
        return (long) check & 0xffffffffL;
    }

    private int check;
}
