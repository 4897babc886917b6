// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** An ordered pair of values; equal when both values are equal. */
public class Pair<A, B> implements Serializable {
	static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Pair)) return false;
		Pair<?, ?> p = (Pair<?, ?>) obj;
		return Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(v1) * 31 + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
