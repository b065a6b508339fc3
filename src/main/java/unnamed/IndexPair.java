/*
 * Holds two unsigned 16-bit indices, read and written in the same order as big-endian shorts, so a
 * pair read from a stream writes back unchanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IndexPair {

    IndexPair(DataInputStream d) throws IOException {
        first = d.readUnsignedShort();
        second = d.readUnsignedShort();
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeShort(first);
        d.writeShort(second);
    }

    private int first;
    private int second;
}
