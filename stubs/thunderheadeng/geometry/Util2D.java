// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.util.Collection;
import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

import org.locationtech.jts.algorithm.MinimumAreaRectangle;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/** Vector, point and polygon helpers in 2D. */
public final class Util2D
{
	private Util2D()
	{
	}

	/** @return b - a */
	public static Vector2d vector(Tuple2d a, Tuple2d b)
	{
		return new Vector2d(b.x - a.x, b.y - a.y);
	}

	/** z of the cross product of a and b. */
	public static double cross(Tuple2d a, Tuple2d b)
	{
		return a.x * b.y - a.y * b.x;
	}

	public static double cross(double ax, double ay, double bx, double by)
	{
		return ax * by - ay * bx;
	}

	/**
	 * Normalizes v in place unless its length is at most eps.
	 * @return the length v had.
	 */
	public static double safeNormalize(Vector2d v, double eps)
	{
		double len = v.length();
		if (len > eps && len > 0)
			v.scale(1.0 / len);
		return len;
	}

	/** Signed angle from (x1, y1) to (x2, y2), in (-pi, pi]. */
	public static double sAngle(double x1, double y1, double x2, double y2)
	{
		return Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2);
	}

	/** Signed angle from a to b, in (-pi, pi]. */
	public static double angle(Vector2d a, Vector2d b)
	{
		return sAngle(a.x, a.y, b.x, b.y);
	}

	/** Signed angle from (ax, ay) to (bx, by), in (-pi, pi]. */
	public static double angle(double ax, double ay, double bx, double by)
	{
		return sAngle(ax, ay, bx, by);
	}

	/** @return p + t * v */
	public static Point2d linePoint(Tuple2d p, Vector2d v, double t)
	{
		return new Point2d(p.x + t * v.x, p.y + t * v.y);
	}

	/** @return a + t * (b - a) */
	public static Point2d linePoint(Point2d a, Point2d b, double t)
	{
		return new Point2d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
	}

	public static double distanceSq(double x1, double y1, double x2, double y2)
	{
		double dx = x2 - x1, dy = y2 - y1;
		return dx * dx + dy * dy;
	}

	/** @return p with coordinates rounded to the given number of decimals. */
	public static Point2d round(Tuple2d p, int decimals)
	{
		double f = Math.pow(10, decimals);
		return new Point2d(Math.round(p.x * f) / f, Math.round(p.y * f) / f);
	}

	/** @return p with coordinates rounded to the nearest multiple of tol. */
	public static Point2d round(Tuple2d p, double tol)
	{
		if (tol <= 0)
			return new Point2d(p.x, p.y);
		return new Point2d(Math.round(p.x / tol) * tol, Math.round(p.y / tol) * tol);
	}

	/** Signed area of a simple polygon (positive when counter-clockwise). */
	public static double simplePolygonArea(Tuple2d[] pts)
	{
		double a = 0;
		for (int i = 0; i < pts.length; i++)
		{
			Tuple2d p = pts[i], q = pts[(i + 1) % pts.length];
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	/** A random unit vector (uniform in angle). */
	public static Vector2d newRandomVec2D(Random rand)
	{
		double a = rand.nextDouble() * 2 * Math.PI;
		return new Vector2d(Math.cos(a), Math.sin(a));
	}

	/** A random unit vector; never zero. */
	public static Vector2d newRandomNonZeroVec2D(Random rand)
	{
		return newRandomVec2D(rand);
	}

	/** Barycentric weights of p in triangle (a, b, c), using x and y only. */
	public static double[] getInterpolateParams(Tuple2d a, Tuple2d b, Tuple2d c, Tuple2d p)
	{
		return interpolateParams(a.x, a.y, b.x, b.y, c.x, c.y, p.x, p.y);
	}

	public static double[] getInterpolateParams(Point3d a, Point3d b, Point3d c, Point3d p)
	{
		return interpolateParams(a.x, a.y, b.x, b.y, c.x, c.y, p.x, p.y);
	}

	private static double[] interpolateParams(double ax, double ay, double bx, double by, double cx, double cy, double px, double py)
	{
		double den = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
		if (den == 0)
			return new double[] { 1, 0, 0 };
		double wa = ((by - cy) * (px - cx) + (cx - bx) * (py - cy)) / den;
		double wb = ((cy - ay) * (px - cx) + (ax - cx) * (py - cy)) / den;
		return new double[] { wa, wb, 1 - wa - wb };
	}

	/** Weighted sum of three values with the weights from getInterpolateParams. */
	public static double interpolate(double va, double vb, double vc, double[] w)
	{
		return w[0] * va + w[1] * vb + w[2] * vc;
	}

	/** Smallest-area rectangle around the points, as its four corners in order. */
	public static Point2d[] getMinimumBoundingBox(Collection<? extends Tuple2d> pts)
	{
		GeometryFactory gf = new GeometryFactory();
		Coordinate[] cs = new Coordinate[pts.size()];
		int i = 0;
		for (Tuple2d p : pts)
			cs[i++] = new Coordinate(p.x, p.y);
		Geometry rect = MinimumAreaRectangle.getMinimumRectangle(gf.createMultiPointFromCoords(cs));
		Coordinate[] rc = rect.getCoordinates();
		Point2d[] out = new Point2d[4];
		for (int k = 0; k < 4; k++)
		{
			Coordinate c = rc[Math.min(k, rc.length - 1)];
			out[k] = new Point2d(c.x, c.y);
		}
		return out;
	}
}
