/*
 * Walks an ItemList by position, reading with getAt and removing with removeAt. It copies the
 * list's modCount at creation and checks it in next and remove, throwing
 * IllegalMonitorStateException when the list changed some other way; its own remove refreshes the
 * copy. remove deletes the element last returned by next and steps index back so the following
 * element is not skipped, and is allowed once per next.
 */
package unnamed;

import java.util.NoSuchElementException;

class ItemIterator implements Cursor
{
    int index;
    private int lastReturned;
    private int expectedCount;
    private final ItemList list;
    
    private ItemIterator(final ItemList list, final byte unused) {
        this.list = list;
        this.index = 0;
        this.lastReturned = -1;
        this.expectedCount = this.list.modCount;
    }
    
    public final boolean hasNext() {
        return this.index != this.list.size();
    }
    
    public final Object next() {
        this.checkModCount();
        try {
            final Object value = this.list.getAt(this.index);
            this.lastReturned = this.index;
            ++this.index;
            return value;
        }
        catch (IndexOutOfBoundsException ex) {
            // Past the end, a changed list is reported first; otherwise this is
            // NoSuchElementException.
            this.checkModCount();
            throw new NoSuchElementException();
        }
    }
    
    public final void remove() {
        if (this.lastReturned < 0) {
            throw new IllegalStateException();
        }
        this.checkModCount();
        try {
            this.list.removeAt(this.lastReturned);
            if (this.lastReturned < this.index) {
                --this.index;
            }
            this.lastReturned = -1;
            this.expectedCount = this.list.modCount;
        }
        catch (IndexOutOfBoundsException ex) {
            throw new IllegalMonitorStateException();
        }
    }
    
    private void checkModCount() {
        if (this.list.modCount != this.expectedCount) {
            throw new IllegalMonitorStateException();
        }
    }
    
    ItemIterator(final ItemList list) {
        this(list, (byte) 0);
    }
}
