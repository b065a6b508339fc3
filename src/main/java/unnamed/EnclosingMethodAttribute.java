package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents an enclosing method attribute: the pool indices of the
  *  enclosing class and of its method's name and type (0 if none).
  */
final public class EnclosingMethodAttribute extends BaseAttribute
{
   private int classIndex;
   private int methodIndex;

   /**
    * Reads the two u2 indexes in class-file order.
    */
   EnclosingMethodAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      classIndex = dis.readUnsignedShort();
      methodIndex = dis.readUnsignedShort();
   }

   /**
    * The header keeps the length that was read; the body is always four bytes here.
    */
   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeShort(classIndex);
      dos.writeShort(methodIndex);
   }
}
