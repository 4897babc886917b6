// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.HashSet;

/**
 * A surrogate whose content may refer back to itself. The comparison gets the pairs of objects
 * already under comparison, so that a cycle ends (see theUtil.equal).
 */
public interface ICyclicSurrogate extends ISurrogate {
	boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> checks);

	@Override
	default boolean surrogateEquals(Object other) {
		return theUtil.equal(this, other, new HashSet<>());
	}
}
