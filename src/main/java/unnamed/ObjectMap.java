package unnamed;

/**
 * A map from keys to values, as BaseMap.equals compares two of them.
 */
public interface ObjectMap {

	/**
	 * The methods BaseMap.equals needs to compare two maps.
	 */
	int size();

	boolean containsKey(Object key);

	boolean containsValue(Object value);

	Object get(Object key);
}
