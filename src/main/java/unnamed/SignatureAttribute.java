package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents a signature attribute: the pool index of the generic signature.
  */
final public class SignatureAttribute extends BaseAttribute
{
   private int signatureIndex;

   SignatureAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      // Read unsigned, so indexes up to 65535 stay positive.
      signatureIndex = dis.readUnsignedShort();
   }

   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      // writeShort keeps the low 16 bits, so the index read is written back unchanged.
      dos.writeShort(signatureIndex);
   }
}
