// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;

/** Sequence of transforms; parts[0] is applied last, the last part first. */
public class CompositeXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final ITransform[] parts;

	public CompositeXform(ITransform... parts)
	{
		this.parts = parts.clone();
	}

	static ITransform of(ITransform a, ITransform b)
	{
		if (a.isIdentity())
			return b;
		if (b.isIdentity())
			return a;
		List<ITransform> l = new ArrayList<>();
		l.addAll(Arrays.asList(a.getParts()));
		l.addAll(Arrays.asList(b.getParts()));
		return new CompositeXform(l.toArray(new ITransform[0]));
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (ITransform t : parts)
			m.mul(t.toMatrix(false));
		if (inverse)
			m.invert();
		return m;
	}

	@Override
	public boolean isIdentity()
	{
		for (ITransform t : parts)
			if (!t.isIdentity())
				return false;
		return true;
	}

	@Override
	public boolean isInvertible()
	{
		for (ITransform t : parts)
			if (!t.isInvertible())
				return false;
		return true;
	}

	@Override
	public ITransform[] getParts()
	{
		return parts.clone();
	}
}
