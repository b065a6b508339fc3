/*
 * An AttributeInfo whose only state set here is the supplied name index.
 */
package unnamed;

public class ArrayBase extends AttributeInfo {
	ArrayBase(int nameIndex) {
		this.nameIndex = nameIndex;
	}
}
