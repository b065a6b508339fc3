/*
 * The superclass reads the attribute header first, then a 16-bit count and that many IndexPair
 * entries follow; write emits them in the same order after the header.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents a line number table attribute: pairs of code offset and
  *  source line.
  */
final public class LineNumberTableAttribute extends BaseAttribute
{
   private int count;
   private IndexPair[] entries;

   LineNumberTableAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      count = dis.readUnsignedShort();
      entries = new IndexPair[count];
      for (int i = 0; i < count; i++)
         entries[i] = new IndexPair(dis);
   }

   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      // writeShort keeps the low 16 bits, matching the unsigned count read.
      dos.writeShort(count);
      for (int i = 0; i < count; i++)
         entries[i].write(dos);
   }
}
