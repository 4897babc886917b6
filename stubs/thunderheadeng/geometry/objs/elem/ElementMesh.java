// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.lang.reflect.Array;

/**
 * Values of a mesh of primitives each with partSize parts, by index into a shared value table.
 */
public class ElementMesh<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	/** How the indices map to primitives. */
	public enum Mapping
	{
		/** One index per primitive. */
		PER_PRIM,
		/** partSize indices per primitive, one per vertex. */
		PER_PRIM_VERTEX
	}

	public final Mapping mapping;
	public final T[] values;
	public final int[] indices;
	public final int partSize;

	public ElementMesh(Mapping mapping, T[] values, int[] indices, int partSize)
	{
		this.mapping = mapping;
		this.values = values;
		this.indices = indices;
		this.partSize = partSize;
	}

	@Override
	public T getPrimElement(int primIndex)
	{
		int i = mapping == Mapping.PER_PRIM ? primIndex : primIndex * partSize;
		return values[indices[i]];
	}

	@Override
	public IElemSource<T> getPrimSource(int primIndex)
	{
		if (mapping == Mapping.PER_PRIM)
			return new ElementUniform<>(getPrimElement(primIndex));
		@SuppressWarnings("unchecked")
		T[] v = (T[]) Array.newInstance(values.getClass().getComponentType(), partSize);
		for (int k = 0; k < partSize; k++)
			v[k] = values[indices[primIndex * partSize + k]];
		return new ElementPoly<>(v);
	}

	/** A uniform source when all values are the same, else this. */
	public IElemSource<T> optimize(Class<T> type)
	{
		if (values.length == 1)
			return new ElementUniform<>(values[0]);
		return this;
	}
}
