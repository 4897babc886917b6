// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve p(t) in 3D; finite curves run from t = 0 to t = 1. */
public interface IParametric3D
{
	Point3d get(double t);

	Vector3d getTangent(double t);

	double length();

	double getClosestT(Point3d p);

	/** Parameters where the curve meets the plane. */
	double[] getIsects(Plane3d plane, double eps);

	/** The curve seen in the plane, through m (world to plane coordinates). */
	IParametric2D projectToPlane(Plane3d plane, Matrix4d m);

	IParametric3D transform(Matrix4d m);

	IParametric2D transform2D(Matrix4d m);

	boolean isLinear();

	boolean isFinite();

	IParametric3D reverse();
}
