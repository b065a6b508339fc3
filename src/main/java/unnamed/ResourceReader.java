package unnamed;

import java.io.InputStreamReader;

/**
 * A utility class that handles some common tasks associated with resource loading.
 * Not only it loads a resource but it also informs you if the resource exists or not.
 */
public class ResourceReader extends ReaderWrapper {
	
	private boolean resourceFound = false;
	
	public ResourceReader(String name) {
		// A name without a leading '/' resolves inside this class's package, and the reader uses
		// the default charset.
		super(new InputStreamReader(ResourceReader.class.getResourceAsStream(name)));
		// Existence is checked with a separate lookup, and only whether that result is null is
		// kept.
		resourceFound = getClass().getResourceAsStream(name) != null;
	}
	
	/**
	 * @return true if the passed resource name actually represented file in the system
	 */
	public final boolean isResourceFound() {
		// Fixed at construction; reading does not change it.
		return this.resourceFound;
	}
}
