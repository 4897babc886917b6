package merlin.legacy.v0015.data;

import java.util.Arrays;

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

public class StrutUtil {

	/**
	 * Returns the strut boundary: 4 points, 2 points if both edges coincide,
	 * or null if no valid quad is found.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg ls1, LineSeg ls2, double t, double d) {
        // corresponding point at other end of strut
		double otherT = getCorrespondingT(ls1, ls2, ls1.evaluate(t));
        
        // find truncated width
        double[] ts = getEdgeTs(ls1, t, d);
        // Each edge's span of width d, centred on its point, is clamped to the segment, so it can
        // come out shorter. With length 10, t = 0.9 and d = 4: ts = [0.7, 1.0] and truncWidth1 =
        // 3.
        double truncWidth1 = Math.abs(ts[0] - ts[1]) * ls1.length();

        ts = getEdgeTs(ls2, otherT, d);
        double truncWidth2 = Math.abs(ts[0] - ts[1]) * ls2.length();
        
        // The narrower span is reused on both edges so the two sides of the strut have equal
        // length.
        double truncWidth = Math.min(truncWidth1, truncWidth2);
        
        ts = getEdgeTs(ls1, t, truncWidth);
        Point3d p1;
        Point3d p2;
        p1 = ls1.evaluate(ts[0]);
        p2 = ls1.evaluate(ts[1]);
        
        ts = getEdgeTs(ls2, otherT, truncWidth);
        Point3d p3;
        Point3d p4;
        p3 = ls2.evaluate(ts[0]);
        p4 = ls2.evaluate(ts[1]);
        
        // parallelogram
        
        // check if ls1 and ls2 agree on start/end
        Vector3d tan1 = ls1.getTangent(0, ICurve.Orient.POSITIVE, false);
        Vector3d tan2 = ls2.getTangent(0, ICurve.Orient.POSITIVE, false);
        // When ls2 runs opposite to ls1, the swap makes p1–p3 and p2–p4 the two ends of the same
        // strut side.
        if (tan1.dot(tan2) < 0) {
            Point3d temp;
            temp = p3; p3 = p4; p4 = temp;
        }
        
        // check for p1 epsilon equals p3 and p2 epsilon equals p4
        final double epsilon = 1.0e-6;
        boolean p1EpsEqP3 = p3.epsilonEquals(p1, epsilon);
        boolean p2EpsEqP4 = p4.epsilonEquals(p2, epsilon);
        // Both ends coincide, so the edges overlap and only the 2-point segment is returned.
        if (p1EpsEqP3 && p2EpsEqP4)
            return new Point3d[] {p1, p2};
        
        // flatten
        Point2d p12d = new Point2d(p1.x, p1.y);
        // The crossing test works in plan, with z dropped.
        Point2d p22d = new Point2d(p2.x, p2.y);
        Point2d p32d = new Point2d(p3.x, p3.y);
        Point2d p42d = new Point2d(p4.x, p4.y);
        
        // only test for crossing when the ends are apart in 2d
        double eps = 1.0e-3;
        // Ends this close in 2D skip the test and fall through to the plain quad.
        if (p12d.distance(p32d) > eps && p22d.distance(p42d) > eps) {

            // check for intersections
            double[] infoLL = isectLinesegLineseg(p12d, p22d, p32d, p42d, epsilon);
            if (infoLL != null ) {
                // It is only a bowtie if the crossing lies strictly inside at least one side. A
                // touch at an end keeps the plain quad p2, p1, p3, p4, which walks around the
                // outline.
                if (!((theUtil.gt0(infoLL[0], epsilon) && theUtil.lt(infoLL[0], 1, epsilon)) ||
                        (theUtil.gt0(infoLL[1], epsilon) && theUtil.lt(infoLL[1], 1, epsilon))))
                    return new Point3d[] {p2, p1, p3, p4};
                    
    			// bowtie, split into 2 quads
    			Point3d cross1 = Util3D.linesegPoint(p1, p2, infoLL[0]);
    			// The sides cross, so the outline is split at cross1 on p1–p2 and cross2 on p3–p4.
    			Point3d cross2 = Util3D.linesegPoint(p3, p4, infoLL[1]);
    			
    			Point3d[] quad1 = new Point3d[] {cross1, p1, p3, cross2};
    			Point3d[] quad2 = new Point3d[] {p2, cross1, cross2, p4};

    			// check normals to see if they are upward
    			// accept only upward or undefined normals
    			boolean goodQuad1 = true;
    			boolean goodQuad2 = true;
    			
    			Vector3d quad1Normal = Util3D.simplePolygonNormal(Arrays.asList(quad1), true);
    			Vector3d quad2Normal = Util3D.simplePolygonNormal(Arrays.asList(quad2), true);

    			// Quads whose normal points down or lies flat are rejected. A null normal is kept.
    			if (quad1Normal != null && !(quad1Normal.z > 0))
    				goodQuad1 = false;
    			if (quad2Normal != null && !(quad2Normal.z > 0))
    				goodQuad2 = false;

    			// return the valid quad
    			if (goodQuad1 && goodQuad2) {
    				// return quad with the longer first edge
                    double d1 = quad1[0].distanceSquared(quad1[1]);
                    // Squared lengths order the same as lengths, so no square root is needed.
                    double d2 = quad2[0].distanceSquared(quad2[1]);
                    if (d1 > d2)
                    	return quad1;
                    else
                    	return quad2;
    			}
    			else if (goodQuad1)
    				return quad1;
    			else if (goodQuad2)
    				return quad2;
    			else
    				return null;
            }
        }
        
        // Reached when ends nearly touch in 2D or the sides do not intersect.
        return new Point3d[] {p2, p1, p3, p4};
	}
	
    /**
     * Intersection of linesegs c-d and a-b.
     * Returns intersection DOUBLE[] = {u, v} where ua(1-u) + ub(u) = vc(1-v) + vd(v).
     *
     * @param a 1
     * @param b 1
     * @param c 2
     * @param d 2
     * @param epsilon tolerance
     * @return DOUBLE[] or null if the lines don't intersect within both segments
     */
    private static double[] isectLinesegLineseg(Point2d a, Point2d b, Point2d c, Point2d d, double epsilon) {
    	
    	// line segs' cases:
    	// A. unique solution
    	// B. infinite solutions
    	// C. no solution
    	//
    	// subcases of A:
        // 1. both solutions non-negative, < 1
        // 2. both solutions non-negative, >= 1
        // 3. both solutions negative
        // 4. both solutions < 1, one solution negative
        // 5. both solutions < 0, one solution >= 1
    	
        double[] res = Inter2D.isectLineLine(a, Util2D.vector(a, b), c, Util2D.vector(c, d), 1.0e-12);
        // A null line result, or parameters that clampTIfValid rejects for [0, 1] within epsilon,
        // both mean no crossing.
        if (null == res) return null;

        // in [0, 1]
        if (!Util.clampTIfValid(res, 0.0, 1.0, epsilon))
            return null;
            
        return res;
    }
    
