/*
 * Reads the body that follows BaseAttribute's header: a 16-bit entry count, then one entry per
 * frame, each chosen by its leading type byte. write emits them back in the same order. The type
 * byte is read here and passed to the entry's constructor, which reads the rest.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StackMapTableAttribute
  extends BaseAttribute
{
  private int count;
  private BaseTaggedEntry[] entries;
  
  StackMapTableAttribute(DataInputStream in, int type)
    throws IOException
  {
    super(in, type);
    this.count = in.readUnsignedShort();
    this.entries = new BaseTaggedEntry[this.count];
    for (int i = 0; i < this.count; i++)
    {
      int frameType;
      // The frame type byte selects the kind of stack map frame that follows.
      this.entries[i] = ((frameType = in.readUnsignedByte()) >= 0) && (frameType <= 63) ? new SameFrameEntry(frameType) : (frameType >= 64) && (frameType <= 127) ? new SameLocalsOneStackEntry(in, frameType) : frameType == 247 ? new TypedEntry(in, frameType) : (frameType >= 248) && (frameType <= 250) ? new IndexedEntry(in, frameType) : frameType == 251 ? new SameFrameExtendedEntry(in, frameType) : (frameType >= 252) && (frameType <= 254) ? new ArrayValueAttribute(in, frameType) : frameType == 255 ? new DualTableEntry(in, frameType) : null;
    }
  }
  
  public final void write(DataOutputStream out)
    throws IOException
  {
    super.write(out);
    out.writeShort(this.count);
    for (int i = 0; i < this.count; i++) {
      this.entries[i].write(out);
    }
  }
}
