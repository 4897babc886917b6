// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.search;

/** Tells how a search region relates to a candidate (usually a bounding box). */
@FunctionalInterface
public interface ITest<T>
{
	Containment test(T t);
}
