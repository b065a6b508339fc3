/*
 * Wraps an output stream so that bytes written here pass through a Deflater and only its output
 * reaches the wrapped stream, staged through a 4096-byte buffer. Each write hands the bytes to the
 * deflater and drains output until it asks for more input. flush requests a sync flush and drains,
 * finish drains until the deflater reports finished, and close finishes before closing the wrapped
 * stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class DeflaterStream extends OutputStream
{
    protected OutputStream out;
    private byte[] buffer;
    protected Deflater deflater;
    
    // Writes out compressed data until the deflater needs more input.
    private void drainDeflater() throws IOException {
        int count;
        // Stops when the deflater wants input or returns 0 bytes; a 0 while input remains ends in
        // an Error rather than an IOException.
        while (!this.deflater.needsInput() && (count = this.deflater.deflate(this.buffer, 0, this.buffer.length)) > 0) {
            this.out.write(this.buffer, 0, count);
        }
        if (!this.deflater.needsInput()) {
            throw new Error("Can't deflate all input?");
        }
    }
    
    public DeflaterStream(final OutputStream outputStream, final Deflater deflater) {
        this(outputStream, deflater, 4096);
    }
    
    private DeflaterStream(final OutputStream out, final Deflater deflater, final int size) {
        this.out = out;
        this.buffer = new byte[4096];
        this.deflater = deflater;
    }
    
    public void flush() throws IOException {
        this.deflater.syncFlush();
        this.drainDeflater();
        this.out.flush();
    }
    
    public void finish() throws IOException {
        this.deflater.finish();
        int count;
        while (!this.deflater.finished() && (count = this.deflater.deflate(this.buffer, 0, this.buffer.length)) > 0) {
            this.out.write(this.buffer, 0, count);
        }
        if (!this.deflater.finished()) {
            throw new Error("Can't deflate all input?");
        }
        this.out.flush();
    }
    
    public void close() throws IOException {
        // Finishing first writes the remaining compressed data, which would be lost if the wrapped
        // stream closed before it.
        this.finish();
        this.out.close();
    }
    
    public void write(final int b) throws IOException {
        final byte[] array = new byte[1];
        array[0] = (byte)b;
        this.write(array, 0, 1);
    }
    
    public void write(final byte[] array) throws IOException {
        this.write(array, 0, array.length);
    }
    
    public void write(final byte[] array, final int offset, final int length) throws IOException {
        // Draining before returning means the deflater has taken all of array before the caller
        // can reuse it.
        this.deflater.setInput(array, offset, length);
        this.drainDeflater();
    }
}
