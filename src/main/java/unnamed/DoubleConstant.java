/*
 * Holds one double constant read from or written to a class file, and compares and hashes it by
 * value so entries with the same value match.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Double entry of a class-file constant pool, tag 6; like a long it takes two pool slots.
 */
public final class DoubleConstant extends ConstantEntry {

    DoubleConstant(DataInputStream d) throws IOException {
        value = d.readDouble();
        long bits = Double.doubleToLongBits(value);
        // The hash mixes the class hash with both 32-bit halves of the bit pattern, worked out the
        // same way in both constructors.
        hash = (getClass().hashCode() * 31 ^ (int) bits * 37 ^ (int) (bits >>> 32) * 41);
    }

    DoubleConstant(double v) {
        value = v;
        long bits = Double.doubleToLongBits(value);
        hash = (getClass().hashCode() * 31 ^ (int) bits * 37 ^ (int) (bits >>> 32) * 41);
    }

    public final int getTag() {
        return 6;
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeByte(6);
        d.writeDouble(value);
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object obj) {
        if(obj == this)
            return true;
        // Compares with ==, so NaN is unequal even to itself and 0.0 equals -0.0.
        if(!(obj instanceof DoubleConstant))
            return false;
        else
            return value == ((DoubleConstant) obj).value;
    }

    public final String toString() {
        return (new StringBuffer()).append("Double : value=").append(value).toString();
    }

    private final double value;
    private final int hash;
}
