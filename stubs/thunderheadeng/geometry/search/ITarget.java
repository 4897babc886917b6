// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.search;

/**
 * Receives a found object together with a sub-object of it (for example a room and its model).
 * Returning true stops the search.
 */
@FunctionalInterface
public interface ITarget<A, B>
{
	boolean found(A a, B b, ITest search, int trisect);
}
