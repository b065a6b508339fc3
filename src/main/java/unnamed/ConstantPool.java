package unnamed;

/**
 * The pool a BaseRefEntry belongs to.
 */
final class ConstantPool
{
}
