package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One verification type of a stack map frame. The types with data (Object, Uninitialized) keep
 * their type byte in tag and write their index after it; the one-byte types (Top, Integer, Float,
 * Double, Long, Null, UninitializedThis) are ArrayBase entries that keep it in nameIndex.
 */
public class AttributeInfo
{
    int tag;
    int nameIndex;

    /**
     * Reads the type byte, then the index that only 7 and 8 carry. Every other byte, even one
     * above 8, becomes a one-byte entry without a check.
     */
    static AttributeInfo read(DataInputStream input) throws IOException
    {
        int type = input.readUnsignedByte();
        switch (type) {
            case 7: // Object: constant pool index of its class
                return new TaggedIntEntry(input, type);
            case 8: // Uninitialized: code offset of its new instruction
                return new TypedIndexAttribute(input, type);
            default:
                return new IntKey(type);
        }
    }

    /**
     * Writes the single byte kept in nameIndex, which is all a one-byte type carries.
     */
    public void write(DataOutputStream output) throws IOException
    {
        output.writeByte(this.nameIndex);
    }
}
