package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry made of a tag byte followed by a single unsigned short value.
 */
final public class TaggedIntEntry extends AttributeInfo
{
   /**
    * Unsigned 16-bit value, written back with writeShort.
    */
   private int valueIndex;

   TaggedIntEntry(DataInputStream dis, int atyp) throws IOException {
      // The tag byte is consumed by the caller and passed in.
      this.tag = atyp;

      valueIndex = dis.readUnsignedShort();
   }

   
   /**
    * Emits tag byte then value, mirroring the constructor.
    */
   final public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(tag);

      dos.writeShort(valueIndex);
   }
}
