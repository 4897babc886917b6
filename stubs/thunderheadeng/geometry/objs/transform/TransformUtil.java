// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import java.util.function.Predicate;

import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.Plane3d;

/** Builders of transforms. */
public final class TransformUtil
{
	public static final ITransform IDENTITY = new TranslateXform(0, 0, 0);
	public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);
	/** Accepts the transforms that scale (scales and general matrices that are not rigid). */
	public static final Predicate<ITransform> SCALING_FILTER = t -> {
		if (t instanceof ScaleXform)
			return !t.isIdentity();
		if (t instanceof MatrixXform)
		{
			javax.vecmath.Matrix3d m = new javax.vecmath.Matrix3d();
			((MatrixXform) t).matrix.getRotationScale(m);
			return Math.abs(Math.abs(m.determinant()) - 1) > 1e-9;
		}
		return false;
	};

	private TransformUtil()
	{
	}

	public static ITransform translate(double x, double y, double z)
	{
		return new TranslateXform(x, y, z);
	}

	public static ITransform translate(Tuple3d v)
	{
		return new TranslateXform(v.x, v.y, v.z);
	}

	public static ITransform rotate(double x, double y, double z, double angle)
	{
		return new RotateXform(x, y, z, angle);
	}

	public static ITransform scale(double x, double y, double z)
	{
		return new ScaleXform(x, y, z);
	}

	public static ITransform mirror(Plane3d plane)
	{
		return new MirrorXform(plane);
	}

	/**
	 * The last part of the transform (in the order parts are applied, last to first) that the
	 * filter accepts, or null.
	 */
	public static ITransform findTransformLastToFirst(ITransform xform, Predicate<? super ITransform> filter)
	{
		for (ITransform t : xform.getParts())
			if (filter.test(t))
				return t;
		return null;
	}
}
