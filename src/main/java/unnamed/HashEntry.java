/*
 * One node of a chained hash map: the key and the cached hash are fixed, while value and next can
 * change. equals matches any MapEntry with an equal key and an equal value, where null equals only
 * null. hashCode XORs the key and value hashes, using 0 for null, so equal entries hash alike.
 */
package unnamed;

final class HashEntry
  implements MapEntry
{
  final Object key;
  Object value;
  HashEntry next;
  final int hash;
  
  HashEntry(int hash, Object key, Object value, HashEntry next)
  {
    this.value = value;
    this.next = next;
    this.key = key;
    this.hash = hash;
  }
  
  public final Object getKey()
  {
    return this.key;
  }
  
  public final Object getValue()
  {
    return this.value;
  }
  
  public final boolean equals(Object other)
  {
    if (!(other instanceof MapEntry)) {
      return false;
    }
    MapEntry entry = (MapEntry)other;
    Object otherKey = entry.getKey();
    if ((this.key == otherKey) || ((this.key != null) && (this.key.equals(otherKey))))
    {
      Object otherValue = entry.getValue();
      if ((this.value == otherValue) || ((this.value != null) && (this.value.equals(otherValue)))) {
        return true;
      }
    }
    return false;
  }
  
  public final int hashCode()
  {
    return (this.key == null ? 0 : this.key.hashCode()) ^ (this.value == null ? 0 : this.value.hashCode());
  }
  
  public final String toString()
  {
    return this.key + "=" + this.value;
  }
}
