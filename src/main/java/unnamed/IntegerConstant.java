/*
 * Holds one constant-pool integer, built from a stream (four big-endian bytes) or from an int;
 * write emits tag byte 3 and then the same four bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Integer entry of a class-file constant pool, tag 3.
 */
public final class IntegerConstant extends ConstantEntry {

    IntegerConstant(DataInputStream d) throws IOException {
        value = d.readInt();
        // Multiplication binds before ^, so this is (class hash * 31) XOR (value * 37); it depends
        // only on the value, so equal constants share a hash.
        hash = (getClass().hashCode() * 31 ^ value * 37);
    }

    IntegerConstant(int i) {
        value = i;
        hash = (getClass().hashCode() * 31 ^ value * 37);
    }

    public final int getTag() {
        return 3;
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeByte(3);
        d.writeInt(value);
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof IntegerConstant))
            return false;
        else
            return value == ((IntegerConstant) obj).value;
    }

    public final String toString() {
        return (new StringBuffer()).append("Integer : value=").append(value).toString();
    }

    private final int value;
    private final int hash;
}
