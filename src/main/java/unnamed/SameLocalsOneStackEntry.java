/*
 * Holds a same_locals_1_stack_item frame as read from a stream: the tag byte, then one
 * verification type that AttributeInfo reads, and write puts both back in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Frame types 64-127 (same_locals_1_stack_item): one verification type for the stack follows.
 */
public final class SameLocalsOneStackEntry
  extends BaseTaggedEntry
{
  private AttributeInfo value;

  SameLocalsOneStackEntry(DataInputStream in, int tag)
    throws IOException
  {
    this.tag = tag;
    this.value = AttributeInfo.read(in);
  }

  final void write(DataOutputStream out)
    throws IOException
  {
    out.writeByte(this.tag);
    this.value.write(out);
  }
}
