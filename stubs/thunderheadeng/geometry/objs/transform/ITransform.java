// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A transform of space kept as what it is (translation, rotation, scale, mirror, matrix, or a
 * sequence of them), so that callers can tell what kind of change it makes.
 */
public interface ITransform extends Serializable
{
	/** Applies a transform to points and vectors. */
	interface ITransformer
	{
		Point3d transformNew(Point3d p);

		Vector3d transformNew(Vector3d v);
	}

	/** The matrix of the transform, or of its inverse when inverse is true. */
	Matrix4d toMatrix(boolean inverse);

	boolean isIdentity();

	default boolean isInvertible()
	{
		return Math.abs(toMatrix(false).determinant()) > 1e-300;
	}

	default TransformInfo getInfo()
	{
		return new TransformInfo(this);
	}

	/** The transform doing first next and then this. */
	default ITransform concatenate(ITransform next)
	{
		return CompositeXform.of(this, next);
	}

	default ITransformer getTransformer()
	{
		final Matrix4d m = toMatrix(false);
		return new ITransformer()
		{
			@Override
			public Point3d transformNew(Point3d p)
			{
				Point3d r = new Point3d();
				m.transform(p, r);
				return r;
			}

			@Override
			public Vector3d transformNew(Vector3d v)
			{
				Vector3d r = new Vector3d();
				m.transform(v, r);
				return r;
			}
		};
	}

	/** The leaf transforms, applied last (first in the list) to first (last in the list). */
	default ITransform[] getParts()
	{
		return new ITransform[] { this };
	}
}
