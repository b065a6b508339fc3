/*
 * Holds a String pool entry by the index of its Utf8 entry, read from a stream or given directly,
 * and writes it back as tag 8 followed by that index; hash and equality go by the index alone.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * String entry of a class-file constant pool, tag 8, holding the index of its Utf8 entry.
 */
public final class StringConstant extends ConstantEntry {

    StringConstant(DataInputStream d) throws IOException {
        index = d.readUnsignedShort();
        // Computed once. Because * binds before ^, index 2 gives the class hash times 31, XOR 74.
        hash = (getClass().hashCode() * 31 ^ index * 37);
    }

    StringConstant(int i) {
        index = i;
        hash = (getClass().hashCode() * 31 ^ index * 37);
    }

    public final int getTag() {
        return 8;
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeByte(8);
        d.writeShort(index);
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof StringConstant))
            return false;
        else
            return index == ((StringConstant) obj).index;
    }

    public final String toString() {
        return (new StringBuffer()).append("String : value=").append(index).toString();
    }

    private final int index;
    private final int hash;
}
