// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/** A face primitive (a surface with a boundary). */
public interface IFace extends IPrimitive
{
	/** Where a point lies relative to a face; positive for INSIDE and ON_BOUNDARY. */
	enum PointClassify
	{
		INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);

		public final boolean positive;

		PointClassify(boolean positive)
		{
			this.positive = positive;
		}
	}

	/** Nearest point of the face's surface to pt. */
	Point3d project(Point3d pt);

	/** The face with its front and back swapped. */
	IFace flipOrient();

	/** Adds the boundary curves to curves. */
	void getBoundary(List<ICurve> curves);

	@Override
	IFace optimize(IPointOptimizer optimizer);

	@Override
	IFace transform(TransformInfo xform, int flags);

	/**
	 * The face as a triangle mesh; the flag tells whether boundary line segments were included
	 * (when includeBoundaries asks for them).
	 */
	Pair<Mesh, Boolean> triangulate(double eps, boolean includeBoundaries);

	default Mesh triangulate(double eps)
	{
		return triangulate(eps, false).v1;
	}

	PointClassify classify(Point3d pt, double eps);

	@Override
	AABox getBoundingBox(AABox bb);
}
