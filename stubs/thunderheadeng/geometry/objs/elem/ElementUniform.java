// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.util.Objects;

/** The same value for every primitive and every part. */
public class ElementUniform<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	public final T value;

	public ElementUniform(T value)
	{
		this.value = value;
	}

	@Override
	public T getPrimElement(int primIndex)
	{
		return value;
	}

	@Override
	public IElemSource<T> getPrimSource(int primIndex)
	{
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ElementUniform && Objects.equals(((ElementUniform<?>) o).value, value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(value);
	}
}
