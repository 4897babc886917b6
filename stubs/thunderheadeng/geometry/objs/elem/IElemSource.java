// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

/**
 * Per-primitive values of geometry (orientation, crease flags, UVs, ...). getPrimElement gives
 * the value of a primitive; getPrimSource the values of the parts (vertices) of a primitive.
 */
public interface IElemSource<T> extends Serializable
{
	T getPrimElement(int primIndex);

	/** The values of primitives 0, 1, 2, ... in turn (as many as are asked for). */
	default java.util.Iterator<T> getPerPrimIterator()
	{
		return new java.util.Iterator<T>()
		{
			private int d_ix;

			@Override
			public boolean hasNext()
			{
				return true;
			}

			@Override
			public T next()
			{
				return getPrimElement(d_ix++);
			}
		};
	}

	default IElemSource<T> getPrimSource(int primIndex)
	{
		return new ElementUniform<>(getPrimElement(primIndex));
	}
}
