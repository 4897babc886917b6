package merlin.legacy.v0009;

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
	 * Builds the footprint of a strut spanning seg0 and seg1, centred at tloc on seg0 and up to
	 * 'length' wide. It returns two points when both truncated edges coincide, four points
	 * otherwise, or null when neither half of a crossing quad faces +z.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg seg0, LineSeg seg1, double tloc, double length) {
		// First, truncate at one of the segments
		// Compute an interval along each segment, centered on intersection with center of strut, and spanning 'length'
		double t2= getCorrespondingT(seg0, seg1, seg0.evaluate(tloc));
		double[] ints0= getEdgeTs(seg0, tloc, length);
		double l0= Math.abs(ints0[0] - ints0[1]) * seg0.length();
		double[] ints1= getEdgeTs(seg1, t2, length);
		double l1= Math.abs(ints1[0] - ints1[1]) * seg1.length();
		// Determine the maximum length that is spanned by both segments
		length=Math.min(l0, l1); //this is now the longest length spanned by both
		// Compute the endpoints of the truncated segments
		ints0= getEdgeTs(seg0, tloc, length);
		Point3d s0=seg0.evaluate(ints0[0]);
		Point3d e0=seg0.evaluate(ints0[1]);
		ints1= getEdgeTs(seg1, t2, length);
		Point3d s1=seg1.evaluate(ints1[0]);
		Point3d e1=seg1.evaluate(ints1[1]);
		// Reverse intervals for s and e for the second segment if the direction has switched
		if(seg0.getTangent(0, ICurve.Orient.POSITIVE, false).dot(seg1.getTangent(0, ICurve.Orient.POSITIVE, false))<0) {
			Point3d tmp=s1;
			s1=e1;
			e1=tmp;
		}
		// Test proximity of points (explicit truncation)
		double epsilon=1.0e-6;
		boolean btp= s1.epsilonEquals(s0, epsilon);
		boolean etp= e1.epsilonEquals(e0, epsilon);
		// Coinciding ends mean zero width, so only the edge is returned.
		if(btp && etp) {
			return new Point3d[] { s0, e0 };
		}
		// Test intersection of line segments
		Point2d s0_flat= new Point2d(s0.x, s0.y);
		Point2d e0_flat= new Point2d(e0.x, e0.y);
		Point2d s1_flat= new Point2d(s1.x, s1.y);
		Point2d e1_flat= new Point2d(e1.x, e1.y);
		// The crossing test works in plan view (z dropped). It is skipped when either end pair
		// already touches within 1e-3.
		if(s0_flat.distance(s1_flat)>1.0e-3 && e0_flat.distance(e1_flat)>1.0e-3){
			double[] result= isectLinesegLineseg(s0_flat, e0_flat, s1_flat, e1_flat, 1.0e-6);
			if(result!=null) {
				// A crossing strictly inside either segment makes s0,e0,e1,s1 a bow-tie, so it is
				// split at f0/f1 into two quads.
				if((theUtil.gt0(result[0], 1.0e-6) && theUtil.lt(result[0], 1, 1.0e-6)) || (theUtil.gt0(result[1], 1.0e-6) && theUtil.lt(result[1], 1, 1.0e-6))) {
					Point3d f0= Util3D.linesegPoint(s0, e0, result[0]);
					Point3d f1= Util3D.linesegPoint(s1, e1, result[1]);
					// Construct two polygons
					Point3d[] p0= new Point3d[] { f0, s0, s1, f1 };
					Point3d[] p1= new Point3d[] { e0, f0, f1, e1 };
	
					// Compute the normal of each polygon
					Vector3d n0= Util3D.simplePolygonNormal(Arrays.asList(p0), true);
					Vector3d n1= Util3D.simplePolygonNormal(Arrays.asList(p1), true);
					boolean b0= true;
					// A null (degenerate) normal counts as facing up.
					if(n0!=null && !(n0.z > 0)) {
						b0= false;
					}
					boolean b1= true;
					if(n1!=null && !(n1.z > 0)) {
						b1= false;
					}
					// Return the polygon with the longer first edge
					if(b0 && b1) {
						// The first edges compared are f0-s0 and e0-f0.
						return p0[0].distanceSquared(p0[1])>p1[0].distanceSquared(p1[1])? p0 : p1;
					} else if(b0) {
						return p0;
					} else if(b1) {
						return p1;
					} else {
						return null;
					}
				}
			}
		}
		return new Point3d[] { e0, s0, s1, e1 };
	}
	/** Intersects the 2D segments s0-e0 and s1-e1.
	 * @return  the parameters on both segments, or null if they do not intersect within [0,1]
	 */
	private static double[] isectLinesegLineseg( Point2d s0, Point2d e0, Point2d s1, Point2d e1, double epsilon) {
		double[] ret;
		ret=Inter2D.isectLineLine( s0, Util2D.vector(s0,e0), s1, Util2D.vector(s1,e1), 1.0e-12);
		if(ret==null) {
			return null;
		}
		if(!Util.clampTIfValid(ret, 0.0, 1.0, epsilon)) {
			return null;
		}
		return ret;
	}
	private static double[] getEdgeTs(LineSeg L, double mid, double length) {
		// s is half the requested length as a fraction of the segment. A length of 2 on a 10-long
		// segment at mid 0.5 gives [0.4,0.6]. A zero-length segment divides by zero.
		double s= (0.5*length)/L.length();
		double[] ret= new double[] { mid - s, mid + s };
		ret[0]= Util.clampT(ret[0], 0.0, 1.0);
		ret[1]= Util.clampT(ret[1], 0.0, 1.0);
		return ret;
	}
	/** Maps the point `pC' on `seg0' to the corresponding t on `seg1'. If `clamp' is true, then the returned t is clamped to range [0,1], else a t outside range [0,1] may be returned.
	 * @return  the corresponding t on seg1, or NaN if there is no crossing
	 */
	private static double getCorrespondingT(LineSeg seg0, LineSeg seg1, Point3d pC, boolean clamp) {
		Vector3d tangent0= seg0.getTangent(0, ICurve.Orient.POSITIVE, false);
		Vector3d tangent1= seg1.getTangent(0, ICurve.Orient.POSITIVE, false);

		//deal with possible matched direction issue
		Point3d tempp1= seg1.p1;
		// tangent1 is flipped to point the same way as tangent0, measured from p2, so the
		// intersection uses matching directions.
		if(tangent0.dot(tangent1)<0){
			tangent1.negate();
			tempp1= seg1.p2;
		}

		Vector3d rotationaxis= Util3D.cross(tangent1, tangent0);
		// A near-zero squared cross product means the tangents are parallel.
		boolean areparallel= theUtil.eq0(rotationaxis.dot(rotationaxis), 1.0e-12) ? true : false;
		double t1;
		if(areparallel) {
			//If the two lines are parallel, then just return the simple solution
			tangent0.normalize();
			// This uses seg1's unflipped tangent from p1, so t is measured from seg1.p1.
			t1= Inter3D.nearestTOnLine(seg1.p1, seg1.getTangent(0, ICurve.Orient.POSITIVE, false), pC);
		} else {
			//Angle between the tangents about the rotation axis
			double rotationangle= Util3D.angle(tangent0, tangent1, rotationaxis);
			rotationaxis.normalize();
			//Project seg0's start onto the plane through seg1's start
			Plane3d mapping_plane= new Plane3d(rotationaxis, seg1.p1);
			Point3d imaginaryplanepoint= mapping_plane.projectOntoPlane(seg0.p1);
			//Implicitly rotate this segment about the point
			//FINALLY DO INTERSECTION (must lie within bounds)
			double[] tick= new double[2];
			if(!Inter3D.copLineLine(imaginaryplanepoint, tangent0, tempp1, tangent1, tick, 1.0e-6)) {
				return Double.NaN;
			}
			Point3d top= Util3D.linePoint(imaginaryplanepoint, tangent0, tick[0]);
			// The transform is T(top)·R·T(-top): it rotates about the intersection point, carrying
			// seg0's line onto seg1's line.
			Matrix4d mat= Util.translateMat(top.x, top.y, top.z);
			Matrix4d rot= Util.rotMat(rotationaxis.x, rotationaxis.y, rotationaxis.z, rotationangle);
			mat.mul(rot);
			Matrix4d rni= Util.translateMat(-top.x, -top.y, -top.z);
			mat.mul(rni);	
			//TRANSFORM PC (input)
			pC= new Point3d(pC);
			mat.transform(pC);
			// t is measured from seg1.p1 even when tempp1 was p2.
			t1= Util3D.tOnLineSeg(seg1.p1, seg1.p2, pC);
		}

		if(clamp) {
			t1= Util.clampT(t1, 0.0, 1.0);
		}
		return t1;
	}
	/** Maps the point `pC' on `seg0' to the corresponding t on `seg1', clamped to range [0,1].
	 * @return  the corresponding t on seg1, or NaN if there is no crossing
	 */
	private static double getCorrespondingT(LineSeg seg0, LineSeg seg1, Point3d pC) {
		return getCorrespondingT(seg0, seg1, pC, true);
	}
}
