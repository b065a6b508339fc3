package unnamed;

/**
 * Hash table of HashEntry chains, one chain per bucket; entries() is a live view of it.
 */
public abstract class PropertiesBase extends BaseMap {
	/**
	 * Put never grows this array, so chains lengthen as size rises.
	 */
	HashEntry[] buckets = new HashEntry[16];
	int size;
	// Bumped on every structural change, so that cursors fail fast.
	int modCount;

	protected PropertiesBase() {
	}

	public EntrySet entries() {
		return new PropertyEntrySet(this);
	}

	/**
	 * Returns the entry stored for the key, or null.
	 */
	final HashEntry lookup(Object key) {
		// A null key throws NullPointerException here.
		int hash = key.hashCode();
		// Clearing the sign bit keeps the index non-negative; for hash -17, % alone gives -1.
		for (HashEntry e = buckets[(hash & 0x7FFFFFFF) % buckets.length]; e != null; e = e.next)
			if (e.hash == hash && key.equals(e.key))
				return e;
		return null;
	}

	/**
	 * Replaces the value of an existing key in place, otherwise chains a new entry.
	 */
	public Object put(Object key, Object value) {
		HashEntry e = lookup(key);
		// Replacing a value is not a structural change, so modCount stays and open cursors carry
		// on.
		if (e != null) {
			Object old = e.value;
			e.value = value;
			return old;
		}
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % buckets.length;
		// New entries go at the head of their chain.
		buckets[index] = new HashEntry(hash, key, value, buckets[index]);
		size++;
		modCount++;
		return null;
	}

	public Object remove(Object key) {
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % buckets.length;
		for (HashEntry prev = null, e = buckets[index]; e != null; prev = e, e = e.next)
			if (e.hash == hash && key.equals(e.key)) {
				// The match is the chain head, so the bucket itself is relinked.
				if (prev == null)
					buckets[index] = e.next;
				else
					prev.next = e.next;
				size--;
				modCount++;
				return e.value;
			}
		return null;
	}

	public void clear() {
		for (int i = 0; i < buckets.length; i++)
			buckets[i] = null;
		size = 0;
		modCount++;
	}
}
