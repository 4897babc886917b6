// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

@FunctionalInterface
public interface QuintFunction<A, B, C, D, E, R> {
	R apply(A a, B b, C c, D d, E e);
}
