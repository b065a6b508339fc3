package unnamed;

/**
 * An ordered list of elements; ItemList implements it.
 */
public interface Sequence {

	boolean add(Object o);

	int size();

	void clear();

	Cursor iterator();

	/**
	 * Copies the elements into a, or into a new array when a is too short.
	 */
	Object[] toArray(Object[] a);

	BaseListIterator newCursor();
}
