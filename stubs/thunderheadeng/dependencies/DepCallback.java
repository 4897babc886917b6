// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Describes how objects of type SrcT hold references of type RefT inside a value of type ValT: the
 * link kind, how to stream the references out of the value, which objects may replace a reference,
 * and how to replace one.
 */
public class DepCallback<D, SrcT, ValT, RefT> implements DependencyCallback<D, RefT>
{
	/** Streams the references held in value. */
	@FunctionalInterface
	public interface StreamRefs<D, SrcT, ValT, RefT>
	{
		Stream<? extends RefT> stream(D data, SrcT src, ValT value);
	}

	/** The filter a replacement for a reference held by src must pass. */
	@FunctionalInterface
	public interface GetReplacementFilter<D, SrcT, RefT>
	{
		Predicate<? super RefT> getReplacementFilter(D data, SrcT src);
	}

	/** Reads the value holding the references. */
	@FunctionalInterface
	public interface GetVal<D, SrcT, ValT>
	{
		ValT get(D data, SrcT src);
	}

	/** Writes the value holding the references. */
	@FunctionalInterface
	public interface SetVal<D, SrcT, ValT>
	{
		void set(D data, SrcT src, ValT value);
	}

	/** Records an undo entry restoring src's reference to ref. */
	@FunctionalInterface
	public interface InsertUndoEntry<D, SrcT, RefT>
	{
		void insertUndoEntry(D data, SrcT src, RefT ref);
	}

	/** Returns value with oldRef replaced by newRef (null removes oldRef). */
	@FunctionalInterface
	public interface ReplaceDependencyVal<D, SrcT, ValT, RefT>
	{
		ValT replace(D data, SrcT src, ValT value, RefT oldRef, RefT newRef);
	}

	/** The operations that replace a reference held by a source object. */
	public interface IReplaceDep<D, SrcT, ValT, RefT>
	{
		ValT get(D data, SrcT src);

		void insertUndoEntry(D data, SrcT src, RefT ref);

		void set(D data, SrcT src, ValT value);

		ValT replace(D data, SrcT src, ValT value, RefT oldRef, RefT newRef);

		/** Makes src refer to newRef instead of oldRef. */
		void replaceDependency(D data, SrcT src, RefT oldRef, RefT newRef);
	}

	/** IReplaceDep built from functions: replacing reads the value, replaces in it, and writes it back. */
	public static class ReplaceDep<D, SrcT, ValT, RefT> implements IReplaceDep<D, SrcT, ValT, RefT>
	{
		private final GetVal<D, SrcT, ValT> d_get;
		private final InsertUndoEntry<D, SrcT, RefT> d_undo;
		private final SetVal<D, SrcT, ValT> d_set;
		private final ReplaceDependencyVal<D, SrcT, ValT, RefT> d_replace;

		public ReplaceDep(final GetVal<D, SrcT, ValT> get, final InsertUndoEntry<D, SrcT, RefT> undo, final SetVal<D, SrcT, ValT> set,
			final ReplaceDependencyVal<D, SrcT, ValT, RefT> replace)
		{
			d_get = get;
			d_undo = undo;
			d_set = set;
			d_replace = replace;
		}

		@Override
		public ValT get(final D data, final SrcT src)
		{
			return d_get.get(data, src);
		}

		@Override
		public void insertUndoEntry(final D data, final SrcT src, final RefT ref)
		{
			if (d_undo != null)
				d_undo.insertUndoEntry(data, src, ref);
		}

		@Override
		public void set(final D data, final SrcT src, final ValT value)
		{
			d_set.set(data, src, value);
		}

		@Override
		public ValT replace(final D data, final SrcT src, final ValT value, final RefT oldRef, final RefT newRef)
		{
			return d_replace.replace(data, src, value, oldRef, newRef);
		}

		@Override
		public void replaceDependency(final D data, final SrcT src, final RefT oldRef, final RefT newRef)
		{
			set(data, src, replace(data, src, get(data, src), oldRef, newRef));
		}
	}

	private final DLink d_link;
	private final Class<RefT> d_refType;
	private final StreamRefs<D, SrcT, ValT, RefT> d_refs;
	private final GetReplacementFilter<D, SrcT, RefT> d_replFilter;
	private final IReplaceDep<D, SrcT, ValT, RefT> d_replDep;

	/**
	 * A callback whose replacements must pass refFilter, a filter of objects of refType (null: any
	 * object of refType). The filter is taken raw, as callers hand in untyped filters.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DepCallback(final DLink link, final Class<RefT> refType, final StreamRefs<D, SrcT, ValT, RefT> refs, final Predicate refFilter,
		final IReplaceDep<D, SrcT, ValT, RefT> replDep)
	{
		this(link, refType, refs, refFilter == null ? null : (GetReplacementFilter<D, SrcT, RefT>) (d, s) -> (Predicate<? super RefT>) refFilter, replDep);
	}

	/** A callback whose replacements must pass the filter that replFilter gives for the source (null: any object of refType). */
	public DepCallback(final DLink link, final Class<RefT> refType, final StreamRefs<D, SrcT, ValT, RefT> refs,
		final GetReplacementFilter<D, SrcT, RefT> replFilter, final IReplaceDep<D, SrcT, ValT, RefT> replDep)
	{
		d_link = link;
		d_refType = refType;
		d_refs = refs;
		d_replFilter = replFilter;
		d_replDep = replDep;
	}

	@Override
	public DLink link()
	{
		return d_link;
	}

	@Override
	public Class<RefT> refType()
	{
		return d_refType;
	}

	public StreamRefs<D, SrcT, ValT, RefT> streamRefs()
	{
		return d_refs;
	}

	public GetReplacementFilter<D, SrcT, RefT> getReplFilter()
	{
		return d_replFilter;
	}

	@Override
	public IReplaceDep<D, SrcT, ValT, RefT> replDep()
	{
		return d_replDep;
	}
}