    private static double[] getEdgeTs(LineSeg ls, double t, double width) {
        // This is half the width in parameter units. With length 10, width 4 and t = 0.5: widthT =
        // 0.2, giving [0.3, 0.7]. A zero-length ls divides by zero.
        double widthT = width * 0.5 / ls.length();
        double minT = t - widthT;
        double maxT = t + widthT;
        minT = Util.clampT(minT, 0, 1);
        maxT = Util.clampT(maxT, 0, 1);
        return new double[] {minT, maxT};
    }
    
    /**
     * Finds pt's matching parameter on ls2 by rotating pt onto ls2's direction about the point
     * where the lines meet. When clamp is set, the result is limited to [0, 1].
     */
    private static double getCorrespondingT(LineSeg ls1, LineSeg ls2, Point3d pt, boolean clamp) {
        Vector3d tan1 = ls1.getTangent(0, ICurve.Orient.POSITIVE, false);
        Vector3d tan2 = ls2.getTangent(0, ICurve.Orient.POSITIVE, false);
        Point3d p1 = ls2.p1;
        
        // check if ls1 and ls2 agree on start/end
        if (tan1.dot(tan2) < 0) {
            // The tangents now point the same way, with p1 as ls2's start in ls1's direction.
            p1 = ls2.p2;
            tan2.negate();
        }
        
        // check for parallel lines
        Vector3d t1dct2 = Util3D.cross(tan2, tan1);
        // A near-zero cross product means the lines are parallel. No rotation exists, so pt is
        // projected onto ls2's line instead.
        if (theUtil.eq0(t1dct2.dot(t1dct2), 1.0e-12)) {
            // parallel lines, find closest t on pt to ls2
            tan1.normalize();
            double t = Inter3D.nearestTOnLine(ls2.p1, ls2.getTangent(0, ICurve.Orient.POSITIVE, false), pt);
            if (clamp)
                t = Util.clampT(t, 0, 1);
            return t;
        }
        
        // find angle between lines
        double angle1 = Util3D.angle(tan1, tan2, t1dct2);
        
        // rotate tan2 about t1xt2 through anchor at start of s1
        // find intersection between new tan2 and tan1
        t1dct2.normalize();
        Plane3d plane = new Plane3d(t1dct2, ls2.p1);
        // ls1's start is projected onto the plane through ls2.p1 with normal tan2 × tan1, so the
        // two lines can be intersected as coplanar.
        Point3d anchor = plane.projectOntoPlane(ls1.p1);
        
        double[] res = new double[2];
        // NaN is returned unclamped when the lines do not meet.
        if (!Inter3D.copLineLine(anchor, tan1, p1, tan2, res, 1.0e-6))
            return Double.NaN;
        
        // rotate about the intersection point
        Point3d center = Util3D.linePoint(anchor, tan1, res[0]);
        // Translate, rotate by angle1 about the plane normal, translate back: a rotation about
        // center.
        Matrix4d m = Util.translateMat(center.x, center.y, center.z);
        m.mul(Util.rotMat(t1dct2.x, t1dct2.y, t1dct2.z, angle1));
        m.mul(Util.translateMat(-center.x, -center.y, -center.z));
        
        // transform pt, find t in ls2
        Point3d p = new Point3d(pt);
        m.transform(p);
        // t is measured along ls2 from ls2.p1, whatever the direction flip above.
        double t = Util3D.tOnLineSeg(ls2.p1, ls2.p2, p);
        if (clamp)
            t = Util.clampT(t, 0, 1);
        return t;
    }
    
    private static double getCorrespondingT(LineSeg ls1, LineSeg ls2, Point3d pt) {
        // Clamped to [0, 1] by default.
        return getCorrespondingT(ls1, ls2, pt, true);
    }
}
