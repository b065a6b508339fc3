package unnamed;

/**
 * Adds nothing to ArrayBase; the size is passed through unchanged.
 */
public final class IntKey extends ArrayBase {
	IntKey(int agesSize) {
		super(agesSize);
	}
}
