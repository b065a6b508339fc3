package unnamed;

import java.io.Reader;

/**
 * The buffers ManifestReader.load reads through: the input buffer with its offset and limit, and
 * the growable buffer of the current logical line.
 */
final class LineReader {
	final Reader reader;
	final char[] inBuf = new char[8192];
	int inOff;
	int inLimit;
	/**
	 * 80 characters is only the starting size of the line buffer.
	 */
	char[] line = new char[80];

	LineReader(Reader reader) {
		this.reader = reader;
	}
}
