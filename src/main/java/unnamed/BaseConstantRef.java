package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Field, method and interface-method reference entries: a class index and a name-and-type index,
 * both unsigned 16-bit.
 */
public abstract class BaseConstantRef extends ConstantEntry {

    BaseConstantRef(DataInputStream d) throws IOException {
        classIndex = d.readUnsignedShort();
        nameAndTypeIndex = d.readUnsignedShort();
        // Class.hashCode is the identity hash, so this value differs from run to run and must not
        // be stored. The multiplications bind tighter than ^.
        hash = (getClass().hashCode() * 31 ^ classIndex * 37 ^ nameAndTypeIndex * 41);
    }

    BaseConstantRef(int ci, int ni) {
        classIndex = ci;
        nameAndTypeIndex = ni;
        hash = (getClass().hashCode() * 31 ^ classIndex * 37 ^ nameAndTypeIndex * 41);
    }

    public final int getClassIndex() {
        return classIndex;
    }

    public final int getNameAndTypeIndex() {
        return nameAndTypeIndex;
    }

    /**
     * Five bytes: the tag, then each index as u2, of which writeShort keeps the low 16 bits.
     */
    public final void write(DataOutputStream d) throws IOException {
        d.writeByte(getTag());
        d.writeShort(classIndex);
        d.writeShort(nameAndTypeIndex);
    }

    public final int hashCode() {
        return hash;
    }

    /**
     * Equal when the tag and both indices are equal, so a method ref and an interface-method ref
     * with the same indices stay apart.
     */
    public final boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof BaseConstantRef))
            return false;
        else
            return getTag() == ((BaseConstantRef) obj).getTag() && classIndex == ((BaseConstantRef) obj).classIndex && nameAndTypeIndex == ((BaseConstantRef) obj).nameAndTypeIndex;
    }

    private final int classIndex;
    private final int nameAndTypeIndex;
    /**
     * All three fields are final, so the hash is computed once in the constructor.
     */
    private final int hash;
}
