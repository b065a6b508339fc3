package unnamed;

/**
 * A key with its value, as handed out by a map's entries().
 */
public interface MapEntry {

	/**
	 * getKey and getValue give the two halves of one entry.
	 */
	Object getKey();

	Object getValue();
}
