/*
 * Builds the boundary geometry of egress corridors (stair-like connectors) that join spaces along
 * their walls, and picks the best candidate when several are possible. Picked points are first
 * turned into nearby wall edges through the spatial locator in `data.geomLocation`, as `EdgeLoc`
 * points or `EdgeSeg` ranges sorted by distance. Those become an opening on one wall, and the far
 * side is found in one of two ways. Either rays are cast from the opening along an `IBoundaryGen`
 * direction until an `ITermCriteria` plane stops them, or strut boundaries are computed between
 * two chosen edges. When several candidates survive, comparators that measure how far a corridor's
 * edges are from the picked points choose one. The class keeps only two constants as static state.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor$CorridorGeom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CorridorUtil {

    /**
     * Ends the stair at a plane lying a fixed 3D distance along the travel direction. Example:
     * p1=(0,0,0), dir=(3,0,4), max length 10. The direction normalizes to (0.6,0,0.8), so the
     * plane passes through (6,0,8) with that normal.
     */
    public static class LengthTermCrit implements ITermCriteria {

        /**
         * Equality is by exact double value of the length. Two criteria built from lengths that
         * differ only by rounding compare unequal.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj instanceof LengthTermCrit) && (d_maxLength == ((LengthTermCrit) obj).d_maxLength);
        }

        public LengthTermCrit(double maxLength) {
            // The length must be positive, but this is checked only when assertions are enabled.
            assert maxLength > 0.0d;
            d_maxLength = maxLength;
        }

        public final double d_maxLength;

        /**
         * Works on a normalized copy so the caller's `dir` is left unchanged. The length is
         * measured along the sloped direction, not its horizontal part.
         */
        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
            Vector3d dir2 = new Vector3d(dir);
            dir2.normalize();
            final Point3d center = Util3D.add(p1, Util3D.scale(dir2, d_maxLength));
            return new Plane3d(dir2, center);
        }

    }

    /**
     * Ends the stair at a horizontal plane that is a fixed vertical rise above or below the first
     * opening point.
     */
    public static class RiseTermCrit implements ITermCriteria {

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof RiseTermCrit) && (d_rise == ((RiseTermCrit) obj).d_rise);
        }

        public RiseTermCrit(double rise) {
            assert rise > 0.0;
            d_rise = rise;
        }

        public final double d_rise;

        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
            double d;
            // A downward direction puts the plane below `p1`. A zero or upward z puts it above.
            // Example: p1.z=2 and rise 3 give z=-1 going down and z=5 going up.
            if (dir.z < 0.0) {
                d = p1.z - d_rise;
            } else {
                d = p1.z + d_rise;
            }
            // Normal (0,0,1) with offset -d describes the horizontal plane at height d.
            return new Plane3d(0.0d, 0.0d, 1.0d, -d);
        }

    }

    /**
     * Ends the stair at a vertical plane a fixed horizontal distance from `p1`, measured along the
     * XY part of the travel direction. The slope does not change where the run ends.
     */
    public static class RunTermCrit implements ITermCriteria {

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof RunTermCrit) && (d_maxRun == ((RunTermCrit) obj).d_maxRun);
        }

        public RunTermCrit(double run) {
            assert run > 0.0d;
            d_maxRun = run;
        }

        public final double d_maxRun;

        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
            // Dropping z makes the plane normal horizontal. Example: dir=(3,4,5) and run 10 give
            // dir2=(0.6,0.8,0), so the plane passes through p1+(6,8,0).
            Vector3d dir2 = new Vector3d(dir.x, dir.y, 0.0d);
            dir2.normalize();
            final Point3d center = Util3D.add(p1, Util3D.scale(dir2, d_maxRun));
            return new Plane3d(dir2, center);
        }

    }

    /**
     * Always returns the plane it was built with and ignores the opening points and direction.
     * `findBoundaryCorr` builds one per polygon of a neighbouring room to test whether the stair
     * lands on that polygon.
     */
    public static class CustomTermCrit implements ITermCriteria {

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof CustomTermCrit) && (d_plane.equals(((CustomTermCrit) obj).d_plane));
        }

        public CustomTermCrit(Plane3d plane) {
            d_plane = plane;
        }

        public final Plane3d d_plane;

        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
            return d_plane;
        }

    }

    /**
     * Supplies the plane where a stair leaving the opening between the two points along the given
     * direction must stop.
     */
    public interface ITermCriteria {
        public Plane3d getTermPlane(Point3d stair_pt0, Point3d stair_pt1, Vector3d stair_dir);
    }

    /**
     * Builds a four-point stair outline by casting a ray from each opening point along one shared
     * direction. That direction is perpendicular to the wall in plan, and it rises `d_slope` per
     * unit of horizontal run.
     */
    public static class SlopedBoundaryGen implements IBoundaryGen {

        public SlopedBoundaryGen(double slope) {
            d_slope = slope;
        }

        private final double d_slope;

        public Point3d[] getBoundary(LineSeg segBeg, Point3d stairPtBeg, Point3d stairPtEnd,
                ITermCriteria termCrit) {
            Vector3d dir = getDir(segBeg);

            Plane3d plane = termCrit.getTermPlane(stairPtBeg, stairPtEnd, dir);
            // The termination plane must be parallel to the wall's direction so the far side comes
            // out parallel to the opening. Otherwise no outline is produced.
            if (Util3D.areParallel(plane, Util3D.vector(segBeg.p1, segBeg.p2),
                    1e-06) == false) {
                return null;
            }
            Point3d p1 = Inter3D.rayPlaneIntersection(stairPtBeg, dir, plane, 1e-06);
            Point3d p2 = Inter3D.rayPlaneIntersection(stairPtEnd, dir, plane, 1e-06);
            // Either ray failing to meet the plane leaves no closed outline, so the whole attempt
            // fails.
            if (p1 == null || p2 == null) {
                return null;
            }

            // Points run as a loop: opening end, opening start, start's projection, end's
            // projection. Callers rely on this order. Index 0 and index 3 form one side, whose
            // length is the run, and index 3 to index 2 is the far edge.
            return new Point3d[] {
                stairPtEnd, stairPtBeg,
                p1, p2,
            };
        }

        /**
         * Turning the wall vector (x,y) into (y,-x) rotates it a quarter turn clockwise in plan.
         * Normalizing before setting z makes z the rise per unit of horizontal run, and the vector
         * is not normalized again afterwards. Example: a wall from (0,0) to (2,0) with slope 0.5
         * gives (0,-1,0.5).
         */
        private Vector3d getDir(LineSeg segBeg) {
            Vector3d temp = Util3D.vector(segBeg.p1, segBeg.p2);
            Vector3d dir = new Vector3d(temp.y, -temp.x, 0.0d);
            dir.normalize();
            dir.z = d_slope;
            return dir;
        }

    }

    /**
     * Implementations return the four outline points in the loop order used by
     * `SlopedBoundaryGen`, or null when no outline can be formed.
     */
    public interface IBoundaryGen {
        public Point3d[] getBoundary(LineSeg segBeg, Point3d stairPtBeg, Point3d stairPtEnd,
                ITermCriteria termCrit);
    }

    /**
     * A point on a room's boundary edge, given by parameter `t` along the segment.
     * `processSegment` clamps `t` into [0,1].
     */
    public static class EdgeLoc {
        public EdgeLoc(IEgressOccupiable room, LineSeg edge, double t) {
            this.room = room;
            this.edge = edge;
            this.t = t;
        }

        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double t;
    }

    /**
     * A parameter range on one edge of a room. `t1` can exceed `t2`, because
     * `getValidStartingSegs` takes them straight from the two picked points in the order given.
     */
    public static class EdgeSeg {
        public EdgeSeg(IEgressOccupiable room, LineSeg edge, double t1, double t2) {
            this.room = room;
            this.edge = edge;
            this.t1 = t1;
            this.t2 = t2;
        }

        public final IEgressOccupiable room;
        public final LineSeg edge;
        public final double t1;
        public final double t2;
    }

    /**
     * Convenience form that uses the same strut length limit at both ends of the corridor.
     */
    public static EgressCorridor$CorridorGeom findBoundaryCorr(
            IEgressOccupiable room1, LineSeg seg1, double t1Beg, double t1End,
            IEgressOccupiable room2, LineSeg seg2, Double room1Num, Double room2Num,
            double stairMaxLen,
            double stairMaxAngleRad,
            boolean allowReversal) {
        return findBoundaryCorr(room1, seg1, t1Beg, t1End,
                room2, seg2, room1Num, room2Num,
                stairMaxLen, stairMaxLen, stairMaxAngleRad, allowReversal);
    }

    /**
     * Builds a strut corridor from a range on `seg1` to the wall `seg2` through four gates in
     * order. Neither room may be a corridor, the walls must be close to parallel, the range must
     * overlap `seg1`, and the strut calculation and `isValid` check must both succeed. Any failure
     * returns null.
     */
    public static EgressCorridor$CorridorGeom findBoundaryCorr(
            IEgressOccupiable room1, LineSeg seg1, double t1Beg, double t1End,
            IEgressOccupiable room2, LineSeg seg2, Double room1Num, Double room2Num,
            double stairMaxLenBeg, double stairMaxLenEnd,
            double stairMaxAngleRad,
            boolean allowReversal) {
        if ((room1 instanceof EgressCorridor) || (room2 instanceof EgressCorridor)) {
            // can only attach to normal spaces
            return null;
        }

        {
            // reject walls that are too far from parallel
            Vector3d dir1 = seg1.getTangent(0.0d, ICurve.Orient.POSITIVE, true);
            Vector3d dir2 = seg2.getTangent(0.0d, ICurve.Orient.POSITIVE, true);

            double angleRad = Util3D.lineAngle(dir1, dir2);
            // Example: with a limit of 10 degrees, walls 15 degrees apart are rejected before any
            // further geometry work.
            if (angleRad > stairMaxAngleRad) {
                return null;
            }
        }

        // Maps the requested range onto the edge's [0,1] span, reversing it only when
        // `allowReversal` permits. As the comment below notes, null means the range does not
        // overlap the edge.
        double[] mapRes = Geometry.getEdgeSegment(seg1, t1Beg, t1End, 0.0d, 1.0d, 0.0d, allowReversal);
        if (mapRes == null) {
            // no overlap
            return null;
        }

        // The strut is centred on the middle of the mapped range. Example: a mapped range of
        // [0.2,0.6] puts it at t=0.4.
        double t1Tgt = (mapRes[0] + mapRes[1]) * 0.5d;
        Point3d[] pts = StrutUtil.calcStrutBoundary(seg1, seg2, t1Tgt, stairMaxLenBeg, stairMaxLenEnd);
        if (pts == null) {
            return null;
        }
        EgressCorridor$CorridorGeom geom = new EgressCorridor$CorridorGeom(seg1, seg2, room1Num, room2Num, null, pts);
        // Geometry that fails its own validity check is discarded, so callers see null rather than
        // an unusable corridor.
        return geom.isValid() ? geom : null;
    }

    /**
     * Like the strut overload above, except that both walls get an explicit range. Each range is
     * mapped onto its own edge independently, and either one failing to overlap ends the search.
     */
    public static EgressCorridor$CorridorGeom findBoundaryCorr(
            IEgressOccupiable room1, LineSeg seg1, double t1Beg, double t1End,
            IEgressOccupiable room2, LineSeg seg2, double t2Beg, double t2End,
            Double room1Num, Double room2Num,
            double stairMaxAngleRad,
            boolean allowReversal) {
        if ((room1 instanceof EgressCorridor) || (room2 instanceof EgressCorridor)) {
            // can only attach to normal spaces
            return null;
        }

        {
            // reject walls that are too far from parallel
            Vector3d dir1 = seg1.getTangent(0.0d, ICurve.Orient.POSITIVE, true);
            Vector3d dir2 = seg2.getTangent(0.0d, ICurve.Orient.POSITIVE, true);

            double angleRad = Util3D.lineAngle(dir1, dir2);
            if (angleRad > stairMaxAngleRad) {
                return null;
            }
        }

        double[] segment1 = Geometry.getEdgeSegment(seg1, t1Beg, t1End, 0.0d, 1.0d, 0.0d, allowReversal);
        if (segment1 == null) {
            // no overlap
            return null;
        }
        double[] segment2 = Geometry.getEdgeSegment(seg2, t2Beg, t2End, 0.0d, 1.0d, 0.0d, allowReversal);
        if (segment2 == null) {
            // no overlap
            return null;
        }

        // The full strut calculation spans both mapped ranges, so the corridor's ends are fixed by
        // the ranges rather than by length limits.
        Point3d[] pts = StrutUtil.calcStrutBoundaryFull(seg1, seg2,
                segment1[0], segment1[1], segment2[0], segment2[1]);
        if (pts == null) {
            return null;
        }
        EgressCorridor$CorridorGeom geom = new EgressCorridor$CorridorGeom(seg1, seg2, room1Num, room2Num, null, pts);
        return geom.isValid() ? geom : null;
    }

    /**
     * Edges steeper than this from the horizontal are dropped by `processSegment`, so only
     * almost-vertical edges are excluded.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(89.0d, NonSI.DEGREE_ANGLE);

    /**
     * Collects every occupiable space the locator finds within `radius` of `pt`, then hands the
     * spaces to the private overload. The result is sorted nearest first.
     */
    public static Collection<EdgeLoc> getPotentialEdgeLocs(
            MerlinData data, Point3d pt, double radius,
            double maxEdgeAngleRad, int numLocSplits) {
        PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<IEgressOccupiable>(
                pt, radius, IEgressOccupiable.class);
        data.geomLocation.getLocator().find(finder.test, finder.result, numLocSplits);
        return getPotentialEdgeLocs(finder.getResults().keySet(), pt, radius, maxEdgeAngleRad);
    }

    /**
     * Returns the nearest qualifying edge location on this one room, or null if none lies within
     * the radius.
     */
    public static EdgeLoc getPotentialEdgeLoc(
            IEgressOccupiable room, Point3d pt, double radius,
            double maxEdgeAngleRad) {
        Collection<EdgeLoc> edgeLocs = getPotentialEdgeLocs(
                Arrays.asList(room), pt, radius, maxEdgeAngleRad);
        return edgeLocs.isEmpty() ? null : edgeLocs.iterator().next();
    }

    /**
     * Gathers (distance, location) pairs for each qualifying segment of each room and returns the
     * locations in ascending distance. A room with a cached model is searched through its model
     * edges, using a sphere query and the room's boundary-edge filter. Other rooms are flattened
     * and split into line segments. In the cached path, an edge is processed once per use in each
     * face that contains it, so a shared edge can appear more than once.
     */
    private static Collection<EdgeLoc> getPotentialEdgeLocs(
            Collection<? extends IEgressOccupiable> rooms,
            Point3d pt,
            double radius, double maxEdgeAngleRad) {
        List<Pair<Double, EdgeLoc>> edges = new ArrayList<Pair<Double, EdgeLoc>>();

        for (IEgressOccupiable room : rooms) {
            boolean needsEdgeFiltering = room.isModelCached();
            if (needsEdgeFiltering) {
                // make sure we validate that edge is at least within radius
                Model model = room.getModel();
                Predicate<Edge> filter = room.getBoundaryEdgeFilter();
                List<Edge> allEdges = model.findEdge(new BoundingSphere(pt, radius));
                for (Edge edge : allEdges) {
                    if (filter.test(edge) == false) {
                        continue;
                    }
                    for (Face face : edge.faces) {
                        for (EdgeUse use : face.getUses(edge)) {
                            IParametric3D curve = use.curve();
                            processSegment(edges, room, new LineSeg(curve.get(0.0d), curve.get(1.0d)),
                                    pt, radius, maxEdgeAngleRad);
                        }
                    }
                }
            } else {
                List<LineSeg> segs = GeomUtil.convertToLineSegs(0.0d, room.getGeom().flatten().getLocalGeom());
                for (LineSeg seg : segs) {
                    processSegment(edges, room, seg, pt, radius, maxEdgeAngleRad);
                }
            }
        }

        // `Collections.sort` is stable, so locations at equal distance keep the order in which
        // they were found.
        Collections.sort(edges, (p1, p2) -> p1.v1.compareTo(p2.v1));
        return theUtil.map(edges, p -> p.v2);
    }

    /**
     * The horizontal plane through the origin. Only its orientation matters, since it is used
     * solely to measure how steep an edge is.
     */
    private static final Plane3d s_stairPlane = new Plane3d(0.0d, 0.0d, 1.0d, 0.0d);

    /**
     * Adds one entry when the foot of the perpendicular from `pt` lies on the segment within
     * `radius`. The key is the distance, which sets the sort order. Example: a point 0.3 from the
     * edge with radius 0.5 is added with key 0.3, and with radius 0.2 it is not added.
     */
    private static void processSegment(List<Pair<Double, EdgeLoc>> edges, IEgressOccupiable room,
            LineSeg seg, Point3d pt, double radius, double maxEdgeAngleRad) {
        // A zero-length segment has no usable tangent or foot point.
        if (seg.p1.epsilonEquals(seg.p2, 1e-06)) {
            return;
        }
        Vector3d segVec = seg.getTangent(0.0d, ICurve.Orient.POSITIVE, false);
        if (theUtil.gt(Util3D.angleWithPlane(s_stairPlane, segVec, 1e-06), maxEdgeAngleRad, 1e-06)) {
            // skip steep edges
            return;
        }
        double edgeT = Inter3D.nearestTOnLine(seg.p1, segVec, pt);
        // Parameters a hair outside [0,1] are pulled back onto the segment. Any value the clamp
        // reports as invalid comes back as NaN and is skipped below.
        edgeT = Util.clampTIfValid(edgeT, 0.0d, 1.0d, 1e-06);
        if (Double.isNaN(edgeT)) {
            return;
        }
        Point3d edgePt = Util3D.linePoint(seg.p1, segVec, edgeT);
        // Despite its name, this holds the plain distance rather than its square, which is why it
        // is compared directly with `radius`.
        double distSq = edgePt.distance(pt);
        if (distSq < radius) {
            edges.add(new Pair<Double, EdgeLoc>(distSq, new EdgeLoc(room, seg, edgeT)));
        }
    }

    /**
     * Pairs a corridor's geometry with the two rooms it joins. `room2` is null when the
     * termination-plane search found no neighbouring room to land on.
     */
    public static class SearchResult {

        public SearchResult(EgressCorridor$CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
            this.geom = geom;

            this.room1 = room1;
            this.room2 = room2;
        }

        public final EgressCorridor$CorridorGeom geom;
        public final IEgressOccupiable room1;
        public final IEgressOccupiable room2;
    }

    /**
     * Tries edges near `tgtPt` in distance order and returns the first one that yields a corridor.
     * Each opening starts at the edge location and runs `runXY` along the edge. Example: runXY 3
     * on an edge of length 12 gives s=0.25, so t=0.5 yields the range [0.5,0.75].
     */
    public static SearchResult findCorr(MerlinData data, Point3d tgtPt, UnitDouble runXY,
            double radius,
            ITermCriteria termCrit,
            IBoundaryGen boundaryGen,
            int numLocSplits) {
        Collection<EdgeLoc> edgeLocs = getPotentialEdgeLocs(data, tgtPt, radius, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), numLocSplits);
        if (edgeLocs.isEmpty()) {
            return null;
        }
        double stairMaxLen = runXY.getValue(Geometry.LENGTH_UNIT);
        for (EdgeLoc edgeLoc : edgeLocs) {
            double s = stairMaxLen / edgeLoc.edge.length();
            double sBeg = edgeLoc.t;
            double sEnd = sBeg + s;
            // Passing true allows the opening to be reversed or shifted to fit the edge. A
            // non-null result only means an outline was formed, and it may still have no `room2`.
            SearchResult corr = findBoundaryCorr(data, edgeLoc.room, edgeLoc.edge, sBeg, sEnd,
                    termCrit, boundaryGen,
                    true,
                    numLocSplits);
            if (corr != null) {
                return corr;
            }
        }
        return null;
    }

    /**
     * The opening is fixed by two picked points that must lie on the same edge. Extensions are
     * disabled, so the opening is not reversed to fit.
     */
    public static SearchResult findCorr(MerlinData data, Point3d startPt, Point3d endPt, double radius, ITermCriteria termCrit, IBoundaryGen boundaryGen, int numLocSplits) {
        Collection<EdgeSeg> edgeLocs = getValidStartingSegs(data, startPt, endPt, radius, numLocSplits);
        if (edgeLocs.isEmpty()) {
            return null;
        }

        for (EdgeSeg edgeLoc : edgeLocs) {
            SearchResult corr = findBoundaryCorr(data, edgeLoc.room, edgeLoc.edge, edgeLoc.t1, edgeLoc.t2,
                    termCrit, boundaryGen,
                    false,
                    numLocSplits);
            if (corr != null) {
                return corr;
            }
        }
        return null;
    }

    /**
     * Centres the opening on the middle of [t1Beg,t1End] and builds a default outline from
     * `termCrit`. It then looks for a closer landing on any other room whose bounds the outline
     * touches. For each polygon of those rooms, the outline is rebuilt with the polygon's plane as
     * the stop. The shortest valid run is kept, falling back to the default outline with no
     * `room2` when none is found.
     */
    public static SearchResult findBoundaryCorr(MerlinData data, IEgressOccupiable room1, LineSeg seg1, double t1Beg, double t1End,
            ITermCriteria termCrit, IBoundaryGen boundaryGen,
            boolean withExtensions,
            int numLocSplits) {
        double t1Tgt = (t1Beg + t1End) * 0.5d;
        // The opening width is the range length in model units. Example: t 0.2 to 0.6 on a 10-long
        // edge is centred at 0.4 with width 4.
        Point3d[] pt0Pt1 = getBeginningStairPointsFromMid(seg1, t1Tgt, Math.abs(t1Beg - t1End) * seg1.length(), withExtensions, 0.0d, 1.0d);
        if (pt0Pt1 == null) {
            return null;
        }
        Point3d[] pts = boundaryGen.getBoundary(seg1, pt0Pt1[0], pt0Pt1[1], termCrit);
        if (pts == null) {
            return null;
        }

        // Squared length of the run along one side, from the opening end to its projection.
        // Keeping it squared matches the squared `len` it is compared with below.
        double shortestLen = pts[0].distanceSquared(pts[3]);
        IEgressOccupiable bestRoom2 = null;
        LineSeg bestSeg2 = new LineSeg(pts[3], pts[2]);
        Point3d[] bestPts = pts;
        Collection<IEgressOccupiable> potentialRooms = getPotentialTouchingRooms(data, pts, numLocSplits);
        for (IEgressOccupiable room2 : potentialRooms) {
            // Identity comparison keeps the stair from landing on the room it leaves.
            if (room2 == room1) {
                continue;
            }
            List<IFace> faces = GeomUtil.explode(room2.getGeom().flatten().getLocalGeom(), IFace.class);
            for (IFace face : faces) {
                List<IPolygon> polys;
                if (face instanceof IPolygon) {
                    polys = Arrays.asList((IPolygon) face);
                } else {
                    // Non-polygon faces are split into triangles so each piece has a single plane
                    // to stop against.
                    polys = GeomUtil.getTriangles(0.0d, face);
                }
                for (IPolygon poly : polys) {
                    Plane3d basePlane = poly.getPlane(true);
                    CustomTermCrit subCrit = new CustomTermCrit(basePlane);
                    Point3d[] pts2 = boundaryGen.getBoundary(seg1, pt0Pt1[0], pt0Pt1[1], subCrit);
                    if (pts2 == null) {
                        continue;
                    }
                    Point3d pt0 = pts2[0];
                    Point3d pt1 = pts2[3];
                    Point3d pt2 = pts2[2];
                    {
                        // The landing counts only if at least one far corner is classified
                        // positive against this polygon, rather than just meeting its infinite
                        // plane.
                        if (poly.classify(pt2, 1e-06).positive || poly.classify(pt1, 1e-06).positive) {
                            double len = pt0.distanceSquared(pt1);
                            // A squared length of at most 1e-6, meaning a run of about 0.001 or
                            // less, is treated as no stair and ignored.
                            if (len > 1e-06) {
                                // Tolerant less-or-equal means a later candidate within 1e-6 of
                                // the current best replaces it.
                                if (theUtil.le(len, shortestLen, 1e-06)) {
                                    shortestLen = len;
                                    bestRoom2 = room2;
                                    bestSeg2 = new LineSeg(pt1, pt2);
                                    bestPts = pts2;
                                }
                            }
                        }
                    }
                }
            }
        }
        assert bestSeg2 != null;
        return new SearchResult(new EgressCorridor$CorridorGeom(seg1, bestSeg2, null, null, null, bestPts), room1, bestRoom2);
    }

    /**
     * Asks the locator for geometry whose boxes meet the outline polygon. Only occupiable spaces
     * are kept, and corridors are skipped, so a stair cannot land on another corridor. The rooms
     * are returned in the order the locator reports them.
     */
    private static Collection<IEgressOccupiable> getPotentialTouchingRooms(MerlinData data, Point3d[] pts, int numLocSplits) {
        LinkedIdentityHashSet<IEgressOccupiable> rooms = new LinkedIdentityHashSet<IEgressOccupiable>();
        ITest<AABox> test = new ITest<AABox>() {

            public Containment test(AABox geom) {
                // Boxes the outline touches report INTERSECTS, and all others report OUTSIDE.
                boolean intersects = Inter3D.faceAABoxIsect(1e-06, geom, pts);
                return intersects ? Containment.INTERSECTS : Containment.OUTSIDE;
            }

        };
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {

            public void mark(IDisplayableGeomSrc geom, Containment containment) {
                if (geom instanceof IEgressOccupiable == false) {
                    return;
                }
                if (geom instanceof EgressCorridor) {
                    return;
                }
                rooms.add((IEgressOccupiable) geom);
            }
        };
        data.geomLocation.getLocator().find(test, result, numLocSplits);
        return rooms;
    }

    /**
     * Finds edges near both points and keeps the pairs that are the same edge of the same room.
     * For each, the two points are measured as parameters on that edge. Example: a start near
     * t=0.2 and an end near t=0.7 on one wall give the range (0.2,0.7). An edge found more than
     * once near each point produces repeated ranges.
     */
    public static Collection<EdgeSeg> getValidStartingSegs(MerlinData data, Point3d startPt, Point3d endPt, double radius, int numLocSplits) {
        double maxEdgeAngleRad = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        Collection<CorridorUtil.EdgeLoc> edgeLocs1 = CorridorUtil.getPotentialEdgeLocs(data, startPt, radius, maxEdgeAngleRad, numLocSplits);
        if (edgeLocs1.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<CorridorUtil.EdgeLoc> edgeLocs2 = CorridorUtil.getPotentialEdgeLocs(data, endPt, radius, maxEdgeAngleRad, numLocSplits);
        if (edgeLocs2.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<CorridorUtil.EdgeSeg> edgeSegs = new ArrayList<CorridorUtil.EdgeSeg>();

        for (final CorridorUtil.EdgeLoc corr1 : edgeLocs1) {
            for (final CorridorUtil.EdgeLoc corr2 : edgeLocs2) {
                final LineSeg edge1 = corr1.edge;
                final LineSeg edge2 = corr2.edge;
                // The room is compared by identity, and the edges with `equals` using a false
                // flag.
                if (corr1.room == corr2.room && edge1.equals(edge2, false)) {
                    double t1 = edge1.getT(startPt);
                    double t2 = edge1.getT(endPt);
                    edgeSegs.add(new CorridorUtil.EdgeSeg(corr1.room, corr1.edge, t1, t2));
                }
            }
        }
        return edgeSegs;
    }

    /**
     * Defines both corridor ends with pairs of picked points and tries every start range against
     * every end range. Results that pass `predicate` are ranked, and the lowest-error one is
     * returned.
     */
    public static SearchResult findCorr(MerlinData data, Point3d startPt, Point3d endPt, Point3d roomPt, final Point3d roomPt2,
            double stairAngleRad,
            double stairRunFtXY,
            int numLocSplits,
            Predicate<SearchResult> predicate) {
        // The edge search radius is the horizontal stair run, applied to both point pairs.
        BiFunction<Point3d, Point3d, Collection<EdgeSeg>> func = (p1, p2) -> getValidStartingSegs(data, p1, p2, stairRunFtXY, numLocSplits);
        Collection<EdgeSeg> starts = func.apply(startPt, endPt);
        if (starts.isEmpty()) {
            return null;
        }
        Collection<EdgeSeg> ends = func.apply(roomPt, roomPt2);
        if (ends.isEmpty()) {
            return null;
        }
        // The set orders results by the four-point comparator. A result that compares equal to one
        // already present is not added, so the first one inserted is kept.
        SortedSet<SearchResult> results = new TreeSet<SearchResult>(getCorridorComp4Pt(startPt, endPt, roomPt, roomPt2));

        for (EdgeSeg start : starts) {
            for (EdgeSeg end : ends) {
                SearchResult result = null;
                {
                    EgressCorridor$CorridorGeom geom = findBoundaryCorr(
                            start.room, start.edge, start.t1, start.t2,
                            end.room, end.edge, end.t1, end.t2,
                            null, null,
                            stairAngleRad,
                            true);

                    if (geom != null) {
                        result = new SearchResult(geom, start.room, end.room);
                    }
                }
                if (result != null && predicate.test(result)) {
                    results.add(result);
                }
            }
        }
        if (results.isEmpty()) {
            return null;
        }
        return results.first();
    }

    /**
     * Ranks corridors first by how far their two edges' endpoints are from the two picked point
     * pairs. Ties within 1e-6 then favour corridors joining two different rooms, and after that
     * corridors whose two edges do not coincide.
     */
    private static Comparator<SearchResult> getCorridorComp4Pt(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
        final Point3d[] e1 = new Point3d[] { p1, p2 };
        final Point3d[] e2 = new Point3d[] { p3, p4 };

        return new Comparator<SearchResult>() {

            public int compare(SearchResult o1, SearchResult o2) {
                int ret;

                double d1 = getError(o1.geom);
                double d2 = getError(o2.geom);
                ret = theUtil.compare(d1, d2, 1e-06);
                if (ret != 0) {
                    return ret;
                }

                // results joining two different rooms come first
                {
                    boolean b1 = o1.room1 == o1.room2;
                    boolean b2 = o2.room1 == o2.room2;
                    // The result linking a room to itself sorts after the one joining different
                    // rooms.
                    if (b1 && b2 == false) {
                        return 1;
                    } else if (b1 == false && b2) {
                        return -1;
                    }
                }

                // results whose two edges coincide come last
                {
                    boolean b1 = o1.geom.edge1.equals(o1.geom.edge2, true);
                    boolean b2 = o2.geom.edge1.equals(o2.geom.edge2, true);
                    if (b1 && b2 == false) {
                        return 1;
                    } else if (b1 == false && b2) {
                        return -1;
                    }
                }

                return 0;
            }

            // Whichever corridor edge is nearer to `p1` is matched against the start pair, and the
            // other edge against the room pair. The two endpoint mismatches are summed.
            private double getError(EgressCorridor$CorridorGeom geom) {
                double d1 = 0.0d;
                {
                    LineSeg start;
                    LineSeg end;
                    {
                        Point3d[] a1, a2;
                        {
                            double distSq1 = Inter3D.distSqToNearestPtOnLineSeg(geom.edge1.p1, geom.edge1.p2, p1);
                            double distSq2 = Inter3D.distSqToNearestPtOnLineSeg(geom.edge2.p1, geom.edge2.p2, p1);
                            // On an exact tie in distance, `edge2` is treated as the start edge.
                            if (distSq1 < distSq2) {
                                a1 = new Point3d[] { geom.edge1.p1, geom.edge1.p2 };
                                a2 = new Point3d[] { geom.edge2.p1, geom.edge2.p2 };
                            } else {
                                a1 = new Point3d[] { geom.edge2.p1, geom.edge2.p2 };
                                a2 = new Point3d[] { geom.edge1.p1, geom.edge1.p2 };
                            }
                        }

                        // a1 is the geom edge closest to p1
                        // a2 is the other geom edge
                        d1 += getError(a1, p1, p2);
                        d1 += getError(a2, p3, p4);
                    }
                }
                return d1;
            }

            // Matches endpoints in whichever orientation fits better. Example:
            // a=[(0,0,0),(4,0,0)], p1=(4,0,0), p2=(0,1,0). The direct pairing gives 4+4.12 and the
            // swapped pairing gives 0+1, so the error is 1.
            private double getError(Point3d[] a, Point3d p1, Point3d p2) {
                double minD = getError(p1, a[0]) + getError(p2, a[1]);
                minD = Math.min(minD, getError(p1, a[1]) + getError(p2, a[0]));
                return minD;
            }

            private double getError(Point3d p1, Point3d p2) {
                return p1.distance(p2);
            }

        };
    }

    /**
     * The start opening comes from two picked points on one edge, and the far wall is any edge
     * near `roomPt`. Each pairing becomes a strut limited at both ends to the picked opening
     * length. Among the results that pass `predicate`, the one with the least two-point error is
     * returned.
     */
    public static SearchResult findCorr(MerlinData data, Point3d startPt, Point3d endPt, Point3d roomPt,
            double stairMaxAngleRad,
            double stairRunFtXY,
            boolean allowReversal,
            int numLocSplits,
            Predicate<SearchResult> predicate) {
        Collection<EdgeSeg> starts = getValidStartingSegs(data, startPt, endPt, stairRunFtXY, numLocSplits);
        if (starts.isEmpty()) {
            return null;
        }
        // The maximum angle argument is also used as the edge steepness limit in this search.
        Collection<CorridorUtil.EdgeLoc> edgeLocs2 = CorridorUtil.getPotentialEdgeLocs(data, roomPt, stairRunFtXY, stairMaxAngleRad, numLocSplits);
        if (edgeLocs2.isEmpty()) {
            return null;
        }
        // Geometries with equal error share one map entry. `put` keeps the first key but replaces
        // the value, so the last result inserted among ties is the one returned.
        TreeMap<EgressCorridor$CorridorGeom, SearchResult> lenErrMap = new TreeMap<EgressCorridor$CorridorGeom, SearchResult>(getCorridorComp2Pt(startPt, endPt, roomPt));

        final double segLen = startPt.distance(endPt);
        for (final CorridorUtil.EdgeSeg edgeSeg1 : starts) {
            for (final CorridorUtil.EdgeLoc edgeLoc2 : edgeLocs2) {
                SearchResult result = null;
                {
                    EgressCorridor$CorridorGeom geom = CorridorUtil.findBoundaryCorr(
                            edgeSeg1.room, edgeSeg1.edge, edgeSeg1.t1, edgeSeg1.t2,
                            edgeLoc2.room, edgeLoc2.edge,
                            null, null,
                            segLen,
                            stairMaxAngleRad,
                            allowReversal);
                    if (geom != null) {
                        result = new SearchResult(geom, edgeSeg1.room, edgeLoc2.room);
                    }
                }
                if (result != null && predicate.test(result)) {
                    lenErrMap.put(result.geom, result);
                }
            }
        }
        if (lenErrMap.isEmpty()) {
            return null;
        }
        Map.Entry<EgressCorridor$CorridorGeom, SearchResult> res = lenErrMap.firstEntry();
        return res.getValue();
    }

    /**
     * Error is the endpoint mismatch between the start edge and p1/p2, plus the distance from p3
     * to the other edge, plus the difference between the two edge lengths. The comparison uses
     * `Double.compare` with no tolerance.
     */
    private static Comparator<EgressCorridor$CorridorGeom> getCorridorComp2Pt(Point3d p1, Point3d p2, Point3d p3) {
        return new Comparator<EgressCorridor$CorridorGeom>() {

            public int compare(EgressCorridor$CorridorGeom o1, EgressCorridor$CorridorGeom o2) {
                double d1 = getError(o1);
                double d2 = getError(o2);
                return Double.compare(d1, d2);
            }

            private double getError(EgressCorridor$CorridorGeom geom) {
                double d1 = 0.0d;
                {
                    LineSeg start;
                    LineSeg end;
                    {
                        {
                            double distSq1 = Inter3D.distSqToNearestPtOnLineSeg(geom.edge1.p1, geom.edge1.p2, p1);
                            double distSq2 = Inter3D.distSqToNearestPtOnLineSeg(geom.edge2.p1, geom.edge2.p2, p1);
                            if (distSq1 < distSq2) {
                                start = geom.edge1;
                                end = geom.edge2;
                            } else {
                                start = geom.edge2;
                                end = geom.edge1;
                            }
                        }

                        // start is the geom edge closest to p1
                        {
                            final Point3d startPt = start.p1;
                            final Point3d endPt = start.p2;
                            double minD = getError(p1, startPt) + getError(p2, endPt);
                            minD = Math.min(minD, getError(p1, endPt) + getError(p2, startPt));
                            d1 += minD;
                            // end is other edge
                            double lenErr = Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(end.p1, end.p2, p3));
                            d1 += lenErr;
                            // diff between side lengths
                            d1 += Math.abs(start.length() - end.length());
                        }
                    }
                }
                return d1;
            }

            private double getError(Point3d p1, Point3d p2) {
                return p1.distance(p2);
            }

        };
    }

    /**
     * Pairs every edge location near `startPt` with every one near `endPt`, nearest starts first.
     * It returns the first strut corridor that passes `predicate`, with no ranking. Each opening
     * starts at the start location and runs `runXY` along its edge. Example: runXY 4 on a 16-long
     * edge at t=0.1 covers [0.1,0.35].
     */
    public static SearchResult findCorr(MerlinData data, Point3d startPt, Point3d endPt, UnitDouble stairRunXY,
            double stairMaxAngleRad,
            double stairRunFtXY,
            boolean allowReversal,
            int numLocSplits,
            Predicate<SearchResult> predicate) {
        Collection<EdgeLoc> starts = getPotentialEdgeLocs(data, startPt, stairRunFtXY, stairMaxAngleRad, numLocSplits);
        if (starts.isEmpty()) {
            return null;
        }
        Collection<EdgeLoc> ends = getPotentialEdgeLocs(data, endPt, stairRunFtXY, stairMaxAngleRad, numLocSplits);
        if (ends.isEmpty()) {
            return null;
        }
        // `stairRunXY` sets the opening and strut lengths, while `stairRunFtXY` sets only the
        // search radius.
        final double runXY = stairRunXY.getValue(Geometry.LENGTH_UNIT);

        for (EdgeLoc start : starts) {
            for (EdgeLoc end : ends) {
                SearchResult result = null;
                {
                    double s = runXY / start.edge.length();
                    double sBeg = start.t;
                    double sEnd = sBeg + s;
                    EgressCorridor$CorridorGeom geom = CorridorUtil.findBoundaryCorr(
                            start.room, start.edge, sBeg, sEnd,
                            end.room, end.edge,
                            null, null,
                            runXY,
                            stairMaxAngleRad,
                            allowReversal);
                    if (geom != null) {
                        result = new SearchResult(geom, start.room, end.room);
                    }
                }
                if (result != null && predicate.test(result)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Builds an opening centred at `startFtT` with total length `openingLengthFt`, clipped to
     * [minT1,maxT1]. Example: an edge of length 10, an opening of 4 and t=0.5 give a half-width of
     * 0.2, so the range is [0.3,0.7].
     */
    public static Point3d[] getBeginningStairPointsFromMid(LineSeg segBeg, double startFtT, double openingLengthFt,
            boolean allowReversal,
            double minT1, double maxT1) {
        double s = openingLengthFt * 0.5d / segBeg.length();
        double sBeg = startFtT - s;
        double sEnd = startFtT + s;
        return getPoints(segBeg, Geometry.getEdgeSegment(segBeg, sBeg, sEnd, minT1, maxT1, 0.0d, allowReversal));
    }

    /**
     * Like the centred version, except the opening starts at `startFtT` and runs forward its full
     * length, limited to the whole edge.
     */
    private static Point3d[] getBeginningStairPointsFromSide(LineSeg segBeg, double startFtT, double openingLengthFt,
            boolean allowReversal) {
        double s = openingLengthFt / segBeg.length();
        double sBeg = startFtT;
        double sEnd = startFtT + s;
        return getPoints(segBeg, Geometry.getEdgeSegment(segBeg, sBeg, sEnd, 0.0d, 1.0d, 0.0d, allowReversal));
    }

    /**
     * Turns each parameter into a point on the segment, one point per entry. A null range passes
     * through as null.
     */
    private static Point3d[] getPoints(LineSeg segBeg, double[] d_d) {
        if (d_d == null) {
            return null;
        }
        Point3d[] pts = new Point3d[d_d.length];
        for (int i = 0; i < d_d.length; i++) {
            pts[i] = segBeg.evaluate(d_d[i]);
        }
        return pts;
    }

    /**
     * The tiny radius means `pt` must lie almost exactly on an edge. The first edge in distance
     * order that fits an opening of the given length supplies the points.
     */
    public static Point3d[] getBeginningPointsFromSide(MerlinData data, Point3d pt, final double openingLengthFt,
            boolean allowReversal,
            int numLocSplits) {
        final double maxEdgeAngleRad = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        Collection<EdgeLoc> edgeLocs = getPotentialEdgeLocs(data, pt, 1e-06, maxEdgeAngleRad, numLocSplits);
        for (EdgeLoc edgeLoc : edgeLocs) {
            Point3d[] pts = getBeginningStairPointsFromSide(edgeLoc.edge,
                    edgeLoc.t,
                    openingLengthFt,
                    allowReversal);
            if (pts != null) {
                return pts;
            }
        }
        return null;
    }

    /**
     * Converts a stair angle into rise per unit run for `SlopedBoundaryGen`. Example: 30 degrees
     * gives tan 0.577, and 45 degrees gives 1.0.
     */
    public static IBoundaryGen getSlopedBoundaryGenDeg(UnitDouble slopeDeg) {
        double slopeRad = slopeDeg.getValue(SI.RADIAN);
        return new SlopedBoundaryGen(Math.tan(slopeRad));
    }
}
