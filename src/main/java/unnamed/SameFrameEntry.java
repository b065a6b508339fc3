package unnamed;

/**
 * Frame types 0-63 (same_frame): the offset delta is the type itself, no data follows.
 */
public final class SameFrameEntry
  extends BaseTaggedEntry
{
  /**
   * Reads nothing: the tag alone holds the frame.
   */
  SameFrameEntry(int tag)
  {
    this.tag = tag;
  }
}
