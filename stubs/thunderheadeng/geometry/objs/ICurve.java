// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve primitive running from t = 0 to t = 1. */
public interface ICurve extends IPrimitive
{
	/** Direction along a curve. */
	enum Orient
	{
		POSITIVE, NEGATIVE;

		public Orient reverse()
		{
			return this == POSITIVE ? NEGATIVE : POSITIVE;
		}
	}

	Point3d evaluate(double t);

	/** Tangent at t, pointing along orient; a unit vector if unit. */
	Vector3d getTangent(double t, Orient orient, boolean unit);

	double length();

	/** The curve as line segments (a line Mesh) within tolerance of it. */
	Mesh getSegments(double tolerance);

	/** Parameter of the point of the curve nearest p. */
	Point3d project(Point3d p, double eps);
}
