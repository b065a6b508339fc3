/*
 * Walks every entry of a PropertiesBase by following each bucket's chain through next and then
 * moving to the next non-empty bucket. index always points one past the bucket being read. The
 * map's modCount is recorded at creation, and nextEntry and remove throw IllegalArgumentException
 * if it has changed since. remove deletes the last returned key through the map and records the
 * new modCount, so iteration can continue; a second remove with no nextEntry between throws
 * IllegalStateException.
 */
package unnamed;

import java.util.NoSuchElementException;

abstract class HashIterator
  implements Cursor
{
  private HashEntry nextNode;
  private int expectedCount;
  private int index;
  private HashEntry lastReturned;
  private final PropertiesBase map;
  
  HashIterator(PropertiesBase map)
  {
    this.map = map;
    this.expectedCount = map.modCount;
    if (map.size > 0)
    {
      HashEntry[] buckets = map.buckets;
      while ((this.index < buckets.length) && ((this.nextNode = buckets[(this.index++)]) == null)) {}
    }
  }
  
  public final boolean hasNext()
  {
    return this.nextNode != null;
  }
  
  final HashEntry nextEntry()
  {
    if (this.map.modCount != this.expectedCount) {
      throw new IllegalArgumentException();
    }
    HashEntry entry;
    if ((entry = this.nextNode) == null) {
      throw new NoSuchElementException();
    }
    if ((this.nextNode = entry.next) == null)
    {
      HashEntry[] buckets = this.map.buckets;
      while ((this.index < buckets.length) && ((this.nextNode = buckets[(this.index++)]) == null)) {}
    }
    this.lastReturned = entry;
    return entry;
  }
  
  // Removes the entry last returned by nextEntry() from the map.
  public final void remove()
  {
    if (this.lastReturned == null) {
      throw new IllegalStateException();
    }
    if (this.map.modCount != this.expectedCount) {
      throw new IllegalArgumentException();
    }
    Object key = this.lastReturned.key;
    this.lastReturned = null;
    this.map.remove(key);
    this.expectedCount = this.map.modCount;
  }
}
