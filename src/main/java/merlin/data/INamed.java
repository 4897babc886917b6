/*
 * Declares a get and set pair for the name. The setter is supported by default; a type that cannot
 * be renamed overrides isSetNameSupported.
 */
package merlin.data;

/**
 * An object with a name that can be shown and, where supported, changed by the user.
 */
public interface INamed {

	String getName();

	void setName(String name);

	/** Returns true if the name of this object may be changed through {@link #setName(String)}. */
	default boolean isSetNameSupported() {
		return true;
	}
}
