// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.search;

/** Receives each object a search finds, with how the search region holds it. */
@FunctionalInterface
public interface IResult<T>
{
	void mark(T t, Containment containment);
}
