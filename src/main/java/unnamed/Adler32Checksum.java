package unnamed;

public final class Adler32Checksum {

    public Adler32Checksum() {
        check = 1;
    }

    public final void reset() {
        check = 1;
    }

    /**
     * Sums are reduced every 3800 bytes. For that count the worst case of sumOfSums is about
     * 65520*3801 + 255*3800*3801/2 ≈ 2.09e9, still within int range.
     */
    public final void update(byte bytes[], int offset, int length) {
        int byteSum = check & 0xffff;
        int sumOfSums = check >>> 16;
        do {
            if(length <= 0)
                break;
            int chunk;
            if((chunk = 3800) > length)
                chunk = length;
            length -= chunk;
            while(--chunk >= 0) {
                byteSum += bytes[offset++] & 0xff;
                sumOfSums += byteSum;
            }
            byteSum %= 65521;
            sumOfSums %= 65521;
        } while(true);
        // Packs the two sums as sumOfSums << 16 | byteSum. A new checksum therefore starts at 1.
        check = sumOfSums << 16 | byteSum;
    }

    public final long getValue() {
        return check & 0xffffffffL;
    }

    private int check;
}
