package merlin.geom;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.theUtil;

/**
 * Builds strut boundaries between two line segments. Each strut is given as a middle t and a width
 * in length units along an edge.
 */
public class StrutUtil {

    /**
     * Gets strut-parameter for given strut (between <code>e1</code> and <code>e2</code>), for only the part which can be characterized by the given edge segment.
     * @param e1 edge1
     * @param e2 edge2
     * @param e1t0 start edge1 (clamps range progress to only part which corresponds with given e2 segment)
     * @param e1t1 end of same edge, for the same purpose
     * @param tol tolerance
     * @param allowReversedOrientation passed on to {@link Geometry#getEdgeSegment(LineSeg, double, double, double, double, double, boolean) Geometry.getEdgeSegment}
     * @return the strut-param, or null if there is no overlap
     */
    public static StrutParam calcStrutParam(LineSeg e1, LineSeg e2, double e1t0, double e1t1, double tol, boolean allowReversedOrientation) {
        double[] overlapt = getOverlap(e1, e2);
        if(overlapt == null) return null; //no overlap
        //get intersection of overlap with given e1-edge-segment
        double[] e1range = Geometry.getEdgeSegment(e1, e1t0, e1t1, overlapt[0], overlapt[1], tol, allowReversedOrientation);
        return toStrutParam(e1, e1range);
    }
    /**
     * Gets the t-range on <code>e1</code> which corresponds with <code>e2</code>, or null if there is no overlap.
     */
    private static double[] getOverlap(LineSeg e1, LineSeg e2) {
        //check using the end-points of e2
        double e1te1part = getCorrespondingT(e2, e1, e2.p1);
        double e1te2part = getCorrespondingT(e2, e1, e2.p2);
        // NaN comes from getCorrespondingT when the lines do not meet once rotated into a common
        // plane.
        if(Double.isNaN(e1te1part) || Double.isNaN(e1te2part)) return null; //no overlap
        double[] overlapt = Util.rectify(new double[]{e1te1part, e1te2part});
        //check if this overlap is outside range, in which case there is no overlap
        if(overlapt[0]>=1 || overlapt[1]<=0) return null; //no overlap
        return overlapt;
    }

    /**
     * Clamps the result to 0..1.
     */
    public static double getCorrespondingT(LineSeg e1, LineSeg e2, Point3d e2point) {
        return getCorrespondingT(e1, e2, e2point, true);
    }
    //no valdiation of point
    //rotates the given point about the common axis of both edges and returns its t on e2 (clamped to 0..1 if requested)
    public static double getCorrespondingT(LineSeg e1, LineSeg e2, Point3d e2point, boolean clamp) {
        Vector3d e1t = e1.getTangent(0, ICurve.Orient.POSITIVE, false);
        
        Vector3d e2t = e2.getTangent(0, ICurve.Orient.POSITIVE, false);
        Point3d e2p = e2.p1;
        //make it so that the edge slopes are same-sign
        if(e1t.dot(e2t) < 0) {
            e2t.negate();
            e2p = e2.p2;
        }
        // A near-zero cross product means parallel tangents, where no rotation axis exists.
        Vector3d axis = Util3D.cross(e2t, e1t);
        if(theUtil.eq0(axis.dot(axis), 1e-12)) {
            //just check the closest-point on the line segments
            e1t.normalize();
            // Parallel case: e2point is projected straight onto e2's line.
            double t = Inter3D.nearestTOnLine(e2.p1, e2.getTangent(0, ICurve.Orient.POSITIVE, false), e2point);
            if(clamp) t = Util.clampT(t, 0, 1);
            return t;
        }
        double angle = Util3D.angle(e1t, e2t, axis);
        axis.normalize();
        // e1.p1 is projected into the plane through e2.p1 normal to the axis, so the two lines can
        // meet even when skew.
        Plane3d plane = new Plane3d(axis, e2.p1);
        Point3d p2 = plane.projectOntoPlane(e1.p1);
        double[] copt = new double[2];
        // NaN when the lines do not meet in that plane within 1e-6.
        if(!Inter3D.copLineLine(p2, e1t, e2p, e2t, copt, 1e-6)) return Double.NaN;
        Point3d p3 = Util3D.linePoint(p2, e1t, copt[0]);
        // Rotation is about the axis through the meeting point p3. The rightmost matrix applies
        // first: move p3 to the origin, rotate, move back.
        Matrix4d xform = Util.translateMat(p3.x, p3.y, p3.z);
        xform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
        xform.mul(Util.translateMat(-p3.x, -p3.y, -p3.z));
        // Copied so the caller's point is left unchanged.
        e2point = new Point3d(e2point);
        xform.transform(e2point);
        double t = Util3D.tOnLineSeg(e2.p1, e2.p2, e2point);
        if(clamp) t = Util.clampT(t, 0, 1);
        return t;
    }
    
