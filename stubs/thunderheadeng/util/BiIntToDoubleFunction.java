// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

@FunctionalInterface
public interface BiIntToDoubleFunction {
	double applyAsDouble(int a, int b);
}
