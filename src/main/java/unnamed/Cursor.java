package unnamed;

/**
 * Walks the elements of a collection once; remove drops the element last returned by next.
 */
public interface Cursor {

	/**
	 * True while next still has an element to return.
	 */
	boolean hasNext();

	Object next();

	void remove();
}
