package unnamed;

import java.io.IOException;
import java.io.Reader;

// A Properties-like reader of key/value pairs
public final class ManifestReader extends PropertiesBase {	
	// The backup - if you use default values when reading a property
	private ManifestReader defaults = null;

	// A simple constructor with no defaults
	public ManifestReader() {
		this(null);
	}

	// A constructor that ignores the given defaults
	private ManifestReader(ManifestReader defaults) {
		super();
	}

	/**
	 *  Reads a property list (key and element pairs) from the input character stream in a simple line-oriented format.<br>
	 *  <br>
	 *  Properties are processed in terms of lines. There are two kinds of line, <i>natural lines</i> and <i>logical lines</i>.
	 *  A natural line is defined as a line of characters that is terminated either by a set of line terminator 
	 *  characters (\n or \r or \r\n) or by the end of the stream. A natural line may be either a blank line, 
	 *  a comment line, or hold all or some of a key-element pair. A logical line holds all the data of a key-element 
	 *  specification, which may be spread out over several natural lines by means of escaping the line terminator 
	 *  sequence with a backslash character, \. Note that a comment line cannot be extended in this manner; 
	 *  every natural line that is a comment must have its own comment indicator, as described below. If a logical 
	 *  line is spread across several natural lines, the backslash escaping the line terminator sequence, 
	 *  the line terminator sequence, and any white space at the start the following line have no affect on the 
	 *  key or element held in the logical line.<br>
	 *  <br>
	 *  The key consists of all the characters in the line starting with the first non-white space character and 
	 *  up to, but not including, the first unescaped =, :, or white space character other than a line terminator. 
	 *  All of these key termination characters may be included in the key by escaping them with a preceeding backslash 
	 *  character; a backslash will escape the backslash character.<br>
	 *  <br>
	 * For example, the following three lines specify the key "Truth" and the associated element "Beauty":
	 * <code><pre>
	 * Truth = Beauty 
	 *     Truth:Beauty
	 * Truth				:Beauty
	 * </pre></code>
	 * As another example, the following three lines specify a single property:
	 * <code><pre>
	 * fruits						apple, banana, pear, \
	 * 								cantaloupe, watermelon, \
	 * 								kiwi, mango
	 * </pre></code>
	 * The key is "fruits" and the associated element is:
	 * <code><pre>"apple, banana, pear, cantaloupe, watermelon, kiwi, mango"</pre></code>
	 * Note that a space appears before each \ so that a space will appear after each comma in the final result; 
	 * the \, line terminator, and leading white space on the continuing line are merely discarded and are <i>not</i> 
	 * replaced by one or more other characters.<br>
	 * <br>
	 * As a third example, the line:
	 * <code><pre>cheeses</pre></code>
	 * specifies that the key is "cheeses" and the associated element is the empty string "".<br>
	 * <br>
	 * Characters in keys and elements can be represented in escape sequences similar to those used for character 
	 * and string literals. The differences from the character escape sequences and Unicode escapes used for 
	 * characters and strings are:
	 * <ul>
	 * <li>Octal escapes are not recognized.</li>
	 * <li>The character sequence \b does <i>not</i> represent a backspace character.</li>
	 * <li>The method does not treat a backslash character, \, before a non-valid escape character as an error; 
	 * 	   the backslash is silently dropped. For example, in a properties file <code>\a</code> escapes to <code>a</code>.</li>
	 * <li>Escapes are not necessary for single and double quotes; however, by the rule above, 
	 *     single and double quote characters preceded by a backslash still yield a single and double quote, respectively.</li>
	 * <li>Only a single 'u' character is allowed in an Unicode escape sequence.</li>
	 * </ul>
	 * The specified stream remains open after this method returns.
	 * @param reader the input character stream to be used for reading properties.
	 * @throws IOException if an error occurred when reading deom the input stream. 
	 */
	public final synchronized void load(Reader reader) throws IOException {		
		// LineReader supplies the input buffer (inBuf, inOff, inLimit) and the growable line
		// buffer shared by all logical lines.
		LineReader lr = new LineReader(reader);
					
		ManifestReader properties = this;
		// Shared by every unescape call; a longer key or value gets a temporary bigger buffer
		// instead.
		char[] convtBuf = new char[1024];
		int limit;
		int keyLen;
		int valueStart;
		char c;
		boolean hasSep;
		boolean precedingBackslash;

		while (true) {
			// Read in a "logical line", skipping comment and blank lines and the leading
			// whitespace of each natural line; the line is stored in lr.line.
			int len = 0;
			boolean skipWhiteSpace = true;
			boolean isCommentLine = false;
			boolean isNewLine = true;
			boolean appendedLineBegin = false;
			boolean skipLF = false;
			precedingBackslash = false;
			while (true) {
				if (lr.inOff >= lr.inLimit) {
					lr.inLimit = lr.reader.read(lr.inBuf);
					lr.inOff = 0;
					// A read of 0 is treated like end of stream. A pending non-comment line is
					// still returned, otherwise -1 ends loading.
					if (lr.inLimit <= 0) {
						limit = (len != 0 && !isCommentLine) ? len : -1;
						break;
					}
				}
				c = lr.inBuf[lr.inOff++];
				// After a continued line ending in \r, a following \n belongs to the same
				// terminator.
				if (skipLF) {
					skipLF = false;
					if (c == '\n') {
						continue;
					}
				}
				if (skipWhiteSpace) {
					// Right after a continuation, a terminator is not skipped, so an empty
					// continuation line ends the logical line.
					if (c == ' ' || c == '\t' || c == '\f' || (!appendedLineBegin && (c == '\r' || c == '\n'))) {
						continue;
					}
					skipWhiteSpace = false;
					appendedLineBegin = false;
				}
				if (isNewLine) {
					isNewLine = false;
					// Comment markers count only as the first non-blank character of a natural
					// line; on a continuation line they are data.
					if (c == '#' || c == '!') {
						isCommentLine = true;
						continue;
					}
				}
				if (c != '\n' && c != '\r') {
					lr.line[len++] = c;
					if (len == lr.line.length) {
						// Doubles the buffer; if doubling overflows int, the size is capped at
						// Integer.MAX_VALUE.
						int newLength = lr.line.length * 2;
						if (newLength < 0) {
							newLength = Integer.MAX_VALUE;
						}
						char[] buf = new char[newLength];
						System.arraycopy(lr.line, 0, buf, 0, lr.line.length);
						lr.line = buf;
					}
					// Toggling means an even run of backslashes escapes nothing, so a line ending
					// in two backslashes is not continued.
					precedingBackslash = (c == '\\') ? !precedingBackslash : false;
					continue;
				}
				// A terminator after a blank or comment line resets the state and keeps reading.
				if (isCommentLine || len == 0) {
					isCommentLine = false;
					isNewLine = true;
					skipWhiteSpace = true;
					len = 0;
					continue;
				}
				// At end of stream the line is returned with any trailing backslash still in it.
				if (lr.inOff >= lr.inLimit) {
					lr.inLimit = lr.reader.read(lr.inBuf);
					lr.inOff = 0;
					if (lr.inLimit <= 0) {
						limit = len;
						break;
					}
				}
				if (precedingBackslash) {
					// the logical line continues on the next natural line
					len--;
					skipWhiteSpace = true;
					appendedLineBegin = true;
					precedingBackslash = false;
					if (c == '\r') {
						skipLF = true;
					}
					continue;
				}
				limit = len;
				break;
			}
			if (limit < 0) {
				return;
			}

			c=0;
			keyLen = 0;
			valueStart = limit;
			hasSep = false;
			precedingBackslash = false;
			// The key ends at the first unescaped '=', ':', space, tab or form feed; escaped ones
			// stay in the key.
			while (keyLen < limit) {				
				c = lr.line[keyLen];
				//need check if escaped.
				if ((c == '=' ||  c == ':') && !precedingBackslash) {										
					valueStart = keyLen + 1;					
					hasSep = true;
					break;
				} else if ((c == ' ' ||  c == '\t' ||  c == '\f') && !precedingBackslash) {
					valueStart = keyLen + 1;					
					break;
				}								
				precedingBackslash = (c == '\\') ? !precedingBackslash : false;
				keyLen++;
			}
			
			// Skips blanks plus at most one separator when the key ended on a blank, e.g. "a  = b"
			// gives value "b", and "a==b" gives "=b".
			while (valueStart < limit) {
				c = lr.line[valueStart];
				if (c != ' ' && c != '\t' &&  c != '\f') {
					if (!hasSep && (c == '=' ||  c == ':')) {
						hasSep = true;
					} else {
						break;
					}
				}
				valueStart++;
			}
			// Key and value share convtBuf, so each String is built before the next call reuses
			// it.
			String key = unescape(lr.line, 0, keyLen, convtBuf);
			String value = unescape(lr.line, valueStart, limit - valueStart, convtBuf);			
			
			properties.put(key, value);
		}
	}

