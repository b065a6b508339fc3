/*
 * Reads characters from a String, with pos as the read position and mark as a saved position for
 * reset. Reads, skip, ready, mark and reset lock on the Reader lock and throw IOException once
 * close has set the string to null; the mark has no read-ahead limit.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class StringCharReader extends Reader {

    public StringCharReader(String str) {
        pos = 0;
        mark = 0;
        this.str = str;
        length = str.length();
    }

    private void ensureOpen() throws IOException {
        if(str == null)
            throw new IOException("Stream closed");
        else
            return;
    }

    public final int read() throws IOException {
        synchronized(lock) {
            ensureOpen();
            if(pos >= length)
                return -1;
            else
                return str.charAt(pos++);
        }
    }

    public final int read(char chars[]) throws IOException {
        return read(chars, 0, chars.length);
    }

    public final int read(char chars[], int off, int len) throws IOException {
        synchronized(lock) {
            ensureOpen();
            // The off + len < 0 test catches int overflow of the sum.
            if(off < 0 || off > chars.length || len < 0 || off + len > chars.length || off + len < 0)
                throw new IndexOutOfBoundsException();
            if(len == 0)
                return 0;
            if(pos >= length)
                return -1;
            // Copies at most what remains: with 5 chars left and len 8, count is 5 and the next
            // call returns -1.
            int count = Math.min(length - pos, len);
            str.getChars(pos, pos + count, chars, off);
            pos += count;
            return count;
        }
    }

    public final long skip(long n) throws IOException {
        synchronized(lock) {
            ensureOpen();
            if(pos >= length)
                return 0L;
            // Clamps the skip so pos stays within 0..length. A negative n moves back at most pos
            // chars. At the end the result is 0 even for a negative n.
            long skipped = Math.min((long) (length - pos), n);
            skipped = Math.max((long) -pos, skipped);
            pos += skipped;
            return skipped;
        }
    }

    public final boolean ready() throws IOException {
        synchronized(lock) {
            ensureOpen();
        }
        // After the open check ready is always true, since the whole string is already in memory.
        return true;
    }

    public final boolean markSupported() {
        return true;
    }

    public final void mark(int readAheadLimit) throws IOException {
        if(readAheadLimit < 0)
            throw new IllegalArgumentException("Read-ahead limit < 0");
        synchronized(lock) {
            ensureOpen();
            // The read-ahead limit only has to be non-negative; the mark stays valid for any
            // amount of reading.
            mark = pos;
        }
    }

    public final void reset() throws IOException {
        synchronized(lock) {
            ensureOpen();
            // Without an earlier mark, reset returns to position 0.
            pos = mark;
        }
    }

    public final void close() {
        // Closing takes no lock and can be repeated.
        str = null;
    }

    private String str;
    private int length;
    private int pos;
    private int mark;
}
