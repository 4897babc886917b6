// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

/** Intersections and distances in 2D. Lines are p + t * v; segments run from t = 0 to t = 1. */
public final class Inter2D
{
	private Inter2D()
	{
	}

	/** Parameter of the projection of q on the line p + t * v. */
	public static double nearestTOnLine(double px, double py, double vx, double vy, double qx, double qy)
	{
		double vv = vx * vx + vy * vy;
		if (vv == 0)
			return 0;
		return ((qx - px) * vx + (qy - py) * vy) / vv;
	}

	public static double nearestTOnLine(Tuple2d p, Tuple2d v, Tuple2d q)
	{
		return nearestTOnLine(p.x, p.y, v.x, v.y, q.x, q.y);
	}

	/** Parameter in [0, 1] of the point of segment a-b nearest q. */
	public static double nearestTOnLineSeg(double ax, double ay, double bx, double by, double qx, double qy)
	{
		return Util.clampT(nearestTOnLine(ax, ay, bx - ax, by - ay, qx, qy), 0, 1);
	}

	public static double nearestTOnLineSeg(Point2d a, Point2d b, Point2d q)
	{
		return nearestTOnLineSeg(a.x, a.y, b.x, b.y, q.x, q.y);
	}

	/** Squared distance from q to the line p + t * v. */
	public static double distSqToNearestPtOnLine(double px, double py, double vx, double vy, double qx, double qy)
	{
		double t = nearestTOnLine(px, py, vx, vy, qx, qy);
		return Util2D.distanceSq(px + t * vx, py + t * vy, qx, qy);
	}

	/** Squared distance from q to segment a-b. */
	public static double distSqToNearestPtOnLineSeg(double ax, double ay, double bx, double by, double qx, double qy)
	{
		double t = nearestTOnLineSeg(ax, ay, bx, by, qx, qy);
		return Util2D.distanceSq(ax + t * (bx - ax), ay + t * (by - ay), qx, qy);
	}

	/**
	 * Crossing of the lines p + t * u and q + s * v.
	 * @return {t, s}, or null when the lines are parallel (|u x v| at most eps * |u| * |v|).
	 */
	public static double[] isectLineLine(Tuple2d p, Tuple2d u, Tuple2d q, Tuple2d v, double eps)
	{
		double den = u.x * v.y - u.y * v.x;
		double lu = Math.sqrt(u.x * u.x + u.y * u.y), lv = Math.sqrt(v.x * v.x + v.y * v.y);
		if (Math.abs(den) <= eps * lu * lv || den == 0)
			return null;
		double wx = q.x - p.x, wy = q.y - p.y;
		double t = (wx * v.y - wy * v.x) / den;
		double s = (wx * u.y - wy * u.x) / den;
		return new double[] { t, s };
	}

	/** As isectLineLine on points and vectors: lines (px, py) + t (ux, uy) and (qx, qy) + s (vx, vy). */
	public static double[] isectLineLine(double px, double py, double ux, double uy, double qx, double qy, double vx, double vy, double eps)
	{
		return isectLineLine(new Point2d(px, py), new Vector2d(ux, uy), new Point2d(qx, qy), new Vector2d(vx, vy), eps);
	}

	/**
	 * Crossing of segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4).
	 * @return the segment parameters {t, s} clamped to [0, 1], or null when they do not cross
	 *         (within tol) or are parallel.
	 */
	public static double[] isectLineSegLineSeg(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
			double y4, double tol)
	{
		double[] r = isectLineLine(new Point2d(x1, y1), new Vector2d(x2 - x1, y2 - y1), new Point2d(x3, y3),
				new Vector2d(x4 - x3, y4 - y3), 1e-12);
		if (r == null || !Util.clampTIfValid(r, 0, 1, tol))
			return null;
		return r;
	}

	/**
	 * Crossing of the line p + t * d with the circle of centre c and radius r.
	 * @return {t entering, t leaving}, or null if the line misses the circle.
	 */
	public static double[] lineCircleIsect(double px, double py, double dx, double dy, double cx, double cy, double r, double eps)
	{
		double a = dx * dx + dy * dy;
		if (a <= eps * eps)
			return null;
		double fx = px - cx, fy = py - cy;
		double b = 2 * (fx * dx + fy * dy);
		double c = fx * fx + fy * fy - r * r;
		double disc = b * b - 4 * a * c;
		if (disc < 0)
			return null;
		double sq = Math.sqrt(disc);
		return new double[] { (-b - sq) / (2 * a), (-b + sq) / (2 * a) };
	}

	/** @return true if (x, y) lies in the convex polygon (either winding), within eps. */
	public static <T> boolean pointInConvexPoly(double eps, ToDoubleFunction<? super T> toX, ToDoubleFunction<? super T> toY,
			double x, double y, T[] poly)
	{
		int n = poly.length;
		int sign = 0;
		for (int i = 0; i < n; i++)
		{
			double ax = toX.applyAsDouble(poly[i]), ay = toY.applyAsDouble(poly[i]);
			double bx = toX.applyAsDouble(poly[(i + 1) % n]), by = toY.applyAsDouble(poly[(i + 1) % n]);
			double ex = bx - ax, ey = by - ay;
			double len = Math.sqrt(ex * ex + ey * ey);
			if (len == 0)
				continue;
			double c = (ex * (y - ay) - ey * (x - ax)) / len;
			if (c > eps)
			{
				if (sign < 0)
					return false;
				sign = 1;
			}
			else if (c < -eps)
			{
				if (sign > 0)
					return false;
				sign = -1;
			}
		}
		return true;
	}
}
