// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** An ordered triple of values. */
public class Tuple3<A, B, C> implements Serializable {
	static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;
	public final C v3;

	public Tuple3(A v1, B v2, C v3) {
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Tuple3)) return false;
		Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) obj;
		return Objects.equals(v1, t.v1) && Objects.equals(v2, t.v2) && Objects.equals(v3, t.v3);
	}

	@Override
	public int hashCode() {
		return Objects.hash(v1, v2, v3);
	}
}
