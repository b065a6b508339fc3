package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  An attribute whose name is not recognised; its bytes are kept as read
  *  and written back unchanged.
  */
final public class UnknownAttribute extends BaseAttribute
{
   private byte[] data;

   UnknownAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      // length comes from the header that the superclass reads, so super must run first.
      data = new byte[length];
      dis.readFully(data);
   }

   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      // The bytes go out as read, after the header.
      dos.write(data);
   }
}
