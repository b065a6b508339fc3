package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of a StackMapTable, starting with its frame type byte. A frame that is only the
 * type byte (same_frame) writes just that.
 */
public abstract class BaseTaggedEntry
{
  int tag;

  /**
   * Writes the low eight bits of tag; same_frame uses types 0 to 63.
   */
  void write(DataOutputStream out)
    throws IOException
  {
    out.writeByte(this.tag);
  }
}
