package unnamed;

/**
 * The entries of a map as a set; clearing it empties the map.
 */
public interface EntrySet {

	/**
	 * The number of entries, one for each key of the map.
	 */
	int size();

	Cursor iterator();

	void clear();
}
