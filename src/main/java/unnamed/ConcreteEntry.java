/*
 * Entry bound to a constant pool that keeps the tag it was given.
 */
package unnamed;

final class ConcreteEntry
  extends BaseRefEntry
  implements RefMarker
{
  ConcreteEntry(ConstantPool pool, int tag)
  {
    super(pool);
    this.tag = tag;
  }
}
