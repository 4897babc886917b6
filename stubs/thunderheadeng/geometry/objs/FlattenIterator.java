// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates over first, then over each iterator of rest in turn. */
public class FlattenIterator<T> implements Iterator<T>
{
	private final Iterator<? extends Iterator<? extends T>> d_rest;
	private Iterator<? extends T> d_cur;

	public FlattenIterator(Iterator<? extends Iterator<? extends T>> rest, Iterator<? extends T> first)
	{
		d_rest = rest;
		d_cur = first;
	}

	public FlattenIterator(Iterator<? extends Iterator<? extends T>> rest)
	{
		this(rest, Collections.<T> emptyIterator());
	}

	@Override
	public boolean hasNext()
	{
		while (!d_cur.hasNext())
		{
			if (!d_rest.hasNext())
				return false;
			d_cur = d_rest.next();
		}
		return true;
	}

	@Override
	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return d_cur.next();
	}
}
