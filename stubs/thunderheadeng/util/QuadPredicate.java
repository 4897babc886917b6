// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

@FunctionalInterface
public interface QuadPredicate<A, B, C, D> {
	boolean test(A a, B b, C c, D d);
}
