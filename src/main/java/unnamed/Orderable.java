package unnamed;

/**
 * An element that ArrayUtil.sort orders without a Comparer: a value above zero moves it after the
 * element that follows it.
 */
public interface Orderable {

	/**
	 * Only a value above zero reorders, as the type comment states.
	 */
	int orderValue();
}
