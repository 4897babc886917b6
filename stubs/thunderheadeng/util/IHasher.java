// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Hashing and equality of keys for theHashMap. */
public interface IHasher<T> {
	int hash(T obj);

	boolean equals(T a, T b);
}
