package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Other names of the built-in routines, read as "name=alias" lines (ManifestReader's key/value
 * format) from a resource such as /functions.short.
 */
public final class FunctionAliases {
	private final ManifestReader aliases = new ManifestReader();

	public void load(Reader reader) throws IOException {
		aliases.load(reader);
	}

	/**
	 * True exactly when getAlias gives a non-null value for the name.
	 */
	public boolean hasAlias(String name) {
		return aliases.getProperty(name) != null;
	}

	public String getAlias(String name) {
		return aliases.getProperty(name);
	}
}
