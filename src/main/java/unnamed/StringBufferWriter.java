/*
 * A Writer that appends all output to an in-memory StringBuffer, read back with toString. flush
 * and close do nothing.
 */
package unnamed;

import java.io.Writer;

/**
 * Exposes some StringBuffer methods with Writer signatures
 */
public final class StringBufferWriter extends Writer {
	private StringBuffer buf;

	public StringBufferWriter() {
		buf = new StringBuffer();
		// Writer's locking then uses the buffer itself.
		this.lock = buf;
	}

	public final void write(int c) {
		buf.append((char) c);
	}

	public final void write(char[] chars) {
		write(chars, 0, chars.length);
	}

	public final void write(char[] chars, int offset, int length) {
		// The negative-sum test catches int overflow, e.g. offset 1 with length Integer.MAX_VALUE.
		if ((offset < 0) || (offset > chars.length) || (length < 0) ||
				((offset + length) > chars.length) || ((offset + length) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (length == 0) {
			return;
		}
		buf.append(chars, offset, length);
	}

	public final void write(String s) {
		buf.append(s);
	}

	public final void write(String s, int offset, int len) {
		buf.append(s.substring(offset, offset + len));
	}

	public final String toString() {
		return buf.toString();
	}

	public final void flush() {
	}

	public final void close() {
	}
}
