package unnamed;

/**
 * Adds nothing to ArrayBase; the verification type is passed through unchanged.
 */
public final class IntKey extends ArrayBase {
	IntKey(int type) {
		super(type);
	}
}
