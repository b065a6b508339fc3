/*
 * Holds one tagged entry made of a flags short and two counted lists of AttributeInfo, read from a
 * stream and written back in the same layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DualTableEntry extends BaseTaggedEntry {
	private int flags;
	private int firstCount;
	private AttributeInfo[] firstEntries;
	private int secondCount;
	private AttributeInfo[] secondEntries;

	/**
	 * The caller has already read the tag.
	 */
	DualTableEntry(DataInputStream dis, int tag) throws IOException {
		this.tag = tag;
		flags = dis.readUnsignedShort();
		firstCount = dis.readUnsignedShort();
		firstEntries = new AttributeInfo[firstCount];
		for ( int x = 0; x < firstCount; x++ )
			firstEntries[x] = AttributeInfo.read(dis);
		secondCount = dis.readUnsignedShort();
		secondEntries = new AttributeInfo[secondCount];
		for ( int x = 0; x < secondCount; x++ )
			secondEntries[x] = AttributeInfo.read(dis);
	}

	/**
	 * Mirrors the constructor's read order, so a read-then-write round trip reproduces the same
	 * bytes.
	 */
	final void write(DataOutputStream dos) throws IOException {
		dos.writeByte(tag);
		dos.writeShort(flags);
		dos.writeShort(firstCount);
		for ( int x = 0; x < firstCount; x++ )
			firstEntries[x].write(dos);
		dos.writeShort(secondCount);
		for ( int x = 0; x < secondCount; x++ )
			secondEntries[x].write(dos);
	}
}
