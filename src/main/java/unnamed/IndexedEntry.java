/*
 * Tagged entry holding one unsigned 16-bit index read after the tag; write emits the tag byte and
 * then the index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IndexedEntry
  extends BaseTaggedEntry
{
  private int index;
  
  IndexedEntry(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    this.index = in.readUnsignedShort();
  }
  
  final void write(DataOutputStream out)
    throws IOException
  {
    out.writeByte(this.tag);
    out.writeShort(this.index);
  }
}
