/*
 * Attribute with no body of its own beyond what BaseAttribute reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SyntheticAttribute
  extends BaseAttribute
{
  SyntheticAttribute(DataInputStream in, int type)
    throws IOException
  {
    super(in, type);
  }
}
