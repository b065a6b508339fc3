/*
 * Holds a tag and one unsigned 16-bit index. The constructor reads only the index, and write emits
 * the tag byte first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TypedIndexAttribute extends AttributeInfo
{
    private int valueIndex;

    TypedIndexAttribute(DataInputStream input, int tag) throws IOException
    {
        this.tag = tag;
        this.valueIndex = input.readUnsignedShort();
    }

    public final void write(DataOutputStream output) throws IOException
    {
        output.writeByte(this.tag);
        output.writeShort(this.valueIndex);
    }
}
