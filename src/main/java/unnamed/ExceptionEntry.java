/*
 * Holds four unsigned 16-bit values, start, end, handler and catch type, read and written in that
 * fixed order or built from known values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry in the exceptionTable; InnerClasses entries have the same layout.
 */
public class ExceptionEntry {
	// from where to where
	int startPc;
	int endPc;
	int handlerPc;
	int catchType;

	ExceptionEntry(DataInputStream d) throws IOException {
		startPc = d.readUnsignedShort();
		endPc = d.readUnsignedShort();
		handlerPc = d.readUnsignedShort();
		catchType = d.readUnsignedShort();
	}

	/**
	 * writeShort keeps only the low 16 bits, so values above 65535 from the int constructor are
	 * cut.
	 */
	final void write(DataOutputStream dos) throws IOException {
		dos.writeShort(startPc);
		dos.writeShort(endPc);
		dos.writeShort(handlerPc);
		dos.writeShort(catchType);
	}

	ExceptionEntry(int start, int end, int handler, int type) {
		startPc = start;
		endPc = end;
		handlerPc = handler;
		catchType = type;
	}

	private ExceptionEntry() {
	}
}
