/*
 * Describes a vehicle's footprint from a polygon of inner points and derives every size measure
 * once, in the constructor. Attached-agent positions are pushed outward by a fixed margin and
 * merged with the inner polygon into an outer point set, so each measure exists both for the bare
 * body and for the body with its agents. Radii, the farthest-vertex index and the front distance
 * are taken relative to GeomConstants.PNT3D_ORIGIN, not to the origin argument. The fields are
 * final, and the getters hand back the stored arrays and list themselves.
 */
package inferno.sim;

import common.geom.Intersect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class VehicleBody implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Distance added beyond each attached agent when building the outer points, along the line
     * from the inner polygon's vertex mean through that agent.
     */
    private static final double PROTECT_ATTACHED_AGENTS_MARGIN = 0.2;

    public final String name;
    public final Point3d[] innerPoints;
    public final Point3d[] outerPoints;
    public final double width, length;
    public final double outerWidth, outerLength;
    public final double enclosingRadius;
    public final double enclosingOuterRadius;
    public final double distToFrontInner;
    public final double distToFrontOuter;
    public final double radiusUnattached;
    public final double radiusAttached;
    public final List<Point3d> staticAttachedAgentsPositions;
    public final double height;

    public final Set<String> occAnimTags;
    public final Point3d occAvatarOffset;
    public final String avatar;

    public final Point3d origin;

    /**
     * Index into innerPoints of the vertex farthest from the reference point, or -1 when there is
     * none.
     */
    public final int maxDistPoint;

    public final double area;

    public final boolean allowLateral;

    public VehicleBody(String name,  Point3d origin, Point3d[] innerPoints, double height, boolean allowLateral, List<Point3d> staticAttachedAgentsPositions, Set<String> occAnimTags, Point3d occAvatarOffset, String avatar) {
        final Point3d p = GeomConstants.PNT3D_ORIGIN;
        this.name = name;
        this.occAnimTags = occAnimTags;
        this.avatar = avatar;
        this.allowLateral = allowLateral;
        final Point3d M = new Point3d(0,0,0);
        // An origin equal to (0,0,0) is stored as a new point rather than as the caller's object.
        this.origin = origin.equals(M) ? M : origin;

        this.occAvatarOffset = occAvatarOffset;
        this.staticAttachedAgentsPositions = staticAttachedAgentsPositions;

        this.height = height;

        this.innerPoints = innerPoints;
        // This is the largest lateral offset |y|, not a Euclidean distance: for inner y values
        // -0.9, 0.4 and 1.0 the result is 1.0.
        this.radiusUnattached = computeRadius(p, this.innerPoints);
        final Pair<Double, Integer> qq = calcEnclosingRadius(p, this.innerPoints);
        this.enclosingRadius = qq.v1;
        this.maxDistPoint = qq.v2;

        // The outer points must exist before the attached radius, the outer bounds and the outer
        // front distance below are computed from them.
        this.outerPoints = calcOuterPoints(this.innerPoints, this.staticAttachedAgentsPositions);

        this.radiusAttached = computeRadius(p, this.outerPoints);
        this.enclosingOuterRadius = calcEnclosingRadius(p, this.outerPoints).v1;

        AABox q = calcBounds(this.innerPoints);
        this.length = q.getWidth();
        this.width = q.getDepth();

        q = calcBounds(this.outerPoints);
        this.outerLength = q.getWidth();
        this.outerWidth = q.getDepth();

        // Adding the reference point to a copy of the bounds keeps the front distance from falling
        // below that point's x, even when the whole body lies behind it.
        q = new AABox(calcBounds(this.innerPoints));
        q.add(p);
        this.distToFrontInner = q.getMaxX();

        q = new AABox(calcBounds(this.outerPoints));
        q.add(p);
        this.distToFrontOuter = q.getMaxX();

        // Area covers the inner polygon only; attached agents do not add to it.
        this.area = Util3D.simplePolygonArea(Arrays.asList(innerPoints));
    }

    private static AABox calcBounds(Point3d[] points) {
        return new AABox(points);
    }

    /**
     * Scans for the largest |y - p.y| and ignores x and z; an empty array gives 0.
     */
    public static double computeRadius(Point3d p, Point3d[] body) {
        double rmax = 0;
        for (int n = 0; n < body.length; ++n) {
            final Point3d x = body[n];
            final double dy = Math.abs(x.y - p.y);
            if (dy > rmax) {
                rmax = dy;
            }
        }
        return rmax;
    }

    public int getRequiredAttachedAgentsCount() {
        return staticAttachedAgentsPositions.size();
    }

    public double getRadius(boolean hasAttachedAgents) {
        return hasAttachedAgents ? radiusAttached : radiusUnattached;
    }

    public Point3d[] getStaticOuterPoints() {
        return outerPoints;
    }

    public Point3d[] getStaticInnerPoints() {
        return innerPoints;
    }

    public List<Point3d> getStaticAttachedAgentsPositions() {
        return staticAttachedAgentsPositions;
    }

    public static Point3d getCenter(Point3d[] points) {
        final Point3d center = new Point3d(0,0,0);
        for (Point3d x : points) {
            center.add(x);
        }
        // This is a plain vertex mean, not the polygon's area centroid; an empty array gives NaN
        // coordinates.
        center.scale(1/(double) points.length);
        return center;
    }

    public static Point3d[] calcOuterPoints(Point3d[] points, List<Point3d> agents) {
        assert points != null && agents != null;

        final Point3d center = getCenter(points);

        final Point3d[] tempPoints = new Point3d[points.length + agents.size()];

        // The first points.length slots copy the body, and the rest hold each agent shifted
        // outward; for example, center (0,0,0) and agent (1,0,0) give (1.2,0,0).
        for (int n = 0; n < tempPoints.length; ++n) {
            if (n < points.length) {
                tempPoints[n] = points[n];
            } else {
                final Point3d a = agents.get(n - points.length);

                final Vector3d un = new Vector3d(a);
                un.sub(center);
                un.normalize();
                un.scale(PROTECT_ATTACHED_AGENTS_MARGIN);

                final Point3d b = new Point3d(a);
                b.add(un);

                tempPoints[n] = b;
            }
        }

        return Intersect.findConvexHull(tempPoints);
    }

    public static Pair<Double,Integer> calcEnclosingRadius(Point3d p, Point3d[] body) {
        double bestSoFar = 0;
        int bestIndexSoFar = -1;

        for (int n = 0; n < body.length; ++n) {
            final double d = p.distance(body[n]);

            // The strict comparison keeps the first index on ties; with no points, or with every
            // point at p, the result is (0, -1).
            if (d > bestSoFar) {
                bestSoFar = d;
                bestIndexSoFar = n;
            }
        }

        return new Pair<>(bestSoFar, bestIndexSoFar);
    }
}
