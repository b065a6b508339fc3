/*
 * Reads and writes the count and the class indices of an Exceptions attribute as unsigned 16-bit
 * values after the common header.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents an exceptions attribute: the pool indices of the classes
  *  a method declares it throws.
  */
final public class ExceptionsAttribute extends BaseAttribute
{
   private int count;
   private int[] exceptionIndices;

   ExceptionsAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      count = dis.readUnsignedShort();
      exceptionIndices = new int[count];
      for (int i = 0; i < count; i++)
         exceptionIndices[i] = dis.readUnsignedShort();
   }

   public final void write(DataOutputStream dos) throws IOException {
      // The header carries the length read in, which fits only while count and the indices keep
      // their size.
      super.write(dos);
      dos.writeShort(count);
      for (int i = 0; i < count; i++)
         dos.writeShort(exceptionIndices[i]);
   }
}
