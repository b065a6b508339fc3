/*
 * Represents a class constant-pool entry, tag 7, whose only data is the two-byte index of its
 * name. It is read from a stream or built from an index, and write emits the tag byte before that
 * index. Equality and the precomputed hash depend only on the index, so two entries for the same
 * name index compare equal and collapse in hashed collections.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ConstantClass extends ConstantEntry
{
    private final int index;
    private final int hash;
    
    ConstantClass(final DataInputStream dataInputStream) throws IOException {
        this.index = dataInputStream.readUnsignedShort();
        // Both constructors use this formula, so equal indexes always give equal hashes.
        this.hash = (this.getClass().hashCode() * 31 ^ this.index * 37);
    }
    
    ConstantClass(final int index) {
        this.index = index;
        this.hash = (this.getClass().hashCode() * 31 ^ this.index * 37);
    }
    
    public final int getTag() {
        return 7;
    }
    
    public final int nameIndex() {
        return this.index;
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(7);
        dataOutputStream.writeShort(this.index);
    }
    
    public final int hashCode() {
        return this.hash;
    }
    
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConstantClass)) {
            return false;
        }
        final ConstantClass constantClass = (ConstantClass) o;
        return this.index == constantClass.index;
    }
    
    public final String toString() {
        return "Class : name=" + this.index;
    }
}