	// Converts the escape sequences in the given range of characters and returns the result.
	private static String unescape(char[] in, int offset, int len, char[] convtBuf) {
		// Make sure we have sufficient space in our conversion buffer
		if (convtBuf.length < len) {
			// Doubles the requested length; an overflow is capped at Integer.MAX_VALUE.
			int newLen = len * 2;
			if (newLen < 0) {
				newLen = Integer.MAX_VALUE;
			}
			convtBuf = new char[newLen];
		}		
		char aChar;
		char[] out = convtBuf;
		int outLen = 0;
		int end = offset + len;		
		while (offset < end) {
			aChar = in[offset++];
			if (aChar == '\\') {
				aChar = in[offset++];
				if (aChar == 'u') {
					// Read the xxxx
					int value = 0;
					for (int i = 0; i < 4; i++) {
						aChar = in[offset++];
						switch (aChar) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								value = (value << 4) + aChar - '0';
								break;
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								value = (value << 4) + 10 + aChar - 'a';
								break;
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								value = (value << 4) + 10 + aChar - 'A';
								break;
							default:
								throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
						}
					}
					out[outLen++] = (char) value;
				} else {
					// Unrecognized escapes keep just the character, so \b stays 'b'.
					if (aChar == 't') aChar = '\t';
					else if (aChar == 'r') aChar = '\r';
					else if (aChar == 'n') aChar = '\n';
					else if (aChar == 'f') aChar = '\f';
					out[outLen++] = aChar;
				}
			} else {
				out[outLen++] = aChar;
			}
		}
		return new String(out, 0, outLen);
	}

	// hexadecimal digits
	static {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	}
			
	/**
	 * Returns the value stored for the key, or the value of the defaults if there is none.
	 */
	public final String getProperty(String key) {
		// A stored value that is not a String is treated as absent.
		Object oval = super.get(key);
		String sval = (oval instanceof String) ? (String) oval : null;
		return ((sval == null) && (defaults != null)) ? defaults.getProperty(key) : sval;
	}

}
