// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;

/** Hashes and compares keys by identity. */
public class PtrHasher implements IHasher<Object>, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public int hash(Object obj) {
		return System.identityHashCode(obj);
	}

	@Override
	public boolean equals(Object a, Object b) {
		return a == b;
	}
}
