// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

@FunctionalInterface
public interface QuadConsumer<A, B, C, D> {
	void accept(A a, B b, C c, D d);
}
