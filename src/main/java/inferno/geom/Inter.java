/*
 * Provides the geometry shared by steering and collision code: vector arithmetic that returns new
 * objects, nearest points on segments and lines, ray and plane crossings, and xy-plane tests on
 * convex polygons built on one separating-axis sweep. The body-shape functions first test vertical
 * overlap. They then pick a case by shape type (two polygons, a polygon and a circle, or two
 * circles) and reduce it to the sweep, a circle-polygon solve or a quadratic. No state is kept
 * between calls.
 */
package inferno.geom;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Intersection, proximity and small vector helpers of the simulator. Functions named 2d work in
 * the xy plane and ignore z. Body shapes are treated as prisms over their footprint: a circle
 * for cylinders, a convex polygon for polygon shapes.
 */
public final class Inter {

	private Inter() {
	}

	// ---------------------------------------------------------------- vectors

	/** a - b as a new vector */
	public static Vector3d sub(Tuple3d a, Tuple3d b) {
		// The components of a and b are read before the result is built, so a and b may be the
		// same tuple.
		return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/** The point p moved by v, as a new point */
	public static Point3d add(Point3d p, Tuple3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	/** a + b as a new vector */
	public static Vector3d add(Vector3d a, Tuple3d b) {
		return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	/** v * s as a new vector */
	public static Vector3d scale(Tuple3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	/** Scales v in place and returns it */
	public static Vector3d scaleEq(Vector3d v, double s) {
		v.scale(s);
		return v;
	}

	/** The vector from a to b */
	public static Vector3d vector(Point3d a, Point3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	/** Normalizes v in place (a zero vector stays zero) and returns it */
	public static Vector3d normalize(Vector3d v) {
		double len = v.length();
		if (len > 0) {
			// Divides once by the length; a zero vector is left as it is instead of turning into
			// NaN.
			v.scale(1 / len);
		}
		return v;
	}

	public static double dist(Point3d a, Point3d b) {
		return a.distance(b);
	}

	/** a x b as a new vector */
	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	/** Determinant of the 2x2 matrix [a b; c d] */
	public static double det(double a, double b, double c, double d) {
		// Equals the z of the cross product of (a, b) and (c, d) taken as 2D vectors; it is
		// positive when the second vector turns counterclockwise from the first.
		return a * d - b * c;
	}

	/** Angle between a and b in radians, in [0, pi]; 0 if either is null (no direction) or has no length */
	public static double angleAbs(Vector3d a, Vector3d b) {
		if (a == null || b == null) {
			return 0;
		}
		double la = a.length();
		double lb = b.length();
		if (la == 0 || lb == 0) {
			return 0;
		}
		double c = a.dot(b) / (la * lb);
		// Rounding can push the cosine just past 1 or -1, where acos gives NaN, so it is clamped.
		// E.g. (1,0,0) and (0,2,0) give cosine 0 and angle pi/2.
		return Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/**
	 * Rotates t in place about the vertical axis through center by angle radians,
	 * counterclockwise seen from above. z is unchanged.
	 */
	public static void rotateTuple2D(Tuple3d t, double angle, Tuple3d center) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		double dx = t.x - center.x;
		double dy = t.y - center.y;
		// Rotates the offset from center. Rotating (2,1) by pi/2 about (1,1) turns the offset
		// (1,0) into (0,1), giving (1,2). Both lines read the saved dx and dy, so the new x does
		// not leak into y.
		t.x = center.x + dx * c - dy * s;
		t.y = center.y + dx * s + dy * c;
	}

	// ---------------------------------------------------------------- points, lines, planes

	/** The point of segment ab nearest p */
	public static Point3d nearPointOnLineSeg(Point3d p, Point3d a, Point3d b) {
		// E.g. p (5,2,0) against a (0,0,0) and b (4,0,0): the parameter 1.25 is clamped to 1,
		// which gives b.
		double t = segParam(p, a, b);
		return new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	/** Distance from p to segment ab */
	public static double nearDistToLineSeg(Point3d p, Point3d a, Point3d b) {
		return p.distance(nearPointOnLineSeg(p, a, b));
	}

	/** Parameter in [0, 1] of the point of ab nearest p */
	private static double segParam(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		// A zero-length segment has no direction, so a itself is the nearest point.
		if (len2 == 0) {
			return 0;
		}
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / len2;
		// t projects ap onto ab and divides by the squared length; clamping keeps the point on the
		// segment rather than on the infinite line.
		return Math.max(0, Math.min(1, t));
	}

	/**
	 * Where the line through from along dir meets the plane, or null if it runs parallel to the
	 * plane (|normal . dir| at most eps).
	 */
	public static Point3d linePlane(Point3d from, Vector3d dir, Plane3d plane, double eps) {
		// The component of dir along the normal (the plane's x, y and z). dir need not be unit
		// length, so eps bounds this raw value.
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		if (Math.abs(denom) <= eps) {
			return null;
		}
		// Negating the plane value at from and dividing by that rate gives the parameter that
		// brings the point onto the plane. t may be negative, because the line runs both ways.
		double t = -plane.dot(from) / denom;
		return new Point3d(from.x + dir.x * t, from.y + dir.y * t, from.z + dir.z * t);
	}

	/**
	 * True if p lies within eps of the plane and inside the convex polygon verts (which lies in
	 * the plane), edges included.
	 */
	public static boolean pointOnPoly(Point3d p, Plane3d plane, double eps, Point3d... verts) {
		if (Math.abs(plane.dot(p)) > eps) {
			return false;
		}
		Vector3d n = plane.getNormal();
		int sign = 0;
		for (int i = 0; i < verts.length; i++) {
			Point3d a = verts[i];
			Point3d b = verts[(i + 1) % verts.length];
			Vector3d e = vector(a, b);
			Vector3d ap = vector(a, p);
			double el = e.length();
			if (el == 0) {
				continue;
			}
			// signed distance of p from the edge line, within the plane
			double side = cross(e, ap).dot(n) / el;
			// Points within eps of an edge line count as lying on that edge and do not vote, so
			// edges are included.
			if (Math.abs(side) <= eps) {
				continue;
			}
			int s = side > 0 ? 1 : -1;
			// The first edge that decides sets the side, and any edge on the other side puts p
			// outside. Either winding of verts works.
			if (sign == 0) {
				sign = s;
			} else if (s != sign) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Closest points of the lines p1 + s d1 and p2 + t d2.
	 * @param out1 receives the point of line 1 nearest line 2, if not null
	 * @param out2 receives the point of line 2 nearest line 1, if not null
	 * @param eps the lines count as parallel if |d1 x d2|^2 is at most eps
	 * @return false if the lines are parallel (the outputs are then unchanged)
	 */
	public static boolean lineLineProximity(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, Point3d out1,
			Point3d out2, double eps) {
		Vector3d c = cross(d1, d2);
		double c2 = c.lengthSquared();
		// The c2 == 0 test still catches parallel lines when eps is zero or negative, which keeps
		// the divisions below from dividing by zero.
		if (c2 <= eps || c2 == 0) {
			return false;
		}
		Vector3d r = vector(p1, p2);
		// Closed-form parameters from the cross product c. E.g. the x axis and the vertical line
		// through (2,1,0) give s = 2 and t = 0, so the points are (2,0,0) and (2,1,0).
		double s = cross(r, d2).dot(c) / c2;
		double t = cross(r, d1).dot(c) / c2;
		if (out1 != null) {
			out1.set(p1.x + d1.x * s, p1.y + d1.y * s, p1.z + d1.z * s);
		}
		if (out2 != null) {
			out2.set(p2.x + d2.x * t, p2.y + d2.y * t, p2.z + d2.z * t);
		}
		return true;
	}

	/**
	 * Closest points of segments a1a2 and b1b2.
	 * @param outA receives the point of segment a nearest segment b, if not null
	 * @param outB receives the point of segment b nearest segment a, if not null
	 * @param eps largest distance between the segments that counts as meeting
	 * @return true if the segments come within eps of each other (allowing for rounding)
	 */
	public static boolean lineSegLineSegProximity(Point3d a1, Point3d a2, Point3d b1, Point3d b2, Point3d outA,
			Point3d outB, double eps) {
		Vector3d d1 = vector(a1, a2);
		Vector3d d2 = vector(b1, b2);
		// r runs from b1 to a1. a, e, b, c and f are the dot products of the closest-point system,
		// and s and t are the parameters along segments a and b.
		Vector3d r = vector(b1, a1);
		double a = d1.dot(d1);
		double e = d2.dot(d2);
		double f = d2.dot(r);
		double s, t;
		// Both segments are points, so their distance decides.
		if (a == 0 && e == 0) {
			s = 0;
			t = 0;
		} else if (a == 0) {
			s = 0;
			// Segment a is a point, so t is its projection onto b, clamped.
			t = clamp01(f / e);
		} else {
			double c = d1.dot(r);
			if (e == 0) {
				t = 0;
				s = clamp01(-c / a);
			} else {
				double b = d1.dot(d2);
				double denom = a * e - b * b;
				// Parallel segments (denom 0) start from s = 0 and let t follow. Otherwise s is
				// the line solution clamped to the segment.
				s = denom != 0 ? clamp01((b * f - c * e) / denom) : 0;
				// t for that s. When it leaves [0, 1], t is clamped and s is recomputed for the
				// clamped end. E.g. a (0,0,0)-(2,0,0) and b (1,-1,0.5)-(1,1,0.5) give s = t = 0.5
				// and points 0.5 apart.
				t = (b * s + f) / e;
				if (t < 0) {
					t = 0;
					s = clamp01(-c / a);
				} else if (t > 1) {
					t = 1;
					s = clamp01((b - c) / a);
				}
			}
		}
		Point3d pa = new Point3d(a1.x + d1.x * s, a1.y + d1.y * s, a1.z + d1.z * s);
		Point3d pb = new Point3d(b1.x + d2.x * t, b1.y + d2.y * t, b1.z + d2.z * t);
		if (outA != null) {
			outA.set(pa);
		}
		if (outB != null) {
			outB.set(pb);
		}
		// Rounding leaves segments that cross in 3D a tiny distance apart.
		double scale = Math.max(1, Math.sqrt(Math.max(a, e)));
		// The allowance grows with the longer segment's length and is never below 1e-9.
		return pa.distance(pb) <= eps + 1e-9 * scale;
	}

	private static double clamp01(double v) {
		return Math.max(0, Math.min(1, v));
	}

	/**
	 * Crossing of the ray origin + t dir (t >= 0) with segment p1p2, in the xy plane.
	 * @param ts [OUT] ts[0] receives t of the crossing
	 * @return the crossing point, or null if the ray misses the segment or runs parallel to it
	 */
	public static Point3d copRayLineSeg(Point3d origin, Vector3d dir, Point3d p1, Point3d p2, double[] ts,
			double eps) {
		double ex = p2.x - p1.x, ey = p2.y - p1.y;
		double denom = det(dir.x, dir.y, ex, ey);
		// The parallel test is relative to both lengths, so long and short inputs get the same
		// angular tolerance.
		if (Math.abs(denom) <= 1e-15 * Math.max(1, Math.hypot(dir.x, dir.y) * Math.hypot(ex, ey))) {
			return null;
		}
		double wx = p1.x - origin.x, wy = p1.y - origin.y;
		// Cramer's rule on origin + t dir = p1 + s e gives t along the ray and s along the
		// segment. E.g. origin (0,0), dir (1,0) and segment (3,-1)-(3,1) give t = 3, s = 0.5 and
		// the point (3,0).
		double t = det(wx, wy, ex, ey) / denom;
		double s = det(wx, wy, dir.x, dir.y) / denom;
		double segLen = Math.hypot(ex, ey);
		// eps is a distance; divided by the segment length it becomes a tolerance on s. A
		// zero-length segment gets no tolerance.
		double segEps = segLen > 0 ? eps / segLen : 0;
		// t may be as low as -eps, so a crossing just behind the origin still counts and ts[0] can
		// be slightly negative.
		if (t < -eps || s < -segEps || s > 1 + segEps) {
			return null;
		}
		ts[0] = t;
		// z follows the ray, not the segment.
		return new Point3d(origin.x + dir.x * t, origin.y + dir.y * t, origin.z + dir.z * t);
	}

	// ---------------------------------------------------------------- polygons (xy plane)

	/**
	 * True if segment ab meets polygon poly: it crosses an edge or lies inside. The polygon is
	 * convex.
	 */
	public static boolean isectLineSegPoly(Point3d a, Point3d b, Point3d[] poly) {
		return isectLineSegPoly(a, b, poly, 0);
	}

	/**
	 * True if segment ab comes within eps of polygon poly (crosses an edge, lies inside, or
	 * passes within eps). The polygon is convex.
	 */
	public static boolean isectLineSegPoly(Point3d a, Point3d b, Point3d[] poly, double eps) {
		// An empty polygon meets nothing.
		if (poly.length == 0) {
			return false;
		}
		// Testing the endpoints covers a segment that lies wholly inside and so crosses no edge.
		if (containsConvex2d(poly, a, eps) || containsConvex2d(poly, b, eps)) {
			return true;
		}
		for (int i = 0; i < poly.length; i++) {
			Point3d c = poly[i];
			Point3d d = poly[(i + 1) % poly.length];
			// With eps 0 this needs a crossing or a contact, since segSegDist2d gives 0 for both.
			if (segSegDist2d(a, b, c, d) <= eps) {
				return true;
			}
		}
		return false;
	}

	/** True if the two convex polygons (e.g. rectangles given by their corners) overlap */
	public static boolean testRectRect2d(Point3d[] a, Point3d[] b, double eps) {
		double[] ts = new double[2];
		// With no motion every axis takes the static test, so ts stays at minus and plus infinity
		// and the result is that test alone; a gap of up to eps still counts as overlap.
		return sweepConvex2d(a, 0, 0, b, ts, eps) && ts[0] <= eps && ts[1] >= -eps;
	}

	/**
	 * Convex polygon a moving along dir against the static convex polygon b (a segment is a
	 * polygon of two points), in the xy plane.
	 * @param ts [OUT] the t along dir at which a first touches b and at which it last touches
	 *           it, on the whole line of motion (negative t lie behind the start)
	 * @return false if a never overlaps b, or only touches it
	 */
	public static boolean movingCPolyCPoly2d(Point3d[] a, Vector3d dir, Point3d[] b, double[] ts, double eps) {
		// A negative eps makes static axes demand an overlap of at least eps; moving axes use the
		// exact interval.
		if (!sweepConvex2d(a, dir.x, dir.y, b, ts, -eps)) {
			return false;
		}
		// Only touching gives an interval of about zero length, and that is rejected. With a zero
		// dir both ends are infinite, so any overlap passes.
		return Math.abs(ts[1] - ts[0]) > eps;
	}

	/**
	 * Separating axis sweep: a moves by (vx, vy) per unit t. Sets ts to the interval of t
	 * during which the polygons overlap.
	 */
	private static boolean sweepConvex2d(Point3d[] a, double vx, double vy, Point3d[] b, double[] ts, double eps) {
		double tEnter = Double.NEGATIVE_INFINITY;
		double tExit = Double.POSITIVE_INFINITY;
		for (int pass = 0; pass < 2; pass++) {
			Point3d[] poly = pass == 0 ? a : b;
			int n = poly.length;
			// A segment has one edge normal, plus its own direction added below. A polygon has one
			// normal per edge, and the last edge closes back to the first.
			int edges = n == 2 ? 1 : n;
			for (int i = 0; i < edges + (n == 2 ? 1 : 0); i++) {
				double ax, ay;
				if (n == 2 && i == 1) {
					// a segment also separates along its own direction
					ax = poly[1].x - poly[0].x;
					ay = poly[1].y - poly[0].y;
				} else {
					Point3d p = poly[i];
					Point3d q = poly[(i + 1) % n];
					// The perpendicular of the edge; its sign does not matter for projections.
					ax = -(q.y - p.y);
					ay = q.x - p.x;
				}
				double len = Math.hypot(ax, ay);
				if (len == 0) {
					continue;
				}
				// Normalized so that projections and eps are in length units.
				ax /= len;
				ay /= len;
				double[] pa = project(a, ax, ay);
				double[] pb = project(b, ax, ay);
				double v = vx * ax + vy * ay;
				// No relative motion along this axis: the projections either overlap for all t or
				// never do.
				if (Math.abs(v) < 1e-15) {
					// A positive eps lets a gap of up to eps pass; a negative eps demands an
					// overlap of at least -eps.
					if (pa[1] < pb[0] - eps || pa[0] > pb[1] + eps) {
						return false;
					}
					continue;
				}
				// a's interval, shifted by v t, meets b's interval for t between these bounds.
				// E.g. a unit square at x 0..1 moving by (1,0) toward a square at x 3..4 gives 2
				// and 4.
				double t0 = (pb[0] - pa[1]) / v;
				double t1 = (pb[1] - pa[0]) / v;
				if (t0 > t1) {
					double tmp = t0;
					t0 = t1;
					t1 = tmp;
				}
				// The overlap interval is the intersection over all axes; once it is empty, this
				// axis separates the polygons for every t.
				tEnter = Math.max(tEnter, t0);
				tExit = Math.min(tExit, t1);
				if (tEnter > tExit) {
					return false;
				}
			}
		}
		// Axes from polygons with fewer than two distinct points add nothing; single points are
		// handled by the projections of the other polygon's axes.
		ts[0] = tEnter;
		ts[1] = tExit;
		return true;
	}

	private static double[] project(Point3d[] poly, double ax, double ay) {
		// An empty polygon gives min infinity and max minus infinity, which fails every static
		// overlap test.
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Point3d p : poly) {
			double d = p.x * ax + p.y * ay;
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		return new double[] {min, max};
	}

	/** True if p is inside the convex polygon or within eps of it, in the xy plane */
	private static boolean containsConvex2d(Point3d[] poly, Point3d p, double eps) {
		int n = poly.length;
		// Points and segments have no inside, so only the distance to them counts.
		if (n < 3) {
			return n > 0 && distToPoly2d(poly, p) <= eps;
		}
		int sign = 0;
		for (int i = 0; i < n; i++) {
			Point3d a = poly[i];
			Point3d b = poly[(i + 1) % n];
			// The side of p relative to edge ab. E.g. for the square (0,0),(1,0),(1,1),(0,1), the
			// point (0.5,0.5) is on the left of every edge.
			double c = det(b.x - a.x, b.y - a.y, p.x - a.x, p.y - a.y);
			int s = c > 0 ? 1 : c < 0 ? -1 : 0;
			// A point on the line of an edge does not vote, so boundary points count as inside.
			if (s == 0) {
				continue;
			}
			if (sign == 0) {
				sign = s;
			} else if (s != sign) {
				// The signs put p outside; with eps > 0 a point within eps of the boundary still
				// passes, e.g. (1.05,0.5) for that square with eps 0.1.
				return eps > 0 && distToPoly2d(poly, p) <= eps;
			}
		}
		return true;
	}

	/** Distance from p to the boundary of the polygon, in the xy plane */
	private static double distToPoly2d(Point3d[] poly, Point3d p) {
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0; i < poly.length; i++) {
			// The modulo closes the polygon. For two points, both directions of the same segment
			// are tested.
			best = Math.min(best, pointSegDist2d(p, poly[i], poly[(i + 1) % poly.length]));
		}
		return best;
	}

	private static double pointSegDist2d(Point3d p, Point3d a, Point3d b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		// The projection parameter is clamped to the segment; for a zero-length segment the
		// nearest point is its first point.
		double t = len2 == 0 ? 0 : clamp01(((p.x - a.x) * dx + (p.y - a.y) * dy) / len2);
		return Math.hypot(a.x + dx * t - p.x, a.y + dy * t - p.y);
	}

	private static double segSegDist2d(Point3d a, Point3d b, Point3d c, Point3d d) {
		double d1 = det(b.x - a.x, b.y - a.y, c.x - a.x, c.y - a.y);
		double d2 = det(b.x - a.x, b.y - a.y, d.x - a.x, d.y - a.y);
		double d3 = det(d.x - c.x, d.y - c.y, a.x - c.x, a.y - c.y);
		double d4 = det(d.x - c.x, d.y - c.y, b.x - c.x, b.y - c.y);
		// Strictly opposite sides on both lines means a proper crossing, so the distance is 0.
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
			return 0;
		}
		// Otherwise the closest pair involves an endpoint, which also covers touching and
		// collinear overlap.
		return Math.min(Math.min(pointSegDist2d(a, c, d), pointSegDist2d(b, c, d)),
				Math.min(pointSegDist2d(c, a, b), pointSegDist2d(d, a, b)));
	}

	// ---------------------------------------------------------------- body shapes

	/**
	 * Time at which shape a moving with velocity va first touches shape b moving with velocity
	 * vb, in the units of the velocities (t = 1 after one velocity's worth of motion). A
	 * negative time means the shapes already overlap (by about -t times their closing speed, or
	 * by -t itself when they do not move). Positive infinity if they never meet, e.g. because
	 * they move apart or are on different levels.
	 * @param eps touching within eps does not count as meeting
	 */
	public static double getOccCollision(IAgentBodyShape a, Vector3d va, IAgentBodyShape b, Vector3d vb, double eps) {
		// The z of getCenter is taken as the bottom, with the height added above it; shapes on
		// different levels never collide.
		if (!overlapVertically(a, b)) {
			return Double.POSITIVE_INFINITY;
		}
		// motion of b relative to a
		double vx = vb.x - va.x;
		double vy = vb.y - va.y;
		if (a instanceof PolygonShape && b instanceof PolygonShape) {
			Point3d[] pa = ((PolygonShape) a).getPoints();
			Point3d[] pb = ((PolygonShape) b).getPoints();
			double[] ts = new double[2];
			// a moves relative to b by -(vx, vy)
			if (!sweepConvex2d(pa, -vx, -vy, pb, ts, -eps)) {
				return Double.POSITIVE_INFINITY;
			}
			// The overlap lies wholly in the past, so the shapes are moving apart.
			if (ts[1] < 0) {
				return Double.POSITIVE_INFINITY;
			}
			if (Double.isInfinite(ts[0])) {
				// static overlap: report it as an overlap under way
				return -Math.max(eps, 1e-12);
			}
			// The entry time, which is negative when the footprints already overlap.
			return ts[0];
		}
		if (a instanceof PolygonShape || b instanceof PolygonShape) {
			boolean polyA = a instanceof PolygonShape;
			Point3d[] poly = ((PolygonShape) (polyA ? a : b)).getPoints();
			IAgentBodyShape circle = polyA ? b : a;
			// velocity of the circle relative to the polygon
			double cvx = polyA ? vx : -vx;
			double cvy = polyA ? vy : -vy;
			// Shrinking the radius by eps makes a touch within eps count as no hit.
			return circlePolyCollision(circle.getCenter(), circleRadius(circle) - eps, cvx, cvy, poly);
		}
		// Two circles: solve |p + v t| = r for t, where p is the offset and v the velocity of b
		// relative to a.
		double r = circleRadius(a) + circleRadius(b) - eps;
		Point3d ca = a.getCenter();
		Point3d cb = b.getCenter();
		double px = cb.x - ca.x;
		double py = cb.y - ca.y;
		// c below zero means the centers are already closer than r.
		double c = px * px + py * py - r * r;
		double vv = vx * vx + vy * vy;
		double pv = px * vx + py * vy;
		if (c <= 0) {
			// already overlapping: the time, before now, at which they touched
			if (vv == 0) {
				// No motion: the negative depth is returned, kept below -1e-12 so that it always
				// reads as an overlap.
				return Math.min(-1e-12, Math.sqrt(px * px + py * py) - r);
			}
			double disc = pv * pv - vv * c;
			// The earlier root of the quadratic, when they began to overlap; c <= 0 makes it at
			// most 0.
			return Math.min(-1e-12, (-pv - Math.sqrt(Math.max(0, disc))) / vv);
		}
		// pv >= 0 means b is not closing in on a.
		if (vv == 0 || pv >= 0) {
			return Double.POSITIVE_INFINITY;
		}
		double disc = pv * pv - vv * c;
		if (disc < 0) {
			return Double.POSITIVE_INFINITY;
		}
		// E.g. radii 0.25 each, eps 0, a still at (0,0) and b at (2,0) moving (-1,0): r = 0.5, c =
		// 3.75, pv = -2 and disc = 0.25, so t = (2 - 0.5) / 1 = 1.5.
		return (-pv - Math.sqrt(disc)) / vv;
	}

	/**
	 * Circle of radius r at c moving by (vx, vy) per unit t against a static convex polygon:
	 * the first time it touches, negative if it overlaps already, infinity if never.
	 */
	private static double circlePolyCollision(Point3d c, double r, double vx, double vy, Point3d[] poly) {
		// Signed distance to the boundary, negative inside.
		double d = containsConvex2d(poly, c, 0) ? -distToPoly2d(poly, c) : distToPoly2d(poly, c);
		if (d <= r) {
			// Already in contact or inside: the negative depth is returned, kept below -1e-12.
			return Math.min(-1e-12, d - r);
		}
		double best = Double.POSITIVE_INFINITY;
		double vv = vx * vx + vy * vy;
		if (vv == 0) {
			return best;
		}
		int n = poly.length;
		for (int i = 0; i < n; i++) {
			Point3d a = poly[i];
			Point3d b = poly[(i + 1) % n];
			// hit on a vertex: |c + v t - a| = r
			double px = c.x - a.x, py = c.y - a.y;
			double pv = px * vx + py * vy;
			// The quadratic for the center reaching distance r from vertex a; disc below zero
			// means the circle passes too far away.
			double disc = pv * pv - vv * (px * px + py * py - r * r);
			if (disc >= 0) {
				double t = (-pv - Math.sqrt(disc)) / vv;
				if (t >= 0) {
					best = Math.min(best, t);
				}
			}
			// hit on the edge interior: distance to the edge line reaches r
			double ex = b.x - a.x, ey = b.y - a.y;
			double el = Math.hypot(ex, ey);
			if (el == 0) {
				continue;
			}
			// Unit normal of the edge, for the signed distance of the center from the edge line.
			double nx = -ey / el, ny = ex / el;
			double dist = (c.x - a.x) * nx + (c.y - a.y) * ny;
			double vn = vx * nx + vy * ny;
			if (vn == 0) {
				continue;
			}
			// The hit is on the side of the line where the center starts.
			double target = dist > 0 ? r : -r;
			double t = (target - dist) / vn;
			// A negative time means the center is moving away from that line.
			if (t < 0) {
				continue;
			}
			double hx = c.x + vx * t - a.x, hy = c.y + vy * t - a.y;
			// Where the center lies along the edge at the hit. Outside [0, 1] the contact would be
			// past an end, which the vertex test covers.
			double s = (hx * ex + hy * ey) / (el * el);
			if (s >= 0 && s <= 1) {
				best = Math.min(best, t);
			}
		}
		return best;
	}

	private static double circleRadius(IAgentBodyShape s) {
		// Cylinders use their occupant radius; other non-polygon shapes are treated as their
		// enclosing circle.
		return s instanceof CylinderShape ? s.getOccRadius() : s.getEnclosingRadius();
	}

	private static boolean overlapVertically(IAgentBodyShape a, IAgentBodyShape b) {
		double aMin = a.getCenter().z, aMax = aMin + a.getHeight();
		double bMin = b.getCenter().z, bMax = bMin + b.getHeight();
		// The test is inclusive, so stacked shapes that just meet count as overlapping.
		return aMin <= bMax && bMin <= aMax;
	}

	/** True if the footprints of a and b overlap (touching included) and they share a level */
	public static boolean shapesOverlap(IAgentBodyShape a, IAgentBodyShape b) {
		return overlapVertically(a, b) && getOccGap(a, b) <= 0;
	}

	/**
	 * Horizontal gap between the footprints of a and b; negative by the depth of the overlap
	 * when they overlap.
	 */
	public static double getOccGap(IAgentBodyShape a, IAgentBodyShape b) {
		if (a instanceof PolygonShape && b instanceof PolygonShape) {
			Point3d[] pa = ((PolygonShape) a).getPoints();
			Point3d[] pb = ((PolygonShape) b).getPoints();
			return polyPolyGap(pa, pb);
		}
		if (a instanceof PolygonShape || b instanceof PolygonShape) {
			boolean polyA = a instanceof PolygonShape;
			Point3d[] poly = ((PolygonShape) (polyA ? a : b)).getPoints();
			IAgentBodyShape circle = polyA ? b : a;
			Point3d c = circle.getCenter();
			// The signed center distance (negative inside) minus the radius; e.g. a circle of
			// radius 0.3 whose center is 0.5 outside gives 0.2.
			double d = containsConvex2d(poly, c, 0) ? -distToPoly2d(poly, c) : distToPoly2d(poly, c);
			return d - circleRadius(circle);
		}
		Point3d ca = a.getCenter();
		Point3d cb = b.getCenter();
		// E.g. centers 1 apart with radii 0.3 and 0.4 give a gap of 0.3.
		return Math.hypot(cb.x - ca.x, cb.y - ca.y) - circleRadius(a) - circleRadius(b);
	}

	/** Gap between convex polygons, negative by the smallest separating-axis overlap */
	private static double polyPolyGap(Point3d[] pa, Point3d[] pb) {
		double[] ts = new double[2];
		// With eps 0, touching polygons also take this branch and get a gap of zero.
		if (sweepConvex2d(pa, 0, 0, pb, ts, 0)) {
			// overlapping: the least overlap along any axis
			double depth = Double.POSITIVE_INFINITY;
			for (Point3d[] poly : new Point3d[][] {pa, pb}) {
				for (int i = 0; i < poly.length; i++) {
					Point3d p = poly[i];
					Point3d q = poly[(i + 1) % poly.length];
					double ax = -(q.y - p.y), ay = q.x - p.x;
					double len = Math.hypot(ax, ay);
					if (len == 0) {
						continue;
					}
					double[] ra = project(pa, ax / len, ay / len);
					double[] rb = project(pb, ax / len, ay / len);
					// The smaller of the two overlaps on this axis. E.g. unit squares offset by
					// 0.8 along x give 0.2 on x and 1 on y, so the gap is -0.2.
					depth = Math.min(depth, Math.min(ra[1] - rb[0], rb[1] - ra[0]));
				}
			}
			return -depth;
		}
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0; i < pa.length; i++) {
			for (int j = 0; j < pb.length; j++) {
				// The polygons are apart, so the gap is the least distance between any pair of
				// edges.
				best = Math.min(best, segSegDist2d(pa[i], pa[(i + 1) % pa.length], pb[j], pb[(j + 1) % pb.length]));
			}
		}
		return best;
	}

	/**
	 * Clearance needed between the line a moves along (through its center) and the center of b
	 * for a to pass b without touching: half the width of a plus the radius of b.
	 */
	public static double getDistToMoveFromPath(IAgentBodyShape a, IAgentBodyShape b) {
		// E.g. a width of 0.5 and a radius of 0.25 need 0.5 between the path and the center.
		return a.getWidth() / 2 + circleRadius(b);
	}
}
