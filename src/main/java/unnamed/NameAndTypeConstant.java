/*
 * Constant-pool name-and-type entry with tag 12, pairing a name index with a descriptor index.
 * Equality and the cached hash both use only these two indices, so an entry read from a stream and
 * one built directly from the same indices compare as equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NameAndTypeConstant extends ConstantEntry {

    NameAndTypeConstant(DataInputStream d) throws IOException {
        nameIndex = d.readUnsignedShort();
        descriptorIndex = d.readUnsignedShort();
        // The hash is computed once from the class hash and both indices times distinct
        // multipliers, which is possible because all fields are final.
        hash = (getClass().hashCode() * 31 ^ nameIndex * 37 ^ descriptorIndex * 41);
    }

    NameAndTypeConstant(int ni, int di) {
        nameIndex = ni;
        descriptorIndex = di;
        hash = (getClass().hashCode() * 31 ^ nameIndex * 37 ^ descriptorIndex * 41);
    }

    public final int getTag() {
        return 12;
    }

    public final int getDescriptorIndex() {
        return descriptorIndex;
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeByte(12);
        // Layout is the tag byte, then name index, then descriptor index, matching the read order
        // of the stream constructor.
        d.writeShort(nameIndex);
        d.writeShort(descriptorIndex);
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof NameAndTypeConstant))
            return false;
        else
            return nameIndex == ((NameAndTypeConstant) obj).nameIndex && descriptorIndex == ((NameAndTypeConstant) obj).descriptorIndex;
    }

    public final String toString() {
        return (new StringBuffer()).append("NameAndType : descriptor=").append(descriptorIndex).append(" : name=").append(nameIndex).toString();
    }

    private final int nameIndex;
    private final int descriptorIndex;
    private final int hash;
}
