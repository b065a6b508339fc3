package unnamed;

/**
 * Spec object used to add a field reference to constant pool
 */
public final class FieldSpec
{
	ConstantName type;
	/**
	 * The name defaults to empty and the owner to null until the constructor sets them.
	 */
	String name="";
	ConstantName owner=null;
	
	public FieldSpec(ConstantName type,String name, ConstantName owner) {
		this.type=type;
		this.name=name;
		this.owner=owner;
	}
}
