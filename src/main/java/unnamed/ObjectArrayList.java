package unnamed;

/**
 * List backed by an object array that doubles when full.
 */
public final class ObjectArrayList extends ItemList {
	private Object[] elements = new Object[10];
	private int size;

	public Object getAt(int index) {
		// Only the upper bound is checked here. A negative index fails on the array itself.
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return elements[index];
	}

	/**
	 * An index equal to size() appends; a smaller one replaces the element there.
	 */
	public void setAt(int index, Object element) {
		if (index > size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		if (index == size) {
			if (size == elements.length)
				elements = ArrayUtil.copyOf(elements, size * 2);
			size++;
			// modCount changes only when the size changes. Replacing an element in place leaves it
			// as it is.
			modCount++;
		}
		elements[index] = element;
	}

	/**
	 * Shifts the later elements down one and returns the removed one.
	 */
	public Object removeAt(int index) {
		Object old = getAt(index);
		// size is decremented first, so size - index elements move down. With size 5 and index 1,
		// three elements move.
		System.arraycopy(elements, index + 1, elements, index, --size - index);
		// Clears the freed slot so the array no longer refers to the removed element.
		elements[size] = null;
		modCount++;
		return old;
	}

	public int size() {
		return size;
	}
}
