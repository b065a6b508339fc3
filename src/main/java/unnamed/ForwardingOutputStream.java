package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every bulk write goes through write(int), so a subclass overriding only that method still sees
 * each byte.
 */
public class ForwardingOutputStream extends OutputStream {
	protected OutputStream out;
	
	public ForwardingOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
     * Writes the specified byte to the underlying output stream.
     *
     * @param b   the <code>byte</code>.
     * @exception IOException if an I/O error occurs.
     */
	public void write(int b) throws IOException {
		out.write(b);
	}

	/**
     * Writes <code>b.length</code> bytes from the specified byte array
     * to this output stream. It has exactly the same effect as the call
     * <code>write(b, 0, b.length)</code>.
     *
     * @param b the data.
     * @exception IOException if an I/O error occurs.
     */
	public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this output stream.
     * Element <code>b[off]</code> is the first byte written and
     * <code>b[off+len-1]</code> is the last byte written.<p>
     * This method implements the bulk write using single-byte writes:<blockquote><pre>
     *   i = off; end = off+len;
     *   while (i&lt;end)
     *       write(b[i++]);
     * </pre></blockquote>
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     * @exception IOException if an I/O error occurs.
     */
    public void write(byte b[], int off, int len) throws IOException {
        // Negative if any value is negative: off+len wraps on overflow, e.g. off =
        // Integer.MAX_VALUE and len = 1, and b.length-(len+off) goes below zero when the range
        // runs past the end. A null b throws NullPointerException.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0) throw new IndexOutOfBoundsException();

        for (int i = 0 ; i < len ; i++) write(b[off + i]);
    }

    /**
     * Flushes this output stream by calling the <code>flush</code> method
     * of the underlying output stream.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void flush() throws IOException { out.flush(); }


    /**
     * Closes this output stream. This method calls this stream's <code>flush</code>
     * method, ignoring any error, and then the <code>close</code> method of the
     * underlying output stream.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void close() throws IOException { try { flush(); } catch (IOException ignored) { } out.close(); }    
    
}
