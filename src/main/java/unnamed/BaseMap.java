/*
 * Builds ObjectMap's read operations from one abstract method, entries(), which supplies the set
 * of MapEntry objects. size, containsValue, containsKey, get, equals, hashCode and toString each
 * take a fresh cursor from it and scan linearly, so each lookup costs time proportional to the
 * number of entries. clear forwards to the entry set's clear, and put always throws.
 */
package unnamed;

/**
 * Provides implementations of many map methods -- subclasses must implement
 * <tt>entries()</tt>.
 */
public abstract class BaseMap implements ObjectMap {
  private transient volatile EntrySet entrySetCache = null;

  private transient volatile ItemSet valuesCache = null;

  protected BaseMap() {
  }

  public int size() {
    return entries().size();
  }

  public boolean containsValue(Object val) {
    Cursor i = entries().iterator();
    // A null value is found by an entry holding null; any other value is compared with the
    // argument's equals.
    if (val == null) {
      while (i.hasNext())
        if (((MapEntry) i.next()).getValue() == null)
          return true;
    } else {
      while (i.hasNext())
        if (val.equals(((MapEntry) i.next()).getValue()))
          return true;
    }
    return false;
  }

  public boolean containsKey(Object key) {
    Cursor i = entries().iterator();
    while (i.hasNext()) {
      Object k = ((MapEntry) i.next()).getKey();
      // Keys match the same way: null only equals null, otherwise the argument's equals decides.
      if (key == null ? k == null : key.equals(k))
        return true;
    }
    return false;
  }

  public Object get(Object key) {
    Cursor i = entries().iterator();
    // null is returned both for a missing key and for a key mapped to null; containsKey tells them
    // apart.
    if (key == null) {
      while (i.hasNext()) {
        MapEntry e = (MapEntry) i.next();
        if (e.getKey() == null)
          return e.getValue();
      }
    } else {
      while (i.hasNext()) {
        MapEntry e = (MapEntry) i.next();
        if (key.equals(e.getKey()))
          return e.getValue();
      }
    }
    return null;
  }

  public Object put(Object key, Object value) {
    throw new IllegalArgumentException();
  }

  public void clear() {
    entries().clear();
  }

  public abstract EntrySet entries();

  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof ObjectMap))
      return false;
    ObjectMap that = (ObjectMap) o;
    // Keys are distinct, so equal sizes plus every entry of this map found in the other means both
    // hold the same mappings.
    if (that.size() != size())
      return false;
    try {
      Cursor i = entries().iterator();
      while (i.hasNext()) {
        MapEntry e = (MapEntry) i.next();
        Object key = e.getKey();
        Object value = e.getValue();
        if (value == null) {
          // A null value matches only when the other map also returns null and holds the key.
          if (!(that.get(key) == null && that.containsKey(key)))
            return false;
        } else {
          if (!value.equals(that.get(key)))
            return false;
        }
      }
    } catch (ClassCastException unused) {
      return false;
    } catch (NullPointerException unused) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // The sum of entry hashes does not depend on iteration order, and overflow just wraps.
    int h = 0;
    Cursor i = entries().iterator();
    while (i.hasNext())
      h += i.next().hashCode();
    return h;
  }

  public String toString() {
    Cursor i = entries().iterator();
    if (!i.hasNext())
      return "{}";

    StringBuffer sb = new StringBuffer();
    sb.append('{');
    while (true) {
      MapEntry e = (MapEntry) i.next();
      Object key = e.getKey();
      Object value = e.getValue();
      // A key or value that is the map itself prints as a marker so printing does not recurse.
      sb.append(key == this ? "(this Map)" : key);
      sb.append('=');
      sb.append(value == this ? "(this Map)" : value);
      if (!i.hasNext())
        return sb.append('}').toString();
      sb.append(", ");
    }
  }
}
