package unnamed;

/**
 * Marks an entry that refers into a ConstantPool.
 */
interface RefMarker
{
}