    public static Point3d[] calcStrutBoundaryFull(LineSeg e1, LineSeg e2, double t0, double t1, double e2t0, double e2t1) {
        //constant-size strut based on mean r*dt
        return calcStrutBoundary(e1, e2, (t0+t1)*0.5, (t1-t0)*e1.length(), (e2t0+e2t1)*0.5, (e2t1-e2t0)*e2.length());
    }

    /**
     * 
     * @param e1
     * @param e2
     * @param strutMiddleTe1 strut param for e1
     * @param width e.g. r*dt or other measurement in the projected plane in which it's desired to be symmetric
     * @return 
     */
    public static Point3d[] calcStrutBoundary(LineSeg e1, LineSeg e2, double strutMiddleTe1, double width) {
        // A NaN middle on e2 makes calcStrutBoundaryNoCross derive it by projecting e1's middle
        // onto e2.
        return calcStrutBoundary(e1, e2, strutMiddleTe1, width, Double.NaN, width);
    }
    public static Point3d[] calcStrutBoundary(LineSeg e1, LineSeg e2, double strutMiddleTe1, double width, double width2) {
        return calcStrutBoundary(e1, e2, strutMiddleTe1, width, Double.NaN, width2);
    }

    /**
     * 
     * @param e1
     * @param e2
     * @param strutMiddleTe1 strut param for e1
     * @param width For e1
     * @param strutMiddleTe2 strut param for e2
     * @param width2 For e2
     * @return 
     */
    public static Point3d[] calcStrutBoundary(final LineSeg e1, final LineSeg e2, final double strutMiddleTe1, final double width, final double strutMiddleTe2, final double width2) {
        //first, check for similar-pointing edges, in which case strut ranges must be adjusted to exclude the overlap range, and consider both alternatives
        //tolerance used in finding overlaps
        double tol = 1e-6;
        // Aligned edges can overlap along their length, so each edge's range is trimmed to the
        // part matching the other. This happens only when both overlaps exist; otherwise both
        // ranges stay 0..1.
        boolean samedir = Util3D.testAligned(e1.p1, e1.getTangent(0, ICurve.Orient.POSITIVE, true), e2.p2, e2.getTangent(0, ICurve.Orient.POSITIVE, true), tol, 1e-12);
        double[] range = new double[]{0, 1};
        double[] range2 = new double[]{0, 1};
        if(samedir) {
            double[] cando = getOverlap(e1, e2);
            double[] cando2 = getOverlap(e2, e1);
            if(cando != null && cando2 != null) {
                range = cando;
                range2 = cando2;
            }
        }
        boolean sameSlope = sameOrient(e1, e2);
        
        Function<StrutTest, Point3d[]> calcStrutBoundaryNoCross = st -> calcStrutBoundaryNoCross(e1, st.e1range, e2, st.e2range, st.midte1, width, st.midte2, width2);
        
        //check for intersection
        double[] ixt = Inter2D.isectLineSegLineSeg(e1.p1.x, e1.p1.y, e1.p2.x, e1.p2.y, e2.p1.x, e2.p1.y, e2.p2.x, e2.p2.y, tol);
        //only intersect relevant parts of the lines
        if(ixt != null
                && (!(theUtil.le(ixt[0], range[0], tol) || theUtil.ge(ixt[0], range[1], tol))
                || !(theUtil.le(ixt[1], range2[0], tol) || theUtil.ge(ixt[1], range2[1], tol)))) {
            // Only x and y are intersected, so this is a crossing in plan view. It counts when it
            // lies strictly inside (beyond tol) the range on e1 or the range on e2. A crossing at
            // the ends of both ranges takes the no-cross path.
            StrutTest strut1, strut2;
            //an intersection means we must (conceptually) branch, as the strut only makes sense on one side or the other of the intersection
            if(sameSlope) {
                // With same-sign slopes, the parts before the crossing pair up on both edges. With
                // opposite slopes, e2 runs backwards, so e1's part before the crossing pairs with
                // e2's part after it.
                strut1 = new StrutTest(strutMiddleTe1, strutMiddleTe2, range[0], ixt[0], range2[0], ixt[1]);
                strut2 = new StrutTest(strutMiddleTe1, strutMiddleTe2, ixt[0], range[1], ixt[1], range2[1]);
            } else {
                strut1 = new StrutTest(strutMiddleTe1, strutMiddleTe2, range[0], ixt[0], ixt[1], range2[1]);
                strut2 = new StrutTest(strutMiddleTe1, strutMiddleTe2, ixt[0], range[1], range2[0], ixt[1]);
            }
            final Point3d[] bound1 = calcStrutBoundaryNoCross.apply(strut1);
            final Point3d[] bound2 = calcStrutBoundaryNoCross.apply(strut2);
            //do a sensible selection..
            //basically, we want to select the one that is most sensible/reliable

            //the immediate helper for selection is whether the result covers the 'midpart' of the requested range
            double[] te1Edge = getEdgeTs(e1, strutMiddleTe1, width, range[0], range[1], true);
            // Null when the requested strut misses the trimmed range; selection then falls back to
            // validity and quality.
            if(te1Edge != null) {
                // The middle lies at or before the crossing, and the strut's far end reaches no
                // further than the crossing (within tol), so the strut fits wholly on the first
                // side.
                boolean m1between = strutMiddleTe1 <= ixt[0] && theUtil.le(te1Edge[1], ixt[0], tol);
                boolean m1after = strutMiddleTe1 > ixt[0] && theUtil.ge(te1Edge[0], ixt[0], tol);
                if(Double.isNaN(strutMiddleTe2)) {
                    if(m1between) return bound1;
                    if(m1after) return bound2;
                } else {
                    double[] te2Edge = getEdgeTs(e2, strutMiddleTe2, width2, range2[0], range2[1], true);
                    if(te2Edge != null) {
                        boolean m2between = strutMiddleTe2 <= ixt[1] && theUtil.le(te2Edge[1], ixt[1], tol);
                        boolean m2after = strutMiddleTe2 > ixt[1] && theUtil.ge(te2Edge[0], ixt[1], tol);
                        if(!sameSlope) {
                            //we must switch the meaning of order around based on what the slopes say; 
                            //if one is going up while the other is going down, then total order will be opposite to what is on the edge lines separately
                            boolean tmp = m2between;
                            m2between = m2after;
                            m2after = tmp;
                        }
                        if(m1between && m2between) return bound1;
                        if(m1after && m2after) return bound2;
                        if((m1between && m2after)
                            || (m1after && m2between)) {
                            //both cannot be satisfied.. failure
                            return null;
                        }
                        // Only one edge gives a side and the other is undecided, so the side that
                        // was given wins.
                        if(m1between != m2between) return bound1;
                        if(m1after != m2after) return bound2;
                        //otherwise fall through
                    }
                }
            }
            //doesn't matter, nothing seemed relevant, or no strut resulted
            
            //in case one entry is null, still pick the other
            if(bound1 == null && bound2 == null) return null;
            // Both results are non-null past this point, which the comparator below relies on.
            if(bound2 == null) return bound1;
            if(bound1 == null) return bound2;
            
            //as crude approximation, quality is measured by the squared lengths of the strut sides
            ToDoubleFunction<Point3d[]> fQuality = ps -> {
                if(ps.length == 2) {
                    return ps[0].distanceSquared(ps[1]);
                }
                //we use the minimum of both opposite sides
                double t1 = ps[0].distanceSquared(ps[1]);
                double t2 = ps[2].distanceSquared(ps[3]);
                return Math.min(t1, t2);
            };
            //validity checks, from strictest to least strict
            List<Predicate<Point3d[]>> validityChecks = Arrays.asList(
                    StrutUtil::isValidBoundaryStrict,
                    StrutUtil::isValidBoundaryLessStrict);
            // StrutTest does not override equals, so the keys are exactly the two instances built
            // above.
            Map<StrutTest, Point3d[]> bounds = new HashMap<>();
            bounds.put(strut1, bound1);
            bounds.put(strut2, bound2);
            //in considering best strut, this comparison-chain goes as follows: (first) the first validity check passed by only one of them decides; (then) if quality is not the same, better quality is best; (else) best midpoint
            return ((Comparator<StrutTest>) (t1, t2) -> {
                    Point3d[] c1 = bounds.get(t1), c2 = bounds.get(t2);
                    for(Predicate<Point3d[]> isValid : validityChecks) {
                        boolean q1 = isValid.test(c1), q2 = isValid.test(c2);
                        //both pass, so continue ranking by quality
                        if(q1 && q2) break;
                        //if only one passes the rule, that one by definition is better than the other
                        if(q1) return -1;
                        if(q2) return 1;
                        //both fail, try the next rule
                    }
                    double quality = fQuality.applyAsDouble(c1);
                    // Arguments are reversed so that the larger quality sorts first.
                    int cmpQ = Double.compare(fQuality.applyAsDouble(c2), quality);
                    if(cmpQ != 0) return cmpQ;
                    // StrutTest clamps midte1 into its range, so equality means the requested
                    // middle was not moved.
                    if(t1.midte1 == strutMiddleTe1) return -1; //we prefer the one which has the midpart as requested
                    if(t2.midte1 == strutMiddleTe1) return 1;
                    //if both or neither have the exact middle, we have no priorities
                    return 0; 
                }).compare(strut1, strut2) <= 0 ? bound1 : bound2;
        } else {
            return calcStrutBoundaryNoCross.apply(new StrutTest(strutMiddleTe1, strutMiddleTe2, range[0], range[1], range2[0], range2[1]));
        }
    }
    /**
     * Whether the tangents of both edges point in the same general direction.
     * @param e1
     * @param e2
     * @return 
     */
    private static boolean sameOrient(LineSeg e1, LineSeg e2) {
        return e1.getTangent(0, ICurve.Orient.POSITIVE, false).dot(e2.getTangent(0, ICurve.Orient.POSITIVE, false)) >= 0;
    }
    
