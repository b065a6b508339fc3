/*
 * An entry-set view whose iteration, size and clear all go straight to the given PropertiesBase.
 */
package unnamed;

final class PropertyEntrySet extends AbstractSet {
	private final PropertiesBase table;
	PropertyEntrySet(PropertiesBase table) {
		this.table = table;
	}

	public final Cursor iterator() {
		return new PropertyEntryIterator(this.table);
	}

	public final boolean contains(Object o) {
		if (!(o instanceof MapEntry)) return false;
		MapEntry e = (MapEntry) o;
		HashEntry entry = table.lookup(e.getKey());
		// A key match is not enough; the stored entry must equal the given one.
		return entry != null && entry.equals(e);
	}

	public final int size() {
		return table.size;
	}

	public final void clear() {
		table.clear();
	}
}
