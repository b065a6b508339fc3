package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Super class of the attributes read from a stream: the name index has
  *  already been read by ClassAttribute.readAttribute, the u4 length
  *  follows it.
  */
public abstract class BaseAttribute extends ClassAttribute
{
   int nameIndex; // constant pool index of the attribute name
   int length;    // byte count of the attribute after the header

   /**
    * Reads the u4 length right after the name index; subclasses read their own data after this.
    */
   BaseAttribute(DataInputStream dis, int attname_idx) throws IOException {
      nameIndex = attname_idx;
      length = dis.readInt();
   }

   /**
    * length stays 0 here. write sends the field as it is, so a subclass whose data changes must
    * update length before the header goes out.
    */
   BaseAttribute(int attname_idx) {
      nameIndex = attname_idx;
   }

   /**
    * Writes the six-byte header; subclasses write their data after it.
    */
   public void write(DataOutputStream dos) throws IOException {
      dos.writeShort(nameIndex);
      dos.writeInt(length);
   }
}
