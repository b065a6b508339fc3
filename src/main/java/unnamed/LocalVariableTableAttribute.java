/*
 * The superclass reads the attribute header, then a 16-bit count and that many StackAnalyzer
 * entries follow; write emits them back in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents a local variable table attribute; StackAnalyzer reads and
  *  writes its entries.
  */
final public class LocalVariableTableAttribute extends BaseAttribute
{
   private int count;
   private StackAnalyzer[] entries;

   LocalVariableTableAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      count = dis.readUnsignedShort();
      // A count of zero gives an empty array, so write then emits only the header and count.
      entries = new StackAnalyzer[count];
      for (int i = 0; i < count; i++)
         entries[i] = new StackAnalyzer(dis);
   }

   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeShort(count);
      for (int i = 0; i < count; i++)
         entries[i].write(dos);
   }
}
