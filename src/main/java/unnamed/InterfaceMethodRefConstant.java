/*
 * A constant-pool entry that reuses the class and name-and-type indices of MethodRefConstant,
 * differing only in its tag 11 and its toString label.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An interface-method ref entry of the constant pool.
 */
public final class InterfaceMethodRefConstant extends MethodRefConstant {
	// CONSTANT_InterfaceMethodref
	public final int getTag() {
		return 11;
	}

	InterfaceMethodRefConstant(DataInputStream dis) throws IOException {
		super(dis);
	}

	InterfaceMethodRefConstant(int classIndex, int nameAndTypeIndex) {
		super(classIndex, nameAndTypeIndex);
	}

	public final String toString() {
		return "InterfaceMethodRef : class=" + this.getClassIndex() +
		" : nameandtype=" + this.getNameAndTypeIndex();
	}
}
