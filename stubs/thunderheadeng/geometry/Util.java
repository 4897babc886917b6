// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Parameter clamping, unit conversion and transform matrices. */
public final class Util
{
	private Util()
	{
	}

	public static double clampT(double t, double lo, double hi)
	{
		return t < lo ? lo : (t > hi ? hi : t);
	}

	/** Clamps every value of ts into [lo, hi], in place. */
	public static double[] clampTs(double[] ts, double lo, double hi)
	{
		for (int i = 0; i < ts.length; i++)
			ts[i] = clampT(ts[i], lo, hi);
		return ts;
	}

	/** @return t clamped into [lo, hi] if it lies within eps of that range, else NaN. */
	public static double clampTIfValid(double t, double lo, double hi, double eps)
	{
		if (Double.isNaN(t) || t < lo - eps || t > hi + eps)
			return Double.NaN;
		return clampT(t, lo, hi);
	}

	/**
	 * Clamps the values of ts into [lo, hi] in place if all lie within eps of that range.
	 * @return false (ts unchanged) if some value lies outside.
	 */
	public static boolean clampTIfValid(double[] ts, double lo, double hi, double eps)
	{
		for (double t : ts)
			if (Double.isNaN(t) || t < lo - eps || t > hi + eps)
				return false;
		clampTs(ts, lo, hi);
		return true;
	}

	/** @return true if v lies in [min - eps, max + eps]. */
	public static boolean checkRange(double min, double max, double v, double eps)
	{
		return v >= min - eps && v <= max + eps;
	}

	/** @return the values of ts sorted ascending (ts itself, sorted in place). */
	public static double[] rectify(double[] ts)
	{
		java.util.Arrays.sort(ts);
		return ts;
	}

	public static double feetToMeters(double ft)
	{
		return ft * 0.3048;
	}

	public static double inchesToMeters(double in)
	{
		return in * 0.0254;
	}

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	public static Matrix4d scaleMat(double sx, double sy, double sz)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = sx;
		m.m11 = sy;
		m.m22 = sz;
		return m;
	}

	/** Rotation by angle (radians) about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len == 0)
			return m;
		m.set(new AxisAngle4d(x / len, y / len, z / len, angle));
		return m;
	}

	/**
	 * Transform from a local frame whose xy plane is the given plane (local z along its normal,
	 * origin at the plane point nearest the world origin) to world coordinates.
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{
		Vector3d n = plane.getNormal();
		Util3D.safeNormalize(n, 0);
		Vector3d xAxis;
		if (Math.abs(n.z) > 0.999999)
			xAxis = new Vector3d(1, 0, 0);
		else
		{
			xAxis = Util3D.cross(GeomConstants.VEC3D_ZPOS, n);
			xAxis.normalize();
		}
		Vector3d yAxis = Util3D.cross(n, xAxis);
		if (n.z < -0.999999)
			yAxis = new Vector3d(0, -1, 0);
		Point3d o = plane.getPoint();
		return new Matrix4d(xAxis.x, yAxis.x, n.x, o.x, xAxis.y, yAxis.y, n.y, o.y, xAxis.z, yAxis.z, n.z, o.z, 0, 0, 0, 1);
	}

	public static Matrix4d getWorldToLocalXform(Plane3d plane)
	{
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}

	/** The plane that the local xy plane of m becomes in world coordinates. */
	public static Plane3d getPlane(Matrix4d m)
	{
		return new Plane3d(0, 0, 1, 0).transformBy(m);
	}
}
