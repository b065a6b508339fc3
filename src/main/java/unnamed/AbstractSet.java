/*
 * Gives set equality and hashing in terms of size, contains and iteration. Two sets are equal when
 * their sizes match and every element of the other is contained here; a ClassCastException or
 * NullPointerException from contains counts as unequal. The hash sums the element hashes, with
 * null counting as 0, so element order does not change it.
 */
package unnamed;

public abstract class AbstractSet extends BaseCollection implements EntrySet
{
    protected AbstractSet() {
    }
    
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EntrySet)) {
            return false;
        }
        final ItemSet set = (ItemSet) o;
        if (set.size() != this.size()) {
            return false;
        }
        try {
            final Cursor iterator = set.iterator();
            while (iterator.hasNext()) {
                if (!this.contains(iterator.next())) {
                    return false;
                }
            }
            return true;
        }
        catch (ClassCastException ex) {
            return false;
        }
        catch (NullPointerException ex2) {
            return false;
        }
    }
    
    public int hashCode() {
        int n = 0;
        final Cursor iterator = this.iterator();
        while (iterator.hasNext()) {
            final Object next;
            if ((next = iterator.next()) != null) {
                n += next.hashCode();
            }
        }
        return n;
    }
}
