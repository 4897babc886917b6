// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Plane x*X + y*Y + z*Z + w = 0: (x, y, z) is the normal. dot(p) is the signed distance of p when
 * the normal is a unit vector. negate and normalize give new planes.
 */
public class Plane3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	public double x, y, z, w;

	public Plane3d()
	{
		this(0, 0, 1, 0);
	}

	public Plane3d(double x, double y, double z, double w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public Plane3d(Plane3d p)
	{
		this(p.x, p.y, p.z, p.w);
	}

	/** Plane with normal n through p. */
	public Plane3d(Tuple3d n, Tuple3d p)
	{
		this(n.x, n.y, n.z, -(n.x * p.x + n.y * p.y + n.z * p.z));
	}

	/** Plane through three points, normal (b - a) x (c - a), made a unit vector. */
	public Plane3d(Point3d a, Point3d b, Point3d c)
	{
		this(unitNormal(a, b, c), a);
	}

	private static Vector3d unitNormal(Point3d a, Point3d b, Point3d c)
	{
		Vector3d n = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c));
		Util3D.safeNormalize(n, 0);
		return n;
	}

	/** Plane of a simple polygon; unit makes the normal a unit vector. */
	public Plane3d(boolean unit, Tuple3d... pts)
	{
		this(Util3D.simplePolygonPlane(Arrays.asList(pts), unit));
	}

	public Vector3d getNormal()
	{
		return new Vector3d(x, y, z);
	}

	/** @return x*p.x + y*p.y + z*p.z + w */
	public double dot(Tuple3d p)
	{
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** @return the normal dotted with a direction. */
	public double dotNormal(Tuple3d v)
	{
		return x * v.x + y * v.y + z * v.z;
	}

	/** The same plane facing the other way. */
	public Plane3d negate()
	{
		return new Plane3d(-x, -y, -z, -w);
	}

	/** The same plane with a unit normal. */
	public Plane3d normalize()
	{
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len == 0)
			return new Plane3d(this);
		return new Plane3d(x / len, y / len, z / len, w / len);
	}

	/** A point of the plane (the one nearest the origin). */
	public Point3d getPoint()
	{
		double nn = x * x + y * y + z * z;
		return new Point3d(-w * x / nn, -w * y / nn, -w * z / nn);
	}

	/** Nearest point of the plane to p. */
	public Point3d projectOntoPlane(Tuple3d p)
	{
		double nn = x * x + y * y + z * z;
		double d = dot(p) / nn;
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	/** Distance of p from the plane. */
	public double distance(Tuple3d p)
	{
		return Math.abs(dot(p)) / Math.sqrt(x * x + y * y + z * z);
	}

	/** @return a new plane, this one moved by m. */
	public Plane3d transformBy(Matrix4d m)
	{
		Point3d p = getPoint();
		m.transform(p);
		Matrix3d r = new Matrix3d();
		m.getRotationScale(r);
		r.invert();
		r.transpose();
		Vector3d n = getNormal();
		r.transform(n);
		double len = Math.sqrt(x * x + y * y + z * z);
		double nl = n.length();
		if (nl > 0)
			n.scale(len / nl);
		return new Plane3d(n, p);
	}

	public boolean epsilonEquals(Plane3d p, double eps)
	{
		return Math.abs(x - p.x) <= eps && Math.abs(y - p.y) <= eps && Math.abs(z - p.z) <= eps && Math.abs(w - p.w) <= eps;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Plane3d))
			return false;
		Plane3d p = (Plane3d) o;
		return x == p.x && y == p.y && z == p.z && w == p.w;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new double[] { x, y, z, w });
	}

	@Override
	public String toString()
	{
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
