// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Segment from p1 (t = 0) to p2 (t = 1). Equal when both ends are equal. */
public class LineSeg3D implements IParametric3D, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	public Point3d getP1()
	{
		return p1;
	}

	public Point3d getP2()
	{
		return p2;
	}

	@Override
	public Point3d get(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	public Point3d getMidpoint()
	{
		return Util3D.getMidPoint(p1, p2);
	}

	@Override
	public Vector3d getTangent(double t)
	{
		return Util3D.vector(p1, p2);
	}

	@Override
	public double length()
	{
		return p1.distance(p2);
	}

	public double lengthSq()
	{
		return p1.distanceSquared(p2);
	}

	@Override
	public double getClosestT(Point3d p)
	{
		return Inter3D.nearestTOnLineSeg(p1, p2, p);
	}

	@Override
	public double[] getIsects(Plane3d plane, double eps)
	{
		Point3d x = Inter3D.lineSegPlaneIntersection(p1, p2, plane, eps);
		if (x == null)
			return new double[0];
		return new double[] { Util3D.tOnLineSeg(p1, p2, x) };
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d m)
	{
		return transform2D(m);
	}

	@Override
	public LineSeg3D transform(Matrix4d m)
	{
		return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
	}

	@Override
	public IParametric2D transform2D(Matrix4d m)
	{
		Point3d a = Util3D.xform(m, p1), b = Util3D.xform(m, p2);
		return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
	}

	@Override
	public boolean isLinear()
	{
		return true;
	}

	@Override
	public boolean isFinite()
	{
		return true;
	}

	@Override
	public LineSeg3D reverse()
	{
		return new LineSeg3D(p2, p1);
	}

	@Override
	public LineSeg3D clone()
	{
		return new LineSeg3D(p1, p2);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof LineSeg3D))
			return false;
		LineSeg3D s = (LineSeg3D) o;
		return p1.equals(s.p1) && p2.equals(s.p2);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(p1, p2);
	}

	@Override
	public String toString()
	{
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
