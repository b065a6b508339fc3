package unnamed;

/**
 * An entry of a ConstantPool, with its tag.
 */
abstract class BaseRefEntry
{
  ConstantPool pool;
  /**
   * This constructor leaves tag at zero.
   */
  int tag;

  BaseRefEntry(ConstantPool pool)
  {
    this.pool = pool;
  }
}
