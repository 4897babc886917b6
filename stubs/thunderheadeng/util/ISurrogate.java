// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/**
 * An object with a second, looser equality (same content, not the same object) used when
 * comparing models, while equals and hashCode stay as they are for use in collections.
 */
public interface ISurrogate {
	boolean surrogateEquals(Object other);
}
