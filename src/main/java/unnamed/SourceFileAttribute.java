package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
  *  Represents a source file attribute: the pool index of the file name.
  */
final public class SourceFileAttribute extends BaseAttribute
{
   private int sourceFileIndex;

   SourceFileAttribute(DataInputStream dis, int attname_idx) throws IOException {
      super(dis, attname_idx);
      // Read unsigned, so indexes up to 65535 stay positive.
      sourceFileIndex = dis.readUnsignedShort();
   }

   public final void write(DataOutputStream dos) throws IOException {
      super.write(dos);
      // writeShort keeps the low 16 bits, so the index read is written back unchanged.
      dos.writeShort(sourceFileIndex);
   }
}
