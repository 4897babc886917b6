// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.Relation;

/**
 * Intersections, nearest points and distances in 3D. Lines are p + t * v; segments run from
 * t = 0 at their first point to t = 1 at their second.
 */
public final class Inter3D
{
	/** Where a point lies relative to a polygon or solid; positive for INSIDE and ON_BOUNDARY. */
	public enum PointClassify
	{
		INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);

		public final boolean positive;

		PointClassify(boolean positive)
		{
			this.positive = positive;
		}
	}

	/** How two segments meet. */
	public enum LinesegClassify
	{
		NO_INTERSECT, INTERSECT, PARALLEL
	}

	private Inter3D()
	{
	}

	// ---- points, lines and segments

	public static double nearestTOnLine(Tuple3d p, Tuple3d v, Tuple3d q)
	{
		return Util3D.tOnLine(p, v, q);
	}

	public static double nearestTOnLineSeg(Tuple3d a, Tuple3d b, Tuple3d q)
	{
		return Util.clampT(Util3D.tOnLineSeg(a, b, q), 0, 1);
	}

	public static Point3d nearestPointOnLine(Tuple3d p, Tuple3d v, Tuple3d q)
	{
		return Util3D.linePoint(p, v, nearestTOnLine(p, v, q));
	}

	public static Point3d nearestPointOnLineSeg(Tuple3d a, Tuple3d b, Tuple3d q)
	{
		return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, q));
	}

	public static double distSqToNearestPtOnLine(Tuple3d p, Tuple3d v, Point3d q)
	{
		return nearestPointOnLine(p, v, q).distanceSquared(q);
	}

	public static double distSqToNearestPtOnLineSeg(Tuple3d a, Tuple3d b, Point3d q)
	{
		return nearestPointOnLineSeg(a, b, q).distanceSquared(q);
	}

	/**
	 * Parameters {s, t} of the nearest points of lines p1 + s * v1 and p2 + t * v2, or null when
	 * they are parallel.
	 */
	static double[] closestParams(Tuple3d p1, Tuple3d v1, Tuple3d p2, Tuple3d v2)
	{
		double a = Util3D.dot(v1, v1), b = Util3D.dot(v1, v2), c = Util3D.dot(v2, v2);
		Vector3d w = Util3D.vector(p2, p1);
		double d = Util3D.dot(v1, w), e = Util3D.dot(v2, w);
		double den = a * c - b * b;
		if (den <= 1e-14 * a * c || den == 0)
			return null;
		return new double[] { (b * e - c * d) / den, (a * e - b * d) / den };
	}

	/**
	 * Crossing of two coplanar lines p1 + t0 * v1 and p2 + t1 * v2; ts receives {t0, t1}.
	 * @return false when they are parallel or pass farther than eps from each other.
	 */
	public static boolean copLineLine(Point3d p1, Vector3d v1, Point3d p2, Vector3d v2, double[] ts, double eps)
	{
		double[] r = closestParams(p1, v1, p2, v2);
		if (r == null)
			return false;
		if (Util3D.linePoint(p1, v1, r[0]).distance(Util3D.linePoint(p2, v2, r[1])) > eps)
			return false;
		ts[0] = r[0];
		ts[1] = r[1];
		return true;
	}

	/**
	 * Parameters of the nearest points of two lines when these lie within maxDist of each other.
	 * @return {t1, t2} or null (parallel or too far apart).
	 */
	public static double[] lineLineProximityT(Point3d p1, Vector3d v1, Point3d p2, Vector3d v2, double maxDist)
	{
		double[] r = closestParams(p1, v1, p2, v2);
		if (r == null)
			return null;
		if (Util3D.linePoint(p1, v1, r[0]).distance(Util3D.linePoint(p2, v2, r[1])) > maxDist)
			return null;
		return r;
	}

	/**
	 * Nearest points of the line pt + t * dir and segment a-b, written to onLine and onSeg.
	 * @return false when they are parallel.
	 */
	public static boolean lineLineSegProximity(Point3d onLine, Point3d onSeg, Point3d pt, Vector3d dir, Point3d a, Point3d b)
	{
		double[] r = closestParams(pt, dir, a, Util3D.vector(a, b));
		if (r == null)
			return false;
		double s = Util.clampT(r[1], 0, 1);
		Point3d ps = Util3D.linesegPoint(a, b, s);
		onSeg.set(ps);
		onLine.set(nearestPointOnLine(pt, dir, ps));
		return true;
	}

	/**
	 * Where the ray o + t * v (0 <= t <= length, v a unit vector) comes nearest to segment a-b;
	 * how near is the caller's pick radius to judge.
	 * @return {t on the ray, t on the segment}, or null when the two are parallel within eps.
	 */
	public static double[] rayLineSegProximityT(Point3d o, Vector3d v, double length, Point3d a, Point3d b, double eps)
	{
		if (Util3D.testParallel(v, Util3D.vector(a, b), eps))
			return null;
		double[] r = nearestSegSeg(o, Util3D.linePoint(o, v, length), a, b);
		return new double[] { r[0] * length, r[1] };
	}

	/** Parameters in [0, 1] of the nearest points of segments a-b and c-d. */
	static double[] nearestSegSeg(Tuple3d a, Tuple3d b, Tuple3d c, Tuple3d d)
	{
		Vector3d d1 = Util3D.vector(a, b), d2 = Util3D.vector(c, d), r = Util3D.vector(c, a);
		double aa = Util3D.dot(d1, d1), ee = Util3D.dot(d2, d2), f = Util3D.dot(d2, r);
		double s, t;
		if (aa <= 1e-300 && ee <= 1e-300)
			return new double[] { 0, 0 };
		if (aa <= 1e-300)
		{
			s = 0;
			t = Util.clampT(f / ee, 0, 1);
		}
		else
		{
			double cc = Util3D.dot(d1, r);
			if (ee <= 1e-300)
			{
				t = 0;
				s = Util.clampT(-cc / aa, 0, 1);
			}
			else
			{
				double bb = Util3D.dot(d1, d2);
				double den = aa * ee - bb * bb;
				s = den > 1e-300 ? Util.clampT((bb * f - cc * ee) / den, 0, 1) : 0;
				t = (bb * s + f) / ee;
				if (t < 0)
				{
					t = 0;
					s = Util.clampT(-cc / aa, 0, 1);
				}
				else if (t > 1)
				{
					t = 1;
					s = Util.clampT((bb - cc) / aa, 0, 1);
				}
			}
		}
		return new double[] { s, t };
	}

	/**
	 * Nearest parameters of segments (x1,y1,z1)-(x2,y2,z2) and (x3,y3,z3)-(x4,y4,z4), written to
	 * ts[0] and ts[1].
	 * @return INTERSECT when the nearest points are within eps, PARALLEL for parallel segments
	 *         that touch, else NO_INTERSECT.
	 */
	public static LinesegClassify getNearestTLinesegLineSeg(double x1, double y1, double z1, double x2, double y2, double z2,
			double x3, double y3, double z3, double x4, double y4, double z4, double eps, double[] ts)
	{
		return getNearestTLinesegLineSeg(new Point3d(x1, y1, z1), new Point3d(x2, y2, z2), new Point3d(x3, y3, z3),
				new Point3d(x4, y4, z4), eps, ts);
	}

	public static LinesegClassify getNearestTLinesegLineSeg(Point3d a, Point3d b, Point3d c, Point3d d, double eps, double[] ts)
	{
		double[] r = nearestSegSeg(a, b, c, d);
		ts[0] = r[0];
		ts[1] = r[1];
		double dist = Util3D.linesegPoint(a, b, r[0]).distance(Util3D.linesegPoint(c, d, r[1]));
		if (dist > eps)
			return LinesegClassify.NO_INTERSECT;
		if (Util3D.testParallel(Util3D.vector(a, b), Util3D.vector(c, d), 1e-12))
			return LinesegClassify.PARALLEL;
		return LinesegClassify.INTERSECT;
	}

	/**
	 * Crossing of segments a-b and c-d (within distEps, parameters within tEps of [0, 1]).
	 * @return {t on a-b, t on c-d} clamped to [0, 1], or null.
	 */
	public static double[] getLineSegLineSegIntersection(Point3d a, Point3d b, Point3d c, Point3d d, double distEps, double tEps)
	{
		double[] r = closestParams(a, Util3D.vector(a, b), c, Util3D.vector(c, d));
		if (r == null)
			return null;
		if (Util3D.linesegPoint(a, b, r[0]).distance(Util3D.linesegPoint(c, d, r[1])) > distEps)
			return null;
		if (!Util.clampTIfValid(r, 0, 1, tEps))
			return null;
		return r;
	}

	/**
	 * Overlap of collinear segments: the part of c-d lying on a-b, as parameters on a-b.
	 * @return {t0, t1} with t0 <= t1, or null when they are not collinear (within distEps) or do
	 *         not overlap by more than tEps.
	 */
	public static double[] lineSeglineSegOverlap(Point3d a, Point3d b, Point3d c, Point3d d, double distEps, double tEps)
	{
		Vector3d ab = Util3D.vector(a, b);
		if (ab.lengthSquared() == 0)
			return null;
		if (distSqToNearestPtOnLine(a, ab, c) > distEps * distEps || distSqToNearestPtOnLine(a, ab, d) > distEps * distEps)
			return null;
		double t0 = Util3D.tOnLine(a, ab, c), t1 = Util3D.tOnLine(a, ab, d);
		double lo = Math.max(0, Math.min(t0, t1)), hi = Math.min(1, Math.max(t0, t1));
		if (hi - lo <= tEps)
			return null;
		return new double[] { lo, hi };
	}

	// ---- planes

	/** Parameter where the line p + t * v meets the plane; NaN when parallel. */
	public static double linePlaneIntersectionT(Point3d p, Vector3d v, Plane3d plane, double eps)
	{
		double den = plane.dotNormal(v);
		if (Math.abs(den) <= eps * v.length() * plane.getNormal().length() || den == 0)
			return Double.NaN;
		return -plane.dot(p) / den;
	}

	/** Point where the line p + t * v meets the plane, or null when parallel. */
	public static Point3d linePlaneIntersection(Point3d p, Vector3d v, Plane3d plane, double eps)
	{
		double t = linePlaneIntersectionT(p, v, plane, eps);
		return Double.isNaN(t) ? null : Util3D.linePoint(p, v, t);
	}

	/** As linePlaneIntersection, writing the point to out. @return false when parallel. */
	public static boolean linePlaneIntersection(Point3d out, Point3d p, Vector3d v, Plane3d plane, double eps)
	{
		Point3d r = linePlaneIntersection(p, v, plane, eps);
		if (r == null)
			return false;
		out.set(r);
		return true;
	}

	/** Point where the ray p + t * v (t >= 0) meets the plane, or null. */
	public static Point3d rayPlaneIntersection(Point3d p, Vector3d v, Plane3d plane, double eps)
	{
		double t = linePlaneIntersectionT(p, v, plane, eps);
		if (Double.isNaN(t) || t < -eps)
			return null;
		return Util3D.linePoint(p, v, Math.max(t, 0));
	}

	/** Point where segment a-b crosses the plane, or null. */
	public static Point3d lineSegPlaneIntersection(Point3d a, Point3d b, Plane3d plane, double eps)
	{
		double da = plane.dot(a), db = plane.dot(b);
		if ((da > eps && db > eps) || (da < -eps && db < -eps))
			return null;
		if (da == db)
			return Math.abs(da) <= eps ? new Point3d(a) : null;
		double t = Util.clampT(da / (da - db), 0, 1);
		return Util3D.linesegPoint(a, b, t);
	}

	private static boolean lineAxisPlane(Point3d out, Point3d p, Vector3d v, int axis, double value, double eps)
	{
		double pc = axis == 0 ? p.x : axis == 1 ? p.y : p.z;
		double vc = axis == 0 ? v.x : axis == 1 ? v.y : v.z;
		if (Math.abs(vc) <= eps || vc == 0)
			return false;
		out.set(Util3D.linePoint(p, v, (value - pc) / vc));
		return true;
	}

	/** Where the line p + t * v meets the plane x = value; written to out. */
	public static boolean lineXPlaneIntersection(Point3d out, Point3d p, Vector3d v, double value, double eps)
	{
		return lineAxisPlane(out, p, v, 0, value, eps);
	}

	public static boolean lineYPlaneIntersection(Point3d out, Point3d p, Vector3d v, double value, double eps)
	{
		return lineAxisPlane(out, p, v, 1, value, eps);
	}

	public static boolean lineZPlaneIntersection(Point3d out, Point3d p, Vector3d v, double value, double eps)
	{
		return lineAxisPlane(out, p, v, 2, value, eps);
	}

	// ---- boxes and spheres

	/** Parameter range {tmin, tmax} of the line p + t * v inside the box, or null. */
	public static double[] lineAABoxIsect(Point3d p, Vector3d v, Point3d min, Point3d max, double eps)
	{
		double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
		double[] pc = { p.x, p.y, p.z }, vc = { v.x, v.y, v.z }, mn = { min.x, min.y, min.z }, mx = { max.x, max.y, max.z };
		for (int i = 0; i < 3; i++)
		{
			if (Math.abs(vc[i]) <= 1e-300)
			{
				if (pc[i] < mn[i] - eps || pc[i] > mx[i] + eps)
					return null;
				continue;
			}
			double a = (mn[i] - eps - pc[i]) / vc[i], b = (mx[i] + eps - pc[i]) / vc[i];
			t0 = Math.max(t0, Math.min(a, b));
			t1 = Math.min(t1, Math.max(a, b));
			if (t0 > t1)
				return null;
		}
		return new double[] { t0, t1 };
	}

	/** INSIDE if p lies in the box (boundary included), else OUTSIDE. */
	public static Relation ptBoxIntersectTest(Point3d p, AABox box)
	{
		return box.contains(p) ? Containment.INSIDE : Containment.OUTSIDE;
	}

	public static double distSqPtBox(Point3d p, AABox box)
	{
		double dx = Math.max(0, Math.max(box.getMinX() - p.x, p.x - box.getMaxX()));
		double dy = Math.max(0, Math.max(box.getMinY() - p.y, p.y - box.getMaxY()));
		double dz = Math.max(0, Math.max(box.getMinZ() - p.z, p.z - box.getMaxZ()));
		return dx * dx + dy * dy + dz * dz;
	}

	/** How the box (min, max) lies relative to the sphere. */
	public static Containment testSphereAABB(Point3d c, double r, Point3d min, Point3d max)
	{
		AABox box = new AABox(min, max);
		if (distSqPtBox(c, box) > r * r)
			return Containment.OUTSIDE;
		for (Point3d v : box.getVerts())
			if (v.distanceSquared(c) > r * r)
				return Containment.INTERSECTS;
		return Containment.INSIDE;
	}

	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double eps)
	{
		return c1.distance(c2) <= r1 + r2 + eps;
	}

	/**
	 * Crossing of the line (x0,y0,z0) + t * (dx,dy,dz) with the capsule around the segment of
	 * length axisLen centred on (cx,cy,cz) along (ax,ay,az) (a unit vector), of the given radius.
	 * @return false if they miss; else ts receives {t entering, t leaving}.
	 */
	public static boolean rayCapsuleIsect(double x0, double y0, double z0, double dx, double dy, double dz, double cx, double cy,
			double cz, double ax, double ay, double az, double axisLen, double radius, double[] ts, double eps)
	{
		Point3d o = new Point3d(x0, y0, z0);
		Vector3d d = new Vector3d(dx, dy, dz);
		double half = axisLen / 2;
		Point3d a = new Point3d(cx - ax * half, cy - ay * half, cz - az * half);
		Point3d b = new Point3d(cx + ax * half, cy + ay * half, cz + az * half);
		double tin = Double.POSITIVE_INFINITY, tout = Double.NEGATIVE_INFINITY;
		// cylinder part
		Vector3d axis = Util3D.vector(a, b);
		double al = axis.length();
		if (al > 0)
		{
			axis.scale(1 / al);
			Vector3d w = Util3D.vector(a, o);
			Vector3d dp = Util3D.sub(d, Util3D.scale(axis, Util3D.dot(d, axis)));
			Vector3d wp = Util3D.sub(w, Util3D.scale(axis, Util3D.dot(w, axis)));
			double qa = dp.lengthSquared(), qb = 2 * dp.dot(wp), qc = wp.lengthSquared() - radius * radius;
			if (qa > 1e-300)
			{
				double disc = qb * qb - 4 * qa * qc;
				if (disc >= 0)
				{
					double sq = Math.sqrt(disc);
					for (double t : new double[] { (-qb - sq) / (2 * qa), (-qb + sq) / (2 * qa) })
					{
						double h = Util3D.dot(Util3D.vector(a, Util3D.linePoint(o, d, t)), axis);
						if (h >= -eps && h <= al + eps)
						{
							tin = Math.min(tin, t);
							tout = Math.max(tout, t);
						}
					}
				}
			}
		}
		// end spheres
		for (Point3d c : new Point3d[] { a, b })
		{
			Vector3d f = Util3D.vector(c, o);
			double qa = d.lengthSquared(), qb = 2 * f.dot(d), qc = f.lengthSquared() - radius * radius;
			if (qa <= 1e-300)
				continue;
			double disc = qb * qb - 4 * qa * qc;
			if (disc < 0)
				continue;
			double sq = Math.sqrt(disc);
			tin = Math.min(tin, (-qb - sq) / (2 * qa));
			tout = Math.max(tout, (-qb + sq) / (2 * qa));
		}
		if (tin > tout)
			return false;
		ts[0] = tin;
		ts[1] = tout;
		return true;
	}

	// ---- polygons

	/** Index of the axis along which the normal is largest (dropped when projecting to 2D). */
	private static int dropAxis(Vector3d n)
	{
		return Util3D.getClosestAxis(n);
	}

	private static double cu(Tuple3d p, int drop)
	{
		return drop == 0 ? p.y : p.x;
	}

	private static double cv(Tuple3d p, int drop)
	{
		return drop == 2 ? p.y : p.z;
	}

	/** Crossing-number test of p (assumed in the plane) against one loop; eps band counts as on. */
	static PointClassify classifyLoop(double eps, Point3d p, Point3d[] loop, int drop)
	{
		boolean in = false;
		int n = loop.length;
		double px = cu(p, drop), py = cv(p, drop);
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			double xi = cu(loop[i], drop), yi = cv(loop[i], drop), xj = cu(loop[j], drop), yj = cv(loop[j], drop);
			if (distSqToNearestPtOnLineSeg(loop[j], loop[i], p) <= eps * eps)
				return PointClassify.ON_BOUNDARY;
			if ((yi > py) != (yj > py))
			{
				double x = xi + (py - yi) * (xj - xi) / (yj - yi);
				if (px < x)
					in = !in;
			}
		}
		return in ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** Where p lies relative to a planar polygon (p projected into its plane). */
	public static PointClassify classifyPolyPoint(double eps, Point3d p, Point3d[] poly)
	{
		Vector3d n = Util3D.simplePolygonNormal(poly, true);
		Plane3d pl = new Plane3d(n, poly[0]);
		Point3d q = pl.projectOntoPlane(p);
		return classifyLoop(eps, q, poly, dropAxis(n));
	}

	/** Where p lies relative to a convex planar polygon. */
	public static PointClassify classifyConvexPolyPoint(double eps, Point3d p, Point3d[] poly)
	{
		return classifyPolyPoint(eps, p, poly);
	}

	/** @return true if p (projected into the polygon plane) lies inside or within eps of it. */
	public static boolean pointInPoly(double eps, Point3d p, Point3d[] poly)
	{
		return classifyPolyPoint(eps, p, poly).positive;
	}

	/** Where p lies relative to a polygon with holes (each loop toggles). */
	public static PointClassify classifyPolyPoint(double eps, Point3d p, IPolygon poly)
	{
		Plane3d pl = poly.getPlane(true);
		Point3d q = pl.projectOntoPlane(p);
		int drop = dropAxis(pl.getNormal());
		boolean in = false;
		for (int l = 0; l < poly.getNumLoops(); l++)
		{
			PointClassify c = classifyLoop(eps, q, PolyUtil.getLoop(poly, l, false), drop);
			if (c == PointClassify.ON_BOUNDARY)
				return c;
			if (c == PointClassify.INSIDE)
				in = !in;
		}
		return in ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}

	/** Squared distance from p to a convex polygon. */
	public static double distSqPtCPoly(Point3d p, Point3d[] poly)
	{
		Vector3d n = Util3D.simplePolygonNormal(poly, true);
		Plane3d pl = new Plane3d(n, poly[0]);
		Point3d q = pl.projectOntoPlane(p);
		if (classifyLoop(0, q, poly, dropAxis(n)).positive)
			return q.distanceSquared(p);
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0; i < poly.length; i++)
			best = Math.min(best, distSqToNearestPtOnLineSeg(poly[i], poly[(i + 1) % poly.length], p));
		return best;
	}

	/** @return true if the polygon (a face given by its corners) touches the box. */
	public static boolean faceAABoxIsect(double eps, AABox box, Point3d[] face)
	{
		AABox fb = new AABox(face);
		if (!box.intersects(fb, eps))
			return false;
		// a corner inside the box
		for (Point3d p : face)
			if (box.contains(p, eps))
				return true;
		// an edge of the face through the box
		for (int i = 0; i < face.length; i++)
		{
			Point3d a = face[i], b = face[(i + 1) % face.length];
			double[] r = lineAABoxIsect(a, Util3D.vector(a, b), box.getMin(), box.getMax(), eps);
			if (r != null && r[1] >= 0 && r[0] <= 1)
				return true;
		}
		// an edge of the box through the face
		Point3d[] v = box.getVerts();
		int[][] edges = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 }, { 0, 4 }, { 1, 5 },
				{ 2, 6 }, { 3, 7 } };
		Plane3d pl = new Plane3d(Util3D.simplePolygonNormal(face, true), face[0]);
		for (int[] e : edges)
		{
			Point3d x = lineSegPlaneIntersection(v[e[0]], v[e[1]], pl, eps);
			if (x != null && pointInPoly(eps, x, face))
				return true;
		}
		return false;
	}

	/** @return true if two convex polygons (with their planes) touch. */
	public static boolean testConvexPolyConvexPoly(Point3d[] a, Plane3d pa, Point3d[] b, Plane3d pb, double eps)
	{
		if (edgesCrossPoly(a, b, pb, eps) || edgesCrossPoly(b, a, pa, eps))
			return true;
		boolean coplanar = true;
		for (Point3d p : b)
			if (Math.abs(pa.dot(p)) > eps * Math.max(1, pa.getNormal().length()))
				coplanar = false;
		return coplanar && testCoplanarCPolyCPoly(a, b, eps);
	}

	private static boolean edgesCrossPoly(Point3d[] a, Point3d[] b, Plane3d pb, double eps)
	{
		for (int i = 0; i < a.length; i++)
		{
			Point3d x = lineSegPlaneIntersection(a[i], a[(i + 1) % a.length], pb, eps);
			if (x != null && pointInPoly(eps, x, b))
				return true;
		}
		return false;
	}

	/** @return true if two coplanar convex polygons overlap or touch (separating axis test). */
	public static boolean testCoplanarCPolyCPoly(Point3d[] a, Point3d[] b, double eps)
	{
		Vector3d n = Util3D.simplePolygonNormal(a, true);
		if (n.lengthSquared() == 0)
			n = Util3D.simplePolygonNormal(b, true);
		for (Point3d[] poly : new Point3d[][] { a, b })
		{
			for (int i = 0; i < poly.length; i++)
			{
				Vector3d axis = Util3D.cross(Util3D.vector(poly[i], poly[(i + 1) % poly.length]), n);
				if (axis.lengthSquared() == 0)
					continue;
				axis.normalize();
				double amin = Double.POSITIVE_INFINITY, amax = Double.NEGATIVE_INFINITY;
				double bmin = Double.POSITIVE_INFINITY, bmax = Double.NEGATIVE_INFINITY;
				for (Point3d p : a)
				{
					double d = Util3D.dot(axis, p);
					amin = Math.min(amin, d);
					amax = Math.max(amax, d);
				}
				for (Point3d p : b)
				{
					double d = Util3D.dot(axis, p);
					bmin = Math.min(bmin, d);
					bmax = Math.max(bmax, d);
				}
				if (amax < bmin - eps || bmax < amin - eps)
					return false;
			}
		}
		return true;
	}

	/**
	 * Whether p lies inside the closed solid bounded by the faces, by casting a ray from p along
	 * dir and counting the faces it crosses.
	 * @return ON_BOUNDARY if p lies on a face, INSIDE or OUTSIDE, or null when the ray grazes an
	 *         edge and the count cannot be trusted.
	 */
	public static PointClassify testPointInSolid(RTree<? extends IPolygon> faces, boolean closed, Point3d p, Vector3d dir, double eps)
	{
		List<IPolygon> hitCandidates = new ArrayList<>();
		RayAABoxTest test = new RayAABoxTest(p, dir, Double.POSITIVE_INFINITY, eps);
		@SuppressWarnings("unchecked")
		RTree<IPolygon> tree = (RTree<IPolygon>) faces;
		tree.find(test, (IPolygon poly, Containment c) -> hitCandidates.add(poly));
		int crossings = 0;
		for (IPolygon poly : hitCandidates)
		{
			Plane3d pl = poly.getPlane(true);
			if (Math.abs(pl.dot(p)) <= eps && classifyPolyPoint(eps, p, poly).positive)
				return PointClassify.ON_BOUNDARY;
			Point3d x = rayPlaneIntersection(p, dir, pl, 1e-12);
			if (x == null || x.distance(p) <= eps)
				continue;
			PointClassify c = classifyPolyPoint(eps, x, poly);
			if (c == PointClassify.ON_BOUNDARY)
				return null;
			if (c == PointClassify.INSIDE)
				crossings++;
		}
		return crossings % 2 == 1 ? PointClassify.INSIDE : PointClassify.OUTSIDE;
	}
}
