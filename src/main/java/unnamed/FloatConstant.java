/*
 * Constant-pool float entry with tag 4, read from or written to a data stream as a tag byte
 * followed by the four-byte float.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FloatConstant extends ConstantEntry {

    FloatConstant(DataInputStream d) throws IOException {
        value = d.readFloat();
        // The hash is computed once from the class hash and the float's bit pattern, which works
        // because value is final.
        hash = (getClass().hashCode() * 31 ^ Float.floatToIntBits(value) * 37);
    }

    FloatConstant(float f) {
        value = f;
        hash = (getClass().hashCode() * 31 ^ Float.floatToIntBits(value) * 37);
    }

    public final int getTag() {
        return 4;
    }

    public final void write(DataOutputStream d) throws IOException {
        d.writeByte(4);
        d.writeFloat(value);
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof FloatConstant))
            return false;
        else
            return value == ((FloatConstant) obj).value;
    }

    public final String toString() {
        return (new StringBuffer()).append("Float : value=").append(value).toString();
    }

    private final float value;
    private final int hash;
}
