/*
 * Models an agent body as a flat polygon whose points lie at one z, with center, heading and
 * extents tied to a VehicleBody. Each constructor and update ends in markPointsDirty, which
 * recomputes the enclosing radius and drops the cached visibility points, so any change to center
 * or points must go through it. Moves, turns, adjusts and margin growth return new shapes, and
 * only update changes this one. Collision tests check a copy, grown by an optional margin, against
 * mesh boundary edges and against nearby occupants found through the KB.
 */
package inferno.data2;

import common.geom.Trig;

import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim$PolyShapeGen;
import inferno.sim.VehicleBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class PolygonShape implements IAgentBodyShape {
	private static final long serialVersionUID = 1L;
	/**
	 * Class-wide value returned by getMinTurnaroundTime; the key and the fallback 3 are passed to
	 * theUtil.getSystemDouble.
	 */
	private static final double MIN_TURNAROUND_TIME = theUtil.getSystemDouble("PolygonShape.minTurnaroundTime", 3);
	public final VehicleBody vehicleBody;
	public final int occId;
	private Point3d center;
	private Point3d[] points;
	/**
	 * Lazily filled by getVisibilityPoints; null means it must be recomputed.
	 */
	private List<TriPoint> visPoints;
	private Vector3d dir;
	private double width;
	private double length;
	private double distToFront;
	/**
	 * Distance from center to the point at vehicleBody.maxDistPoint, recomputed by
	 * markPointsDirty.
	 */
	private double enclosingRadius;

	/**
	 * Places the body's innerPoints, given as offsets, around center and turns them to dir; the
	 * inner length, width and front distance are used.
	 */
	public PolygonShape(final Point3d center, final Vector3d dir, final int occId, final VehicleBody bodyShape) {
		this(center, getUpdatedPoints(center, dir, bodyShape.innerPoints), dir, occId, bodyShape, bodyShape.length,
				bodyShape.width, bodyShape.distToFrontInner);
	}

	/**
	 * isOuter picks the body's outer or inner dimensions; pts must already be in world position.
	 */
	public PolygonShape(final Point3d center, final Point3d[] pts, final Vector3d dir, final int occId,
			final VehicleBody bodyShape, final boolean isOuter) {
		this(center, pts, dir, occId, bodyShape, isOuter ? bodyShape.outerLength : bodyShape.length,
				isOuter ? bodyShape.outerWidth : bodyShape.width,
				isOuter ? bodyShape.distToFrontOuter : bodyShape.distToFrontInner);
	}

	/**
	 * center is copied, but pts and dir are stored as given; points must have an entry at
	 * vehicleBody.maxDistPoint or markPointsDirty throws ArrayIndexOutOfBoundsException.
	 */
	public PolygonShape(final Point3d center, final Point3d[] pts, final Vector3d dir, final int occId,
			final VehicleBody bodyShape, final double length, final double width, final double toFront) {
		this.dir = dir;
		this.occId = occId;
		this.vehicleBody = bodyShape;
		this.center = new Point3d(center);
		this.points = pts;
		this.length = length;
		this.width = width;
		this.distToFront = toFront;
		markPointsDirty();
	}

	/** Use dir to compute width */
	public static double calcWidth(final Point3d c, final Vector3d dir, final Point3d[] ptsOuter) {
		// dir turned 90 degrees in the xy plane, so width is the extent across the heading; dir
		// (1,0) gives t (0,1), the y extent.
		final Vector3d t = new Vector3d(-dir.y, dir.x, 0);
		return calcLength(c, t, ptsOuter);
	}

	/** computes along the dir */
	public static double calcLength(final Point3d c, final Vector3d dir, final Point3d[] ptsOuter) {
		final Vector3d u = new Vector3d(dir.x, dir.y, 0);
		Util3D.safeNormalize(u, 1e-06);
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		final Vector3d t = new Vector3d();
		for (int i = 0; i < ptsOuter.length; i++) {
			final Point3d p = ptsOuter[i];
			t.sub(p, ptsOuter[0]);
			final double d = t.dot(u);
			if (d > max) {
				max = d;
			}
			if (d < min) {
				min = d;
			}
		}
		return Math.abs(max - min);
	}

	@Override
	public String getName() {
		return vehicleBody.name;
	}

	@Override
	public double getProjectedArea() {
		return vehicleBody.area;
	}

	@Override
	public double getDistToFront() {
		return distToFront;
	}

	@Override
	public Point3d getCenter() {
		return center;
	}

	public Point3d[] getPoints() {
		return points;
	}

	/**
	 * Changes this shape in place, unlike the other moves; distToFront is left as it was, and the
	 * arrays are stored by reference.
	 */
	public void update(final Point3d center2, final Point3d[] newPts, final Vector3d newDir, final boolean isOuter) {
		this.center = center2;
		this.points = newPts;
		this.dir = newDir;
		this.length = isOuter ? vehicleBody.outerLength : vehicleBody.length;
		this.width = isOuter ? vehicleBody.outerWidth : vehicleBody.width;
		markPointsDirty();
	}

	@Override
	public AABox getAABox3D() {
		return new AABox(get3DPoints());
	}

	/**
	 * Corners of a prism: the base points plus copies raised by the body height, so the 3D box
	 * spans from the base z up to base z plus height.
	 */
	private Point3d[] get3DPoints() {
		final ArrayList<Point3d> arrayList = new ArrayList<>();
		for (final Point3d point3d : points) {
			arrayList.add(point3d);
		}
		for (final Point3d point3d : points) {
			arrayList.add(new Point3d(point3d.x, point3d.y, point3d.z + vehicleBody.height));
		}
		return arrayList.toArray(new Point3d[arrayList.size()]);
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		// All corners take the first point's z; an empty points array throws here.
		final double z = points[0].z;
		for (final Point3d point : points) {
			if (point.x < minX) {
				minX = point.x;
			}
			if (point.x > maxX) {
				maxX = point.x;
			}
			if (point.y < minY) {
				minY = point.y;
			}
			if (point.y > maxY) {
				maxY = point.y;
			}
		}
		// Corners go min-min, max-min, max-max, min-max, a counter-clockwise loop in the xy plane.
		return new Point3d[] { new Point3d(minX, minY, z), new Point3d(maxX, minY, z), new Point3d(maxX, maxY, z),
				new Point3d(minX, maxY, z) };
	}

	/**
	 * A flat square of half-side enclosingRadius around the center; canRotate360 uses it as the
	 * search box for walls.
	 */
	public AABox getBigAABox() {
		final double dist = getEnclosingRadius();
		final double minX = center.x - dist;
		final double minY = center.y - dist;
		final double maxX = center.x + dist;
		final double maxY = center.y + dist;
		return new AABox(minX, minY, center.z, maxX, maxY, center.z);
	}

	private ITest<AABox> getExtendedAABox(final double margin) {
		return (ITest<AABox>) getExtendedShape(margin).getAABox3D();
	}

	@Override
	public boolean contains2d(Point3d pt) {
		if (points.length == 0) {
			return false;
		}
		// Drops the query onto the polygon's plane so the caller's height does not matter;
		// containment is a convex test with 1e-06 tolerance.
		if (pt.z != points[0].z) {
			pt = new Point3d(pt.x, pt.y, points[0].z);
		}
		final boolean isInPoly = Inter3D.classifyConvexPolyPoint(1e-06, pt, points).positive;
		return isInPoly;
	}

	@Override
	public double getEnclosingRadius() {
		return enclosingRadius;
	}

	@Override
	public double getGeomRadius() {
		return vehicleBody.radiusUnattached;
	}

	@Override
	public double getOccRadius() {
		return vehicleBody.radiusUnattached;
	}

	private void markPointsDirty() {
		// Index comes from the body, so the points passed in must follow the body's point order.
		enclosingRadius = center.distance(points[vehicleBody.maxDistPoint]);
		visPoints = null;
	}

	@Override
	public double getLength() {
		return length;
	}

	@Override
	public double getWidth() {
		return width;
	}

	/**
	 * If {@code newDist} is zero, will return a Cylinder with the body's geometric radius
	 */
	@Override
	public IAgentBodyShape adjust(final double newDist) {
		// Only an exact zero switches to a cylinder of the geometric radius; any other value
		// returns this unchanged.
		if (newDist == 0) {
			return new CylinderShape(center, 0, getGeomRadius(), vehicleBody.height, dir, occId);
		} else {
			return this;
		}
	}

	/**
	 * If {@code newDist} is zero, will return a Cylinder with the body's geometric radius
	 */
	@Override
	public IAgentBodyShape adjust(final Point3d newCenter, final double newDist) {
		if (newDist == 0) {
			return new CylinderShape(newCenter, 0, getGeomRadius(), vehicleBody.height, dir, occId);
		} else {
			// Same center means unchanged points, so the copy shares both the points array and the
			// cached visibility points.
			if (center.equals(newCenter)) {
				// keep visibility
				final PolygonShape polygonShape = new PolygonShape(newCenter, points, dir, occId, vehicleBody, length,
						width, distToFront);
				polygonShape.visPoints = visPoints;
				return polygonShape;
			} else {
				// Shifts every point by center to newCenter; with center (0,0) and newCenter
				// (2,1), each point moves by (2,1), and dir and sizes stay the same.
				final Vector3d newPos = Util3D.vector(center, newCenter);
				final Point3d[] newPts = new Point3d[points.length];
				for (int i = 0; i < points.length; i++) {
					newPts[i] = Util3D.add(points[i], newPos);
				}
				return new PolygonShape(newCenter, newPts, dir, occId, vehicleBody, length, width, distToFront);
			}
		}
	}

	@Override
	public double getNearDist2d(final Point3d pos) {
		// Inside counts as zero; otherwise the smallest squared distance over all edges is kept,
		// starting with the closing edge from the last point to the first, and the square root is
		// taken once at the end.
		if (contains2d(pos)) {
			return 0;
		}
		double dist = Double.MAX_VALUE;
		Point3d prev = points[points.length - 1];
		for (final Point3d v : points) {
			final double d = Inter2D.distSqToNearestPtOnLineSeg(prev.x, prev.y, v.x, v.y, pos.x, pos.y);
			if (d < dist) {
				dist = d;
			}
			prev = v;
		}
		return Math.sqrt(dist);
	}

	/**
	 * Each point is shifted by target minus center and then turned about target by angle; dir is
	 * turned about the origin, so it rotates by the same angle.
	 */
	public PolygonShape translateToAndRotate(final Point3d target, final double angle) {
		final Point3d newCenter = new Point3d(target);
		final double deltaX = target.x - center.x;
		final double deltaY = target.y - center.y;
		final double deltaZ = target.z - center.z;
		final Point3d[] newPts = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			final Point3d currPoint = points[i];
			final Point3d temp = new Point3d(currPoint.x + deltaX, currPoint.y + deltaY, currPoint.z + deltaZ);
			Inter.rotateTuple2D(temp, angle, newCenter);
			newPts[i] = temp;
		}
		final Point3d newDir = new Point3d(dir);
		Inter.rotateTuple2D(newDir, angle, new Point3d(0, 0, 0));
		return new PolygonShape(newCenter, newPts, new Vector3d(newDir), occId, vehicleBody, length, width, distToFront);
	}

	/**
	 * isInitial selects the outer static points and, through the constructor, the outer length,
	 * width and front distance.
	 */
	public PolygonShape transform(final Point3d center2, final Vector3d dir2, final boolean isInitial) {
		return new PolygonShape(center2, getUpdatedPoints(center2, dir2, isInitial), dir2, occId, vehicleBody,
				isInitial);
	}

	public Point3d[] getUpdatedPoints(final Point3d c, final Vector3d dir2, final boolean isInitial) {
		final Point3d[] ptsOuter = isInitial ? vehicleBody.getStaticOuterPoints() : vehicleBody.getStaticInnerPoints();
		return getUpdatedPoints(c, dir2, ptsOuter);
	}

	@Override
	public PolygonShape orientTo(final Vector3d newDir) {
		// An exactly equal vector returns this instance.
		if (newDir.equals(dir)) {
			return this;
		} else {
			final double rot = Util2D.sAngle(dir.x, dir.y, newDir.x, newDir.y);
			// rotate about the center
			final Matrix4d m = Util.translateMat(center.x, center.y, center.z);
			m.mul(Util.rotMat(0, 0, 1, rot));
			m.mul(Util.translateMat(-center.x, -center.y, -center.z));
			final Point3d[] newPts = new Point3d[points.length];
			for (int i = 0; i < points.length; i++) {
				newPts[i] = Util3D.xform(m, points[i], true);
			}
			return new PolygonShape(center, newPts, newDir, occId, vehicleBody, length, width, distToFront);
		}
	}

	@Override
	public Vector3d getDir() {
		return dir;
	}

	@Override
	public double getMinTurnaroundTime() {
		return MIN_TURNAROUND_TIME;
	}

	@Override
	public boolean canRotate360(final KB kb) {
		final Predicate<WingedEdge> filter = edge -> edge.isBoundary();
		final Collection<WingedEdge> boundaries = kb.getMesh().findEdges((ITest<AABox>) getBigAABox(), filter);
		for (final WingedEdge wingedEdge : boundaries) {
			if (Inter.nearDistToLineSeg(center, wingedEdge.p1(), wingedEdge.p2()) < getEnclosingRadius()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean canTravel360() {
		return false;
	}

	/**
	 * Pushes each point outward along its ray from the center by margin; a point 3 from the center
	 * with margin 0.5 ends 3.5 away. Length and width are measured again from the new points, and
	 * distToFront grows by margin.
	 */
	public PolygonShape getExtendedShape(final double margin) {
		final Point3d[] pts = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			final Point3d c = points[i];
			final Vector3d dir2 = Util3D.vector(center, c);
			final double newLength = dir2.length() + margin;
			dir2.normalize();
			dir2.scale(newLength);
			final Point3d newPt = new Point3d(center);
			newPt.add(dir2);
			pts[i] = newPt;
		}
		return new PolygonShape(center, pts, dir, occId, vehicleBody, calcLength(center, dir, pts), calcWidth(center, dir, pts),
				distToFront + margin);
	}

	public boolean testCollisionAll(final KB kb, final double distance, final Predicate<OccAgent> filterAll, final OccAgent agent) {
		// Walls are tested first; occupants are only searched when no wall is hit.
		return testCollisionWalls(kb, distance) || testCollisionOccs(kb, distance, filterAll, agent);
	}

	public boolean testCollisionWalls(final KB kb, final double margin) {
		// Zero margin reuses this shape instead of building a copy; the box only gathers candidate
		// edges, and each is then tested against the polygon itself.
		final PolygonShape ext = (margin == 0) ? this : getExtendedShape(margin);
		final Collection<WingedEdge> boundaries = kb.getMesh().findEdges((ITest<AABox>) ext.getAABox3D(),
				e -> e.isBoundary());
		if (!boundaries.isEmpty()) {
			for (final WingedEdge edge : boundaries) {
				if (Inter.isectLineSegPoly(edge.p1(), edge.p2(), ext.points)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean testCollisionOccs(final KB kb, final double margin, final Predicate<OccAgent> filterAll, final OccAgent agent) {
		final ArrayList<OccAgent> test = new ArrayList<>();
		// Candidates lie in a cylinder around agent sized by the grown length; agent itself and
		// any occupant that filterAll accepts are excluded.
		final PolygonShape ext = (margin == 0) ? this : getExtendedShape(margin);
		final double length2 = ext.getLength();
		final Predicate<OccAgent> negate = filterAll.negate();
		final Collection<OccAgent> conflicts = kb.findOccs(OccLocator.testCyl(agent, length2),
				Predicates.and(Filters.reject(agent), negate), false);
		for (final OccAgent other : conflicts) {
			final IAgentBodyShape otherShape = other.getOcc().bodyShape;
			// Bodies sharing this occId are skipped.
			if (otherShape.getOccId() == this.occId) {
				continue;
			}
			// Both velocities are zero, so any finite collision time means the shapes already
			// overlap.
			final double t = Inter.getOccCollision(ext, GeomConstants.VEC3D_ZERO, otherShape,
					GeomConstants.VEC3D_ZERO, 0.0);
			if (t != Double.POSITIVE_INFINITY) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(final Object obj) {
		// Only the points are compared, in order; center, dir, sizes and body are ignored.
		if (!(obj instanceof PolygonShape)) {
			return false;
		}
		final PolygonShape other = (PolygonShape) obj;
		if (points.length != other.points.length) {
			return false;
		}
		for (int i = 0; i < points.length; i++) {
			if (!points[i].equals(other.points[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getOccId() {
		return occId;
	}

	public Vector3d snapVelToOrient(final Vector3d vel, final double snapAngle) {
		// fwdVel is treated as a signed angle from dir to vel, and its sign chooses which side to
		// snap to.
		final double fwdVel = Trig.angle(dir, vel);
		final Vector3d rev = new Vector3d(dir);
		rev.negate();
		final double revVel = Trig.angle(rev, vel);
		Vector3d newV = new Vector3d();
		final Vector3d origin = new Vector3d(0, 0, 0);

		// Within snapAngle of forward or backward, vel is returned unchanged.
		if (Math.abs(fwdVel) <= snapAngle || Math.abs(revVel) <= snapAngle) {
			return vel;
		}

		// Otherwise vel becomes a direction snapAngle off forward or off reverse, on the same
		// side, at the same speed. With snapAngle 0.2 and fwdVel 1.0, dir turned by 0.2 is used;
		// with fwdVel 2.0, reverse turned by -0.2 is used.
		if ((fwdVel > snapAngle) && (fwdVel <= Math.PI / 2)) {
			newV = new Vector3d(dir);
			Inter.rotateTuple2D(newV, snapAngle, origin);
		}
		else if ((fwdVel > snapAngle) && (fwdVel > Math.PI / 2)) {
			newV = new Vector3d(rev);
			Inter.rotateTuple2D(newV, -snapAngle, origin);
		}
		else if ((fwdVel < -snapAngle) && (fwdVel >= -Math.PI / 2)) {
			newV = new Vector3d(dir);
			Inter.rotateTuple2D(newV, -snapAngle, origin);
		}
		else if ((fwdVel < -snapAngle) && (fwdVel < -(Math.PI / 2))) {
			newV = new Vector3d(rev);
			Inter.rotateTuple2D(newV, snapAngle, origin);
		}

		newV.normalize();
		newV.scale(vel.length());
		return newV;
	}

	/**
	 * Keeps the speed but aligns vel with dir, or with minus dir when vel is more than 90 degrees
	 * off; vel at 120 degrees gives minus dir times the speed.
	 */
	public Vector3d snapVelToOrient(final Vector3d vel) {
		final double fwdVel = Inter.angleAbs(dir, vel);
		final double speed = vel.length();
		final Vector3d newV = new Vector3d(dir);
		newV.normalize();
		newV.scale(speed);
		if (fwdVel > Math.PI / 2) {
			newV.negate();
		}
		return newV;
	}

	@Override
	public synchronized List<TriPoint> getVisibilityPoints(final KB kb, final OccAgent agent) {
		if (visPoints == null) {
			visPoints = calcVisPoints(kb, agent, points);
		}
		return visPoints;
	}

	private static List<TriPoint> calcVisPoints(final KB kb, final OccAgent agent, final Point3d[] ptsOuter) {
		final List<TriPoint> pts = new ArrayList<>(ptsOuter.length + 1);
		// The agent's location comes first, then each polygon point that lies on a mesh triangle;
		// points off the mesh are left out.
		pts.add(agent.getLoc());
		for (final Point3d p : ptsOuter) {
			final Tri tri = kb.getMesh().getTri(p);
			if (tri != null) {
				pts.add(new TriPoint(tri, p));
			}
		}
		return pts;
	}

	@Override
	public double getHeight() {
		return vehicleBody.height;
	}

	@Override
	public IAgentBodyShape moveInDirBy(final double speed) {
		return moveInDirBy(dir, speed);
	}

	@Override
	public PolygonShape move(final Vector3d toNewCenter) {
		// A zero vector returns this; any other moves through translateToAndRotate with no turn.
		if (toNewCenter.lengthSquared() == 0) {
			return this;
		} else {
			return translateToAndRotate(Util3D.add(center, toNewCenter), 0);
		}
	}

	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}

	/**
	 * Turns currentPoint in place about startPoint by rotation radians in the xy plane, leaving z
	 * alone; (1,0) about the origin by pi/2 becomes (0,1).
	 */
	public static void rotatePoint(final Point3d currentPoint, final Point3d startPoint, final double rotation) {
		final double transRow1Col1 = startPoint.x + (currentPoint.x - startPoint.x) * Math.cos(rotation)
				- (currentPoint.y - startPoint.y) * Math.sin(rotation);
		final double transRow2Col2 = startPoint.y + (currentPoint.x - startPoint.x) * Math.sin(rotation)
				+ (currentPoint.y - startPoint.y) * Math.cos(rotation);
		currentPoint.x = transRow1Col1;
		currentPoint.y = transRow2Col2;
	}

	/**
	 * ptsOuter are offsets from the center: each is shifted by c, then turned about c by the angle
	 * from (1,0,c.z) to dir2.
	 */
	public static Point3d[] getUpdatedPoints(final Point3d c, final Vector3d dir2, final Point3d[] ptsOuter) {
		final Point3d startPoint = new Point3d(0, 0, 0);
		final Point3d[] newPoints = new Point3d[ptsOuter.length];
		startPoint.add(c);
		for (int i = 0; i < newPoints.length; i++) {
			final Point3d currentPoint = ptsOuter[i];
			final Point3d temp = new Point3d(currentPoint);
			temp.add(c);
			rotatePoint(temp, startPoint, Trig.angle(new Vector3d(1, 0, c.z), dir2));
			newPoints[i] = temp;
		}
		return newPoints;
	}

	@Override
	public boolean getPrefersLateralAvoidance() {
		return vehicleBody.allowLateral;
	}

	@Override
	public String toString() {
		return String.format("PolygonShape: sides=%d, radius=%g, height=%g", points.length, getOccRadius(),
				getHeight());
	}

	@Override
	public OccProfileSim$PolyShapeGen toShapeGen() {
		return new OccProfileSim$PolyShapeGen(vehicleBody);
	}

	@Override
	public Object getStaticHash() {
		return new StaticHash(this);
	}

	/**
	 * Keys shapes by their vehicleBody only, so shapes with equal bodies share a key wherever they
	 * stand or face.
	 */
	public static class StaticHash {
		public final PolygonShape shape;

		public StaticHash(final PolygonShape shape) {
			this.shape = shape;
		}

		@Override
		public int hashCode() {
			return 0xaaf83d ^ shape.vehicleBody.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof StaticHash)) {
				return false;
			}
			final StaticHash bodyShape = (StaticHash) obj;
			return shape.vehicleBody.equals(bodyShape.shape.vehicleBody);
		}
	}
}
