package inferno.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** 2D intersections. */
public class Inter2D {

	/** Intersection of lines defined using 2 points each. */
	public static Point3d lineLine (Point3d p1, Point3d p2, Point3d q1, Point3d q2) {
		// Only x and y of the inputs are read; the result always has z = 0.
		double a1 = Inter.det(p1.x, p1.y, p2.x, p2.y);
		double a2 = Inter.det(q1.x, q1.y, q2.x, q2.y);
		double b1 = p1.x - p2.x;
		double b2 = q1.x - q2.x;
		double c1 = p1.y - p2.y;
		double c2 = q1.y - q2.y;

		double nx = Inter.det(a1, b1, a2, b2);
		double ny = Inter.det(a1, c1, a2, c2);
		double  d = Inter.det( p1.x -  p2.x, p1.y - p2.y, q1.x - q2.x, q1.y - q2.y);

		// Exact zero test: nearly parallel lines still give a point, possibly very far away.
		if (d != 0)
			return new Point3d(nx / d, ny / d, 0);
		else
			return null;
	}

	public static boolean ptTri (Point3d p, Point3d a, Point3d b, Point3d c) {
		return pointInPoly(p, new Point3d[] {a,b,c});
	}

	/** Even-odd crossing test of a point against a polygon in the XY plane. */
	private static boolean pointInPoly (Point3d p, Point3d[] poly) {
		boolean inside = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			// The half-open y test counts a vertex on the ray's level for one edge only, and is
			// false for horizontal edges, so the division never sees zero.
			if ((poly[i].y <= p.y && p.y < poly[j].y || poly[j].y <= p.y && p.y < poly[i].y)
					&& p.x < (poly[j].x - poly[i].x) * (p.y - poly[i].y) / (poly[j].y - poly[i].y) + poly[i].x)
				inside = !inside;
		}
		return inside;
	}

	/**
	 * Intersection point of two line segments. Intersection only occurs between line segments,
	 * if segment lines meet outside segements, `null` will be returned.
	 * @param p1 end point 1 of line segment 1
	 * @param p2 end point 2 of line segment 1
	 * @param q1 end point 1 of line segment 2
	 * @param q2 end point 2 of line segment 2
	 * @return `null` if the line segments do not intersect
	 */
	public static Point3d segSeg (Point3d p1, Point3d p2, Point3d q1, Point3d q2) {
		Point3d res = lineLine(p1,p2,q1,q2);
		if (res == null) return null;

		// Slack for rounding in lineLine so hits exactly at an endpoint are kept, e.g. x computed
		// as 1 + 5e-11 for a segment ending at x = 1.
		double betweenEnough = 1e-10;
		double xminP = Math.min(p1.x, p2.x);
		double yminP = Math.min(p1.y, p2.y);
		double xmaxP = Math.max(p1.x, p2.x);
		double ymaxP = Math.max(p1.y, p2.y);

		double xminQ = Math.min(q1.x, q2.x);
		double yminQ = Math.min(q1.y, q2.y);
		double xmaxQ = Math.max(q1.x, q2.x);
		double ymaxQ = Math.max(q1.y, q2.y);

		boolean betweenP = xminP - res.x < betweenEnough
				&& res.x - xmaxP < betweenEnough
				&& yminP - res.y < betweenEnough
				&& res.y - ymaxP < betweenEnough;
		boolean betweenQ = xminQ - res.x < betweenEnough
				&& res.x - xmaxQ < betweenEnough
				&& yminQ - res.y < betweenEnough
				&& res.y - ymaxQ < betweenEnough;

		if (betweenP && betweenQ) return res;
		return null;
	}

	/** Find the closest point to a line defined by 2 points */
	public static Point3d closestPointOnLine (Point3d p, Point3d p1, Point3d p2) {
		Vector3d v = new Vector3d();
		v.sub(p2, p1);
		v.normalize();
		return closestPointOnLine(p,p1,v);
	}

	/** Find the closest point to a line defined by 1 Point and 1 Vector. */
	public static Point3d closestPointOnLine (Point3d p, Point3d inter, Vector3d vec) {
		Vector3d v = new Vector3d();
		v.sub(p, inter);
		// vec must be unit length: with vec (2,0,0) and p - inter = (1,0,0), l = 2 and the result
		// is inter + (4,0,0).
		Vector3d dir = new Vector3d(vec);
		double l = dir.dot(v);
		dir.scale(l);
		Point3d res = new Point3d();
		res.add(inter, dir);
		return res;
	}

}
