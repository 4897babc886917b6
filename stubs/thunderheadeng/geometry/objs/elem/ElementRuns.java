// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.util.ArrayList;
import java.util.List;

/** Element sources one after another, each covering a run of primitives. */
public class ElementRuns<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	private final List<IElemSource<T>> d_sources;
	private final int[] d_starts;

	public ElementRuns(List<IElemSource<T>> sources, List<Integer> counts)
	{
		d_sources = new ArrayList<>(sources);
		d_starts = new int[counts.size() + 1];
		for (int i = 0; i < counts.size(); i++)
			d_starts[i + 1] = d_starts[i] + counts.get(i);
	}

	private int run(int prim)
	{
		for (int i = 0; i < d_sources.size(); i++)
			if (prim < d_starts[i + 1])
				return i;
		return d_sources.size() - 1;
	}

	@Override
	public T getPrimElement(int prim)
	{
		int r = run(prim);
		return d_sources.get(r).getPrimElement(prim - d_starts[r]);
	}

	@Override
	public IElemSource<T> getPrimSource(int prim)
	{
		int r = run(prim);
		return d_sources.get(r).getPrimSource(prim - d_starts[r]);
	}
}
