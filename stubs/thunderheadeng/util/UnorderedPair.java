// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** A pair whose order does not matter: (a, b) equals (b, a) and hashes the same. */
public class UnorderedPair<A, B> implements Serializable {
	static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public UnorderedPair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof UnorderedPair)) return false;
		UnorderedPair<?, ?> p = (UnorderedPair<?, ?>) obj;
		return (Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2))
				|| (Objects.equals(v1, p.v2) && Objects.equals(v2, p.v1));
	}

	@Override
	public int hashCode() {
		// Symmetric, so both orders hash alike
		return Objects.hashCode(v1) + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "{" + v1 + ", " + v2 + "}";
	}
}
