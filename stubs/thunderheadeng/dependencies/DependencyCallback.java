// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

/** How a dependent holds its references of type RefT: the link kind and how to replace a reference. */
public interface DependencyCallback<D, RefT>
{
	DLink link();

	Class<RefT> refType();

	/** The replacement operations, or null when references cannot be replaced. */
	@SuppressWarnings("rawtypes")
	DepCallback.IReplaceDep replDep();

	default boolean supportsReplacement()
	{
		return replDep() != null;
	}
}
