/*
 * Reads and writes an attribute made of the header handled by BaseAttribute followed by one
 * two-byte constant pool index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents a constant value attribute.
  */
final public class ConstantValueAttribute extends BaseAttribute
{
   private int constantValueIndex; // constant pool index of the value

   ConstantValueAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      // Read after the header, matching the order write emits them.
      constantValueIndex = dis.readUnsignedShort();
   }
   
   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeShort(constantValueIndex);
   }

}
