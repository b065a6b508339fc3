package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Entry made of a tag byte, an unsigned short value and
  *  (tag - 251) sub-entries.
  */
final public class ArrayValueAttribute extends BaseTaggedEntry {
   /**
    * Read and written as an unsigned short, so it must stay within 0..65535.
    */
   private int extraValue;
   private AttributeInfo[] entries; 

   ArrayValueAttribute(DataInputStream dis, int tag) throws IOException {
      // first for the attribute
      this.tag = tag;

      extraValue = dis.readUnsignedShort();
      // and then read the entries. There are tag-251 entries
      entries = new AttributeInfo[tag-251];
      for (int i = 0; i<entries.length; i++) {
         entries[i] = AttributeInfo.read(dis);
      }
   }


   
   /**
    * Writes in the same order as the constructor reads, so output can be read back.
    */
   final void write(DataOutputStream dos) throws IOException {

      dos.writeByte(tag);

      dos.writeShort(extraValue);

      for (int i = 0; i<entries.length; i++) {
         entries[i].write(dos);
      }      
   }

}
