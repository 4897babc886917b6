// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Linear interpolation over a triangle: barycentric weights of a point, then weighted sums. */
public class TriInterpolator3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d p0;
	public final Point3d p1;
	public final Point3d p2;

	public TriInterpolator3d(Point3d p0, Point3d p1, Point3d p2)
	{
		this.p0 = new Point3d(p0);
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	/** Barycentric weights of p (projected into the triangle's plane). */
	public double[] getParams(Point3d p)
	{
		return Util3D.barycentric(p0, p1, p2, p);
	}

	public double interpolate(double[] params, double v0, double v1, double v2)
	{
		return params[0] * v0 + params[1] * v1 + params[2] * v2;
	}

	/** The value at p, from the values at the three corners. */
	public double interpolate(Point3d p, double v0, double v1, double v2)
	{
		return interpolate(getParams(p), v0, v1, v2);
	}
}
