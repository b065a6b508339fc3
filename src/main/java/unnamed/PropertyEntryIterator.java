package unnamed;

/**
 * Cursor over the entries of a PropertiesBase; each element is a HashEntry.
 */
final class PropertyEntryIterator extends HashIterator {

	PropertyEntryIterator(PropertiesBase table) {
		super(table);
	}

	/**
	 * Each element is the entry from nextEntry, so key and value are both reachable.
	 */
	public final Object next() {
		return nextEntry();
	}
}
