// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

/** One reference found by a dependency snapshot: source refers to ref through a link of some kind. */
public class Dependency<D, RefT>
{
	/** The object holding the reference. */
	public final Object source;
	/** The referenced object. */
	public final RefT ref;
	/** How source holds the reference, or null for a reference found in a field of source. */
	public final DependencyCallback<D, RefT> callback;

	private final DLink d_link;

	public Dependency(final Object source, final RefT ref, final DLink link, final DependencyCallback<D, RefT> callback)
	{
		this.source = source;
		this.ref = ref;
		this.callback = callback;
		d_link = link;
	}

	public DLink link()
	{
		return d_link;
	}

	/** True when source can be given another object in place of ref. */
	public boolean supportsReplacement()
	{
		return callback != null && callback.supportsReplacement();
	}

	/** True when the reference may simply be removed (replaced by null): a replaceable weak link. */
	public boolean supportsNullReplacement()
	{
		return supportsReplacement() && d_link == DLink.WEAK;
	}

	/** Makes source refer to newRef (null removes the reference) instead of oldRef. */
	@SuppressWarnings("unchecked")
	public void replaceDependency(final D data, final Object oldRef, final Object newRef)
	{
		if (!supportsReplacement())
			throw new IllegalStateException("Dependency of " + source + " on " + ref + " cannot be replaced");
		callback.replDep().replaceDependency(data, source, oldRef, newRef);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof Dependency))
			return false;
		final Dependency<?, ?> that = (Dependency<?, ?>) obj;
		return source == that.source && ref == that.ref && callback == that.callback && d_link == that.d_link;
	}

	@Override
	public int hashCode()
	{
		return ((System.identityHashCode(source) * 31 + System.identityHashCode(ref)) * 31 + System.identityHashCode(callback)) * 31
			+ System.identityHashCode(d_link);
	}

	@Override
	public String toString()
	{
		return source + " -" + d_link + "-> " + ref;
	}
}