    private static boolean isValidBoundaryStrict(Point3d[] a) {
        if(a.length == 2) return true; //different requirements for that kind of strut
        //deal exclusively with quads: every triangle of the quad must not face downwards
        List<Point3d[]> tris = Arrays.asList(new Point3d[]{a[0], a[1], a[2]}, new Point3d[]{a[2], a[3], a[0]}, new Point3d[]{a[0], a[1], a[3]}, new Point3d[]{a[1], a[2], a[3]});
        // Triangles from both diagonals are tested, so a fold is found whichever way the quad is
        // split.
        for(Vector3d n : tris.stream().map(t -> Util3D.simplePolygonNormal(Arrays.asList(t), true)).collect(Collectors.toList())) {
            if(n == null) continue; //skip degenerate
            if(theUtil.lt0(n.z, 1e-6)) return false; //a negative z-normal signals a crossing boundary
        }
        return true;
    }
    private static boolean isValidBoundaryLessStrict(Point3d[] a) {
        if(a.length == 2) return true; //different requirements for that kind of strut
        Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(a), true);
        // A null normal (degenerate polygon) fails; z may dip to -1e-6 and still pass.
        return n != null && theUtil.ge0(n.z, 1e-6);
    }
    
    /**
     * Calculates boundary assuming the given t's for mid are ok (and not the end-parts) for both lines, and that they do not cross.
     * @param e1
     * @param ret1 allowed t-range on e1
     * @param e2
     * @param ret2 allowed t-range on e2
     * @param strutMiddleTe1
     * @param width
     * @param strutMiddleTe2
     * @param width2
     * @return 
     */
    private static Point3d[] calcStrutBoundaryNoCross(LineSeg e1, double[] ret1, LineSeg e2, double[] ret2, double strutMiddleTe1, double width, double strutMiddleTe2, double width2) {
        // Holds for StrutTest input, since its constructor clamps midte1 into the range.
        assert(theUtil.ge(strutMiddleTe1, ret1[0], 1e-6));
        assert(theUtil.le(strutMiddleTe1, ret1[1], 1e-6));
        if(Double.isNaN(strutMiddleTe2)) {
            //we don't have a requested correspondence point, so get one ourselves that 'fits' projection from t1
            strutMiddleTe2 = getCorrespondingT(e1, e2, e1.evaluate(strutMiddleTe1));
            if(Double.isNaN(strutMiddleTe2)) return null;
        }
        // Either edge's strut can fall outside its allowed range, and then no boundary exists.
        double[] range1 = getEdgeTs(e1, strutMiddleTe1, width, ret1[0], ret1[1], true);
        if(range1 == null) return null;
        double[] range2 = getEdgeTs(e2, strutMiddleTe2, width2, ret2[0], ret2[1], true);
        if(range2 == null) return null;
        return calcStrutBoundaryNoCross(e1, range1, e2, range2);
    }
    
    /**
     * Builds the boundary points from the given t-ranges on both edges; null if either range is empty.
     * @param e1
     * @param t1
     * @param e2
     * @param t2
     * @return 
     */
    private static Point3d[] calcStrutBoundaryNoCross(LineSeg e1, double[] t1, LineSeg e2, double[] t2) {
        // Exact equality: a zero-length range on either edge yields no strut.
        if(t1[0] == t1[1] || t2[0] == t2[1]) return null;

        boolean sameOrient = sameOrient(e1, e2);
        Point3d e1_s = e1.evaluate(t1[0]), e1_e = e1.evaluate(t1[1]);
        Point3d e2_s = e2.evaluate(t2[0]), e2_e = e2.evaluate(t2[1]);
        if(!sameOrient) { //swap e2 for the algorithm
            Point3d tmp = e2_s; e2_s = e2_e; e2_e = tmp;
        }
        //now e2_s corresponds with e1_s and e2_e corresponds with e1_e, and we can now construct the quad for both sides
        boolean s1eq = e2_s.epsilonEquals(e1_s, 1e-6);
        boolean e1eq = e2_e.epsilonEquals(e1_e, 1e-6);
        if(s1eq && e1eq)
            //both ends coincide -> degenerate strut is just the line
            return new Point3d[]{e1_s, e1_e};
        //boundary structure: the boundary is intended to *loop-around*, so make sure not to make it cross
        return new Point3d[]{e1_e, e1_s, e2_s, e2_e};
    }
    
    /**
     * Find intersection of the lines and return result if it lies within both segments (within tolerance).
     */
    private static double[] isectLinesegLineseg(Point2d p1, Point2d p2, Point2d p3, Point2d p4, double tol) {
        double[] r = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), p3, Util2D.vector(p3, p4), 1e-12);
        if(r == null) return null;
        if(!Util.clampTIfValid(r, 0, 1, tol)) return null;
        return r;
    }

    /**
     * Convert given range to the param via edge length.
     */
    public static StrutParam toStrutParam(final LineSeg e1, final double[] e1range) {
        if(e1range == null) return null;
        // Example: range 0.2..0.6 on a length-5 edge gives midt 0.4 and width 2. Abs keeps
        // reversed ranges positive.
        return new StrutParam((e1range[0]+e1range[1])*0.5, e1.length()*Math.abs(e1range[1]-e1range[0]));
    }

    /**
     * Get edge-segment for the given strut middle and width, constrained by the given t0..t1.
     * @param e1
     * @param strutMiddleTe1
     * @param width
     * @param t0
     * @param t1
     * @param clamp
     * @return 
     */
    private static double[] getEdgeTs(LineSeg e1, double strutMiddleTe1, double width, double t0, double t1, boolean clamp) {
        // Width is converted to t via edge length. Example: width 2 on a length-10 edge gives 0.1,
        // so middle 0.5 spans 0.4..0.6.
        double strutSemiRangeT = width*0.5/e1.length();
        double range1a = strutMiddleTe1 - strutSemiRangeT;
        double range1b = strutMiddleTe1 + strutSemiRangeT;
        
        if(clamp) {
            return Geometry.getEdgeSegment(e1, range1a, range1b, t0, t1, 0d, true);
        } else {
            Util.clampT(range1a, t0, t1);
            Util.clampT(range1b, t0, t1);
            return new double[]{range1a, range1b};
        }
    }

    //get evaluated verts
    public static Point3d[] calcStrutBoundary(LineSeg e1, StrutParam param) {
        // Same conversion as getEdgeTs, but with no clamping, so midt±o may fall outside 0..1.
        double o = 0.5*param.width/e1.length();
        return new Point3d[]{e1.evaluate(param.midt-o), e1.evaluate(param.midt+o)};
    }

    /**
     * Core semantic representation of each strut.
     */
    public static class StrutParam {
        
        //semantic parameters
        public final double midt, width;

        public StrutParam(double midt, double width) {
            this.midt = midt;
            this.width = width;
        }
        
    }

    /**
     * Quick helper class to encapsulate test-criteria.
     */
    static class StrutTest {
        public final double midte1, midte2;
        public final double[] e1range, e2range;

        public StrutTest(double strutMiddleTe1, double strutMiddleTe2, double min1, double max1, double min2, double max2) {
            midte1=Util.clampT(strutMiddleTe1, min1, max1);
            // NaN is kept so calcStrutBoundaryNoCross derives the e2 middle itself.
            midte2=Double.isNaN(strutMiddleTe2) ? strutMiddleTe2 : Util.clampT(strutMiddleTe2, min2, max2);
            e1range = new double[]{min1, max1};
            e2range = new double[]{min2, max2};
        }
    }
}
