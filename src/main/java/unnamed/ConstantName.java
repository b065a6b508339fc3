package unnamed;

/**
 * Spec object used to add a class name or a type to constant pool; a class name can be marked
 * as an interface so method refs on it become interface-method refs.
 */
public final class ConstantName
{
	String name;
	boolean isInterface;

	/**
	 * This form leaves isInterface false.
	 */
	public ConstantName(String name) {
		this.name=name;
	}

	public ConstantName(String name, boolean isInterface) {
		this.name=name;
		this.isInterface=isInterface;
	}
}
