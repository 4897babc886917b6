// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Vector, point and polygon helpers in 3D. Methods return new objects unless they say otherwise. */
public final class Util3D
{
	public static final Vector3d VEC_ZERO = GeomConstants.VEC3D_ZERO;
	public static final Vector3d VEC3D_ZPOS = GeomConstants.VEC3D_ZPOS;

	private Util3D()
	{
	}

	/** @return b - a */
	public static Vector3d vector(Tuple3d a, Tuple3d b)
	{
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	/** @return unit vector from a to b (zero if a equals b). */
	public static Vector3d vectorN(Tuple3d a, Tuple3d b)
	{
		Vector3d v = vector(a, b);
		safeNormalize(v, 0);
		return v;
	}

	public static Point3d add(Point3d p, Tuple3d v)
	{
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Vector3d add(Vector3d a, Vector3d b)
	{
		return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Point3d sub(Point3d p, Tuple3d v)
	{
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	public static Vector3d sub(Vector3d a, Vector3d b)
	{
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3d scale(Vector3d v, double s)
	{
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Point3d scale(Point3d p, double s)
	{
		return new Point3d(p.x * s, p.y * s, p.z * s);
	}

	public static Vector3d negate(Vector3d v)
	{
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b)
	{
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	public static double dot(Tuple3d a, Tuple3d b)
	{
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	/** @return a new unit vector along v. */
	public static Vector3d normalize(Vector3d v)
	{
		Vector3d n = new Vector3d(v);
		n.normalize();
		return n;
	}

	/**
	 * Normalizes v in place unless its length is at most eps, in which case v is left as it is.
	 * @return the length v had.
	 */
	public static double safeNormalize(Vector3d v, double eps)
	{
		double len = v.length();
		if (len > eps && len > 0)
			v.scale(1.0 / len);
		return len;
	}

	public static boolean isVecZero(Tuple3d v)
	{
		return v.x == 0 && v.y == 0 && v.z == 0;
	}

	public static Point3d getMidPoint(Tuple3d a, Tuple3d b)
	{
		return new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
	}

	/** @return p + t * v */
	public static Point3d linePoint(Tuple3d p, Tuple3d v, double t)
	{
		return new Point3d(p.x + t * v.x, p.y + t * v.y, p.z + t * v.z);
	}

	/** @return a + t * (b - a) */
	public static Point3d linesegPoint(Tuple3d a, Tuple3d b, double t)
	{
		return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
	}

	/** Parameter of the projection of q on the line p + t * v. */
	public static double tOnLine(Tuple3d p, Tuple3d v, Tuple3d q)
	{
		double vv = dot(v, v);
		if (vv == 0)
			return 0;
		return ((q.x - p.x) * v.x + (q.y - p.y) * v.y + (q.z - p.z) * v.z) / vv;
	}

	/** Parameter of the projection of q on the line through a (t = 0) and b (t = 1). */
	public static double tOnLineSeg(Tuple3d a, Tuple3d b, Tuple3d q)
	{
		return tOnLine(a, vector(a, b), q);
	}

	/** Unsigned angle between a and b in [0, pi]. */
	public static double angle(Vector3d a, Vector3d b)
	{
		return a.angle(b);
	}

	/** Signed angle from a to b seen around axis, in (-pi, pi]. */
	public static double angle(Vector3d a, Vector3d b, Vector3d axis)
	{
		Vector3d c = cross(a, b);
		double s = c.length();
		double ang = Math.atan2(s, dot(a, b));
		if (dot(c, axis) < 0)
			ang = -ang;
		return ang;
	}

	/** Angle from a to b seen around axis, in [0, 2 pi). */
	public static double angle0To2PI(Vector3d a, Vector3d b, Vector3d axis)
	{
		double ang = angle(a, b, axis);
		if (ang < 0)
			ang += 2 * Math.PI;
		return ang;
	}

	/** Angle between two lines (directions of either sense), in [0, pi/2]. */
	public static double lineAngle(Vector3d a, Vector3d b)
	{
		double ang = a.angle(b);
		return ang > Math.PI / 2 ? Math.PI - ang : ang;
	}

	/** Angle between a vector and a plane, in [0, pi/2]; 0 when the vector lies in the plane. */
	public static double angleWithPlane(Plane3d plane, Vector3d v, double eps)
	{
		Vector3d n = plane.getNormal();
		double len = v.length() * n.length();
		if (len <= eps)
			return 0;
		double s = Math.abs(dot(n, v)) / len;
		return Math.asin(Math.min(1, s));
	}

	/** @return true if v lies parallel to the plane. */
	public static boolean areParallel(Plane3d plane, Vector3d v, double eps)
	{
		Vector3d n = plane.getNormal();
		double len = n.length() * v.length();
		if (len == 0)
			return true;
		return Math.abs(dot(n, v)) / len <= eps;
	}

	/** @return true if a and b are parallel (same or opposite sense). */
	public static boolean testParallel(Vector3d a, Vector3d b, double eps)
	{
		double la = a.length(), lb = b.length();
		if (la == 0 || lb == 0)
			return true;
		return cross(a, b).length() / (la * lb) <= eps;
	}

	/** @return true if a and b point the same way. */
	public static boolean testSameDir(Vector3d a, Vector3d b, double eps)
	{
		return testParallel(a, b, eps) && dot(a, b) > 0;
	}

	/**
	 * @return true if the line through p1 along d1 and the line through p2 along d2 are the same
	 *         line (parallel within angEps and p2 at most distEps from the first line).
	 */
	public static boolean testAligned(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double distEps, double angEps)
	{
		if (!testParallel(d1, d2, angEps))
			return false;
		double t = tOnLine(p1, d1, p2);
		return linePoint(p1, d1, t).distance(p2) <= distEps;
	}

	/** Index of the axis (0 x, 1 y, 2 z) closest to v. */
	public static int getClosestAxis(Tuple3d v)
	{
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax >= ay && ax >= az)
			return 0;
		return ay >= az ? 1 : 2;
	}

	/** @return m applied to p as a point. */
	public static Point3d xform(Matrix4d m, Point3d p)
	{
		Point3d r = new Point3d();
		m.transform(p, r);
		return r;
	}

	/** @return m applied to p; when inPlace p itself is changed and returned. */
	public static Point3d xform(Matrix4d m, Point3d p, boolean inPlace)
	{
		if (inPlace)
		{
			m.transform(p);
			return p;
		}
		return xform(m, p);
	}

	/** @return m applied to v as a direction. */
	public static Vector3d xform(Matrix4d m, Vector3d v)
	{
		Vector3d r = new Vector3d();
		m.transform(v, r);
		return r;
	}

	/** @return v rotated by angle (radians) about axis. */
	public static Vector3d rotate(Vector3d v, Vector3d axis, double angle)
	{
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(normalize(axis), angle));
		return xform(m, v);
	}

	/** @return p with each coordinate rounded to the given number of decimals. */
	public static Point3d round(Tuple3d p, int decimals)
	{
		double f = Math.pow(10, decimals);
		return new Point3d(Math.round(p.x * f) / f, Math.round(p.y * f) / f, Math.round(p.z * f) / f);
	}

	/** Swaps coordinates so that min holds the smaller and max the larger of each. */
	public static void rectify(Tuple3d min, Tuple3d max)
	{
		double t;
		if (min.x > max.x) { t = min.x; min.x = max.x; max.x = t; }
		if (min.y > max.y) { t = min.y; min.y = max.y; max.y = t; }
		if (min.z > max.z) { t = min.z; min.z = max.z; max.z = t; }
	}

	public static Point2d to2d(Tuple3d p)
	{
		return new Point2d(p.x, p.y);
	}

	/** A random unit vector in the xy plane. */
	public static Vector3d newRandomVector(Random rand)
	{
		double a = rand.nextDouble() * 2 * Math.PI;
		return new Vector3d(Math.cos(a), Math.sin(a), 0);
	}

	/** Rotation by angle (radians) about the axis (x, y, z). */
	public static Quat4d toQuat(double x, double y, double z, double angle)
	{
		Quat4d q = new Quat4d();
		q.set(new AxisAngle4d(x, y, z, angle));
		return q;
	}

	/** @return the rotation doing first a and then b. */
	public static Quat4d concatenate(Quat4d a, Quat4d b)
	{
		Quat4d q = new Quat4d();
		q.mul(b, a);
		return q;
	}

	/**
	 * Shortest rotation turning from into to; when they are opposite the rotation is half a turn
	 * about fallbackAxis.
	 */
	public static Quat4d shortestArc(Vector3d from, Vector3d to, Vector3d fallbackAxis, double eps)
	{
		return shortestArcN(normalize(from), normalize(to), fallbackAxis, eps);
	}

	/** As shortestArc, for unit vectors. */
	public static Quat4d shortestArcN(Vector3d from, Vector3d to, Vector3d fallbackAxis, double eps)
	{
		double d = dot(from, to);
		Vector3d axis = cross(from, to);
		double len = axis.length();
		if (len <= eps)
		{
			if (d > 0)
				return new Quat4d(0, 0, 0, 1);
			return toQuat(fallbackAxis.x, fallbackAxis.y, fallbackAxis.z, Math.PI);
		}
		return toQuat(axis.x / len, axis.y / len, axis.z / len, Math.atan2(len, d));
	}

	/** Linear interpolation of values given at the corners of triangle (a, b, c) at p. */
	public static double interpolateTriValues(Point3d a, Point3d b, Point3d c, double va, double vb, double vc, Point3d p)
	{
		double[] w = barycentric(a, b, c, p);
		return w[0] * va + w[1] * vb + w[2] * vc;
	}

	/** Barycentric weights of p (projected into the plane of the triangle). */
	static double[] barycentric(Point3d a, Point3d b, Point3d c, Point3d p)
	{
		Vector3d v0 = vector(a, b), v1 = vector(a, c), v2 = vector(a, p);
		double d00 = dot(v0, v0), d01 = dot(v0, v1), d11 = dot(v1, v1), d20 = dot(v2, v0), d21 = dot(v2, v1);
		double den = d00 * d11 - d01 * d01;
		if (den == 0)
			return new double[] { 1, 0, 0 };
		double v = (d11 * d20 - d01 * d21) / den;
		double w = (d00 * d21 - d01 * d20) / den;
		return new double[] { 1 - v - w, v, w };
	}

	/** Newell normal of a simple polygon (not normalized unless unit). */
	public static Vector3d simplePolygonNormal(List<? extends Tuple3d> pts, boolean unit)
	{
		Vector3d n = new Vector3d();
		int size = pts.size();
		for (int i = 0; i < size; i++)
		{
			Tuple3d c = pts.get(i), nx = pts.get((i + 1) % size);
			n.x += (c.y - nx.y) * (c.z + nx.z);
			n.y += (c.z - nx.z) * (c.x + nx.x);
			n.z += (c.x - nx.x) * (c.y + nx.y);
		}
		if (unit)
			safeNormalize(n, 0);
		return n;
	}

	public static Vector3d simplePolygonNormal(Tuple3d[] pts, boolean unit)
	{
		return simplePolygonNormal(Arrays.asList(pts), unit);
	}

	/** Area of a planar simple polygon. */
	public static double simplePolygonArea(List<? extends Tuple3d> pts)
	{
		return simplePolygonNormal(pts, false).length() / 2;
	}

	public static double simplePolygonArea(Tuple3d[] pts)
	{
		return simplePolygonArea(Arrays.asList(pts));
	}

	/** Plane of a simple polygon (through its average point, normal from the winding). */
	public static Plane3d simplePolygonPlane(List<? extends Tuple3d> pts, boolean unit)
	{
		Vector3d n = simplePolygonNormal(pts, unit);
		Point3d c = new Point3d();
		for (Tuple3d p : pts)
			c.add(p);
		if (!pts.isEmpty())
			c.scale(1.0 / pts.size());
		return new Plane3d(n, c);
	}

	/** As simplePolygonPlane; null when the polygon is degenerate (normal shorter than eps). */
	public static Plane3d simplePolygonPlane(List<? extends Tuple3d> pts, boolean unit, double eps)
	{
		Vector3d n = simplePolygonNormal(pts, false);
		if (n.length() <= eps)
			return null;
		return simplePolygonPlane(pts, unit);
	}

	/** Area centroid of a planar simple polygon. */
	public static Point3d simplePolygonCentroid(Tuple3d[] pts)
	{
		Point3d avg = new Point3d();
		for (Tuple3d p : pts)
			avg.add(p);
		avg.scale(1.0 / pts.length);
		Vector3d n = simplePolygonNormal(pts, true);
		Point3d c = new Point3d();
		double total = 0;
		for (int i = 0; i < pts.length; i++)
		{
			Tuple3d a = pts[i], b = pts[(i + 1) % pts.length];
			double ar = dot(cross(vector(avg, a), vector(avg, b)), n) / 2;
			c.x += ar * (avg.x + a.x + b.x) / 3;
			c.y += ar * (avg.y + a.y + b.y) / 3;
			c.z += ar * (avg.z + a.z + b.z) / 3;
			total += ar;
		}
		if (Math.abs(total) < 1e-300)
			return avg;
		c.scale(1.0 / total);
		return c;
	}

	public static Point3d simplePolygonCentroid(List<? extends Tuple3d> pts)
	{
		return simplePolygonCentroid(pts.toArray(new Tuple3d[0]));
	}

	/** @return true if all points lie within eps of the plane of the polygon they form. */
	public static boolean areCoplanar(double eps, Tuple3d... pts)
	{
		if (pts.length < 4)
			return true;
		Plane3d pl = simplePolygonPlane(Arrays.asList(pts), true);
		if (pl.getNormal().lengthSquared() == 0)
			return true;
		for (Tuple3d p : pts)
			if (Math.abs(pl.dot(p)) > eps)
				return false;
		return true;
	}

	/** @return true if the planar polygon turns the same way at every corner. */
	public static boolean isConvex(double eps, Tuple3d... pts)
	{
		int n = pts.length;
		if (n < 4)
			return true;
		Vector3d norm = simplePolygonNormal(pts, true);
		for (int i = 0; i < n; i++)
		{
			Vector3d e1 = vector(pts[i], pts[(i + 1) % n]);
			Vector3d e2 = vector(pts[(i + 1) % n], pts[(i + 2) % n]);
			if (dot(cross(e1, e2), norm) < -eps)
				return false;
		}
		return true;
	}
}
