package unnamed;

/**
 * Compresses into a raw deflate stream (RFC 1951, without the zlib header and trailer), as a zip
 * entry holds it. Until setLevel it stores, since DeflateEncoder starts with level 0's settings.
 */
public class Deflater
{
    private static final int BUSY = 0;
    private static final int FLUSHING = 1;
    private static final int FINISHING = 2;
    private static final int FINISHED = 3;

    /**
     * Holds output not yet handed out. The engine writes into it, and deflate drains it first.
     */
    private final ZStream pending;
    private final DeflateEncoder engine;
    private int state;
    private long totalOut;

    public Deflater() {
        this.pending = new ZStream();
        this.engine = new DeflateEncoder(this.pending);
        reset();
    }

    /**
     * Starts a new stream; the level stays.
     */
    public void reset() {
        this.engine.reset();
        this.pending.reset();
        this.state = BUSY;
        this.totalOut = 0L;
    }

    /**
     * Level 0 stores, 1 to 9 compress harder and slower.
     */
    public void setLevel(int level) {
        this.engine.setConfig(level);
    }

    public void setInput(byte[] input, int offset, int length) {
        this.engine.setInput(input, offset, length);
    }

    public boolean needsInput() {
        return this.engine.needsInput();
    }

    /**
     * The next deflate calls end the current block and pad the stream to a whole byte, so that a
     * reader can decode everything given so far.
     */
    public void syncFlush() {
        this.state = FLUSHING;
    }

    public void finish() {
        this.state = FINISHING;
    }

    public boolean finished() {
        // FINISHED alone is not enough; pending.hasOutputSpace must hold too.
        return this.state == FINISHED && this.pending.hasOutputSpace();
    }

    /**
     * Bytes handed out since the last reset.
     */
    public long getTotalOut() {
        return this.totalOut;
    }

    /**
     * Fills output with compressed bytes and returns their count; 0 means more input is needed.
     */
    public int deflate(byte[] output, int offset, int length) {
        int start = offset;
        while (true) {
            // Bytes pending from an earlier call go out before any new compression.
            int count = this.pending.flush(output, offset, length);
            offset += count;
            length -= count;
            // Reached with an empty pending buffer only, so the engine always has room for a block.
            if (length == 0 || this.state == FINISHED) {
                break;
            }
            if (!this.engine.deflate(this.state != BUSY, this.state == FINISHING)) {
                if (this.state == BUSY) {
                    // While busy, no block means more input is needed, so the call returns what it
                    // has.
                    break;
                }
                if (this.state == FLUSHING) {
                    // An empty stored block: the bits so far end on a byte boundary.
                    this.pending.writeBits(0, 3);
                    this.pending.alignToByte();
                    this.pending.writeShort(0);
                    this.pending.writeShort(0xffff);
                    this.state = BUSY;
                } else {
                    // The final block is already written; only padding to a byte remains.
                    this.pending.alignToByte();
                    this.state = FINISHED;
                }
            }
        }
        // A long, so the total of a large stream does not wrap.
        this.totalOut += offset - start;
        return offset - start;
    }
}
