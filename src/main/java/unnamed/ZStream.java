package unnamed;

/**
 * Pending output of the deflater: the bytes of written blocks until deflate hands them out, and
 * up to 15 bits that do not make a whole byte yet. Bits are packed from the least significant
 * one, as RFC 1951 (3.1.1) packs them.
 */
final class ZStream
{
    private final byte[] buffer = new byte[DeflaterConstants.PENDING_SIZE];
    private int start;
    private int end;
    private int bitBuffer;
    private int bitCount;

    final void reset() {
        this.start = this.end = this.bitBuffer = this.bitCount = 0;
    }

    /**
     * Appends the count low bits of value, count at most 16; bits above them must be 0.
     */
    final void writeBits(int value, int count) {
        // New bits go above the pending ones: 3 bits 101 onto 2 pending bits OR in 10100, making
        // 5.
        this.bitBuffer |= value << this.bitCount;
        this.bitCount += count;
        // At most 15 bits wait, so one 16-bit flush suffices: 15 + 16 bits still fit below the
        // sign bit.
        if (this.bitCount >= 16) {
            this.buffer[this.end++] = (byte)this.bitBuffer;
            this.buffer[this.end++] = (byte)(this.bitBuffer >> 8);
            // Keeps only the bits not yet written.
            this.bitBuffer >>>= 16;
            this.bitCount -= 16;
        }
    }

    /**
     * Pads the bits with zeros to a whole byte, as a stored block and the end of the stream need.
     */
    final void alignToByte() {
        if (this.bitCount > 0) {
            this.buffer[this.end++] = (byte)this.bitBuffer;
            // A second byte only past 8 bits: 9 pending bits give two bytes, the second holding
            // one bit.
            if (this.bitCount > 8) {
                this.buffer[this.end++] = (byte)(this.bitBuffer >> 8);
            }
        }
        this.bitBuffer = this.bitCount = 0;
    }

    /**
     * Appends 16 bits low byte first. Only after alignToByte.
     */
    final void writeShort(int value) {
        // Goes straight to buffer past bitBuffer, so pending bits would land after these bytes.
        this.buffer[this.end++] = (byte)value;
        this.buffer[this.end++] = (byte)(value >> 8);
    }

    final void writeBlock(byte[] data, int offset, int length) {
        // arraycopy throws IndexOutOfBoundsException when length bytes do not fit after end.
        System.arraycopy(data, offset, this.buffer, this.end, length);
        this.end += length;
    }

    /**
     * True while no bytes are pending, so that a whole block fits.
     */
    final boolean hasOutputSpace() {
        // Only an empty buffer counts: pending bytes are never moved down to free space.
        return this.end == 0;
    }

    /**
     * Moves up to length pending bytes to output and returns how many it moved.
     */
    final int flush(byte[] output, int offset, int length) {
        // Clamped to what is pending, so length may ask for more.
        if (length > this.end - this.start) {
            length = this.end - this.start;
        }
        System.arraycopy(this.buffer, this.start, output, offset, length);
        this.start += length;
        // Once drained, both indexes rewind so the whole buffer is free again.
        if (this.start == this.end) {
            this.start = this.end = 0;
        }
        return length;
    }
}
