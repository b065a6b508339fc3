package unnamed;

/**
 * This abstract class is a quick way to implement an abstract List.
 * Only getAt and size must be overridden for an unmodifiable List. 
 */
public abstract class ItemList extends BaseCollection implements Sequence
{
   /**
    * Bumped by subclasses on structural change, so that cursors fail fast.
    */
   protected transient int modCount = 0;
   protected ItemList() { }

   /**
    * Appends through setAt at index size(), so an unmodifiable list throws here.
    */
   public boolean add(Object o)
   {
      setAt(size(), o);
      return true;
   }

   public abstract Object getAt(int index);

   public void setAt(int index, Object element) {
      throw new IllegalArgumentException();
   }

   public Object removeAt(int index) {
      throw new IllegalArgumentException();
   }

   public void clear() {
      // Removes all size() elements starting from the front.
      removeRange(0, size());
   }

   public Cursor iterator() {
      return new ItemIterator(this);
   }
   public BaseListIterator newCursor() {
      return cursorAt(0);
   }

   public BaseListIterator cursorAt(int index) {
      // Index equal to size() is allowed and puts the cursor after the last element.
      if (index < 0 || index > size()) {
         throw new IndexOutOfBoundsException("Index: "+index+
                                             ", Size: "+size());
      }
      return new ListCursor(this, index);
   }

   public int hashCode()
   {
      // Built from the elements in order, so equal lists have equal hash codes.
      int hashCode = 1;
      Cursor i = iterator();
      while (i.hasNext()) {
         Object obj = i.next();
         hashCode = 31*hashCode + (obj==null ? 0 : obj.hashCode());
      }
      return hashCode;
   }

   /**
    *  Returns true if the other object is also a {@link Sequence}
    *  and has the same contents in the same order.
    */
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      }
      if (! (other instanceof Sequence)) {
         return false;
      }

      // Walks both lists side by side and stops at the first unequal pair; null equals only null.
      BaseListIterator li = newCursor();
      BaseListIterator oli = ((Sequence)other).newCursor();

      Object es1, es2;
      while (li.hasNext() && oli.hasNext()) {
         es1 = li.next();
         es2 = oli.next();
         if (es1==null ? es2!=null : !es1.equals(es2)) {
            return false;
         }
      }
      // Lists of different length are unequal even when one is a prefix of the other.
      return (!li.hasNext() && !oli.hasNext());
   }


   /**
     *  Removes num elements from the beginning of this list, one at a
     *  time through a cursor. The start index is not used.
     */
   protected void removeRange(int start, int num) {
      // The second argument is treated as a count, so clear passes size() to empty the list.
      BaseListIterator li = cursorAt(0);
      for ( int i = 0; i<num; i++) {
         li.next();
         li.remove();
      }
      return;
   }

}
