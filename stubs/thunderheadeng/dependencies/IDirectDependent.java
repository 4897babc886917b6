// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

/**
 * An object that states its references itself: a dependency snapshot asks it for them instead of
 * searching its fields.
 */
public interface IDirectDependent<D>
{
	/** Adds each value holding references of this object, with the callback that reads them, to list. */
	void takeDepSnapshot(DepList<D> list);
}
