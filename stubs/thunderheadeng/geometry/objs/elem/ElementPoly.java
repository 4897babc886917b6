// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

/** Values of the vertices of a single polygon. */
public class ElementPoly<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	public final T[] values;

	public ElementPoly(T[] values)
	{
		this.values = values.clone();
	}

	@Override
	public T getPrimElement(int index)
	{
		return values[index];
	}

	@Override
	public IElemSource<T> getPrimSource(int primIndex)
	{
		return this;
	}
}
