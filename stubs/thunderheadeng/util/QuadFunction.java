// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

@FunctionalInterface
public interface QuadFunction<A, B, C, D, R> {
	R apply(A a, B b, C c, D d);
}
