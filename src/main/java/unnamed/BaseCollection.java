/*
 * Implements ItemSet's queries on top of two abstract members, iterator() and size(). contains,
 * toArray, clear and toString each walk a fresh Cursor. clear relies on the cursor's remove, and
 * add always throws.
 */
package unnamed;

/**
 * Implements as much of the Collection interface as possible.
 */
public abstract class BaseCollection implements ItemSet {
	protected BaseCollection() {
	}

	public abstract Cursor iterator();

	public abstract int size();

	public boolean contains(Object o) {
		Cursor it = iterator();
		if (o == null) {
			while (it.hasNext())
				if (it.next() == null)
					return true;
		} else {
			while (it.hasNext())
				if (o.equals(it.next()))
					return true;
		}
		return false;
	}

	public Object[] toArray(Object[] a) {
		int size = size();
		// The caller's array is reused when it can hold size() elements; otherwise a new array of
		// exactly size() slots is made.
		Object[] r = (a.length >= size ? a : new Object[size]);

		Cursor it = iterator();
		for (int i = 0; i < r.length; i++) {
			if (!it.hasNext()) { // fewer elements than expected
				// A reused caller array gets a null after the last element to mark the end; a
				// newly made array is trimmed to the count instead.
				if (a == r) {
					r[i] = null; // null-terminate
					return r;
				} else
					return ArrayUtil.copyOf(r, i);
			}
			r[i] = it.next();
		}
		if (!it.hasNext())
			return r;
		// more elements than expected: grow the array
		int i = r.length;
		while (it.hasNext()) {
			int cap = r.length;
			if (i == cap) {
				// Growth by about half plus three, e.g. cap 10 gives (5+1)*3 = 18.
				int newCap = ((cap / 2) + 1) * 3;
				r = ArrayUtil.copyOf(r, newCap);
			}
			r[i++] = it.next();
		}
		// trim if overallocated
		return (i == r.length) ? r : ArrayUtil.copyOf(r, i);
	}

	public boolean add(Object e) {
		throw new IllegalArgumentException();
	}

	public void clear() {
		Cursor it = iterator();
		while (it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public String toString() {
		Cursor it = iterator();
		if (!it.hasNext())
			return "[]";
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		while (true) {
			Object e = it.next();
			// A collection that holds itself prints a marker instead of recursing forever.
			sb.append(e == this ? "(this Collection)" : e);
			if (!it.hasNext())
				return sb.append(']').toString();
			sb.append(", ");
		}
	}
}
