package unnamed;

/**
 * ItemIterator that starts at the given index instead of 0.
 */
final class ListCursor extends ItemIterator implements BaseListIterator {

	ListCursor(ItemList list, int index) {
		super(list);
		// Set after super(list), so this overrides whatever start index the ItemIterator
		// constructor gave.
		this.index = index;
	}
}
