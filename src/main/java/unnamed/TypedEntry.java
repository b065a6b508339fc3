/*
 * Tagged entry holding an unsigned 16-bit index followed by exactly one AttributeInfo; write emits
 * the tag byte, the index and then that value. StackMapTableAttribute creates it for frame type
 * 247.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TypedEntry
  extends BaseTaggedEntry
{
  private int index;
  private AttributeInfo[] values;
  
  TypedEntry(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    this.index = in.readUnsignedShort();
    this.values = new AttributeInfo[1];
    this.values[0] = AttributeInfo.read(in);
  }
  
  final void write(DataOutputStream out)
    throws IOException
  {
    out.writeByte(this.tag);
    out.writeShort(this.index);
    this.values[0].write(out);
  }
}
