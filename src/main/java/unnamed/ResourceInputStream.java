package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a resource bundled with the MIDlet, such as the class templates "/FW", "/M" and
 * "/record". A missing resource fails on the first read.
 */
public class ResourceInputStream extends InputStream {
	private final InputStream in;

	public ResourceInputStream(String name) {
		in = ResourceInputStream.class.getResourceAsStream(name);
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		in.close();
	}
}
