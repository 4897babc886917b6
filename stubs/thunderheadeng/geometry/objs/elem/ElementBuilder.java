// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

/** Joins runs of element sources, each covering a number of primitives, into one source. */
public class ElementBuilder<T>
{
	private final IElemSource<T> d_def;
	private final List<IElemSource<T>> d_sources = new ArrayList<>();
	private final List<Integer> d_counts = new ArrayList<>();

	public ElementBuilder(IElemSource<T> defVal)
	{
		d_def = defVal;
	}

	public ElementBuilder<T> add(IElemSource<T> src, int numPrims)
	{
		if (numPrims > 0)
		{
			d_sources.add(src);
			d_counts.add(numPrims);
		}
		return this;
	}

	public IElemSource<T> finish()
	{
		if (d_sources.isEmpty())
			return d_def;
		if (d_sources.size() == 1)
			return d_sources.get(0);
		return new ElementRuns<>(d_sources, d_counts);
	}
}
