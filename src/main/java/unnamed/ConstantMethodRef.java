package unnamed;

/**
 * Spec object used to add a method reference to constant pool; the descriptor is built from the
 * return and parameter types.
 */
public final class ConstantMethodRef
{
	ConstantName owner;
	ConstantName returnType;
	String name;
	ConstantName[] parameterTypes;

	/**
	 * The arguments are stored as given; the parameter array is kept, not copied.
	 */
	public ConstantMethodRef(ConstantName owner, ConstantName returnType, String name, ConstantName[] parameterTypes) {
		this.owner=owner;
		this.returnType=returnType;
		this.name=name;
		this.parameterTypes=parameterTypes;
	}
}
