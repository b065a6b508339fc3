package unnamed;

/**
 * A collection of elements that can be counted and walked with a Cursor.
 */
public interface ItemSet {

	int size();

	/**
	 * Returns a Cursor that walks the elements counted by size().
	 */
	Cursor iterator();
}
