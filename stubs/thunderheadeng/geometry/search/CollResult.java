// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Collects the found objects that are instances of a class and pass a filter into a collection.
 * BaseT is the type the search hands in, T the type that is kept.
 */
public class CollResult<BaseT, T extends BaseT> implements IResult<BaseT>
{
	public final Collection<T> coll;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;

	@SuppressWarnings("unchecked")
	public CollResult(Collection<? super T> coll)
	{
		this((Collection<T>) coll, null, null);
	}

	public CollResult(Collection<? super T> coll, Class<T> type)
	{
		this(coll, type, null);
	}

	@SuppressWarnings("unchecked")
	public CollResult(Collection<? super T> coll, Class<T> type, Predicate<? super T> filter)
	{
		this.coll = (Collection<T>) coll;
		this.d_type = type;
		this.d_filter = filter;
	}

	public CollResult(Class<T> type, Predicate<? super T> filter)
	{
		this(new ArrayList<T>(), type, filter);
	}

	public CollResult(Class<T> type)
	{
		this(new ArrayList<T>(), type, null);
	}

	public void clear()
	{
		coll.clear();
	}

	/** Collects t if it is an instance of the type and passes the filter (t may be of any type). */
	@Override
	@SuppressWarnings("unchecked")
	public void mark(BaseT o, Containment containment)
	{
		if (d_type != null && !d_type.isInstance(o))
			return;
		T t = (T) o;
		if (d_filter != null && !d_filter.test(t))
			return;
		coll.add(t);
	}
}
