package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The inherited write puts back only the header, with the length that was read.
 */
public final class DeprecatedAttribute
  extends BaseAttribute
{
  /**
   * Reads only what BaseAttribute reads, because a Deprecated attribute carries no data of its own.
   */
  DeprecatedAttribute(DataInputStream in, int type)
    throws IOException
  {
    super(in, type);
  }
}
