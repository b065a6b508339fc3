package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Frame type 251 (same_frame_extended): an unsigned 16-bit offset delta, the same layout as
 * IndexedEntry.
 */
public final class SameFrameExtendedEntry
  extends IndexedEntry
{
  SameFrameExtendedEntry(DataInputStream in, int tag)
    throws IOException
  {
    // IndexedEntry reads the delta, as the layout is the same.
    super(in, tag);
  }
}
