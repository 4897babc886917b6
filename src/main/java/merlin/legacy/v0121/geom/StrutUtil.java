package merlin.legacy.v0121.geom;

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
import thunderheadeng.geometry.objs.ICurve.Orient;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.theUtil;

public class StrutUtil {
/**
 * Tries to figure out the boundary of a strut that connects two linesegs, centered on {@code lightT}
 * on {@code lineA} and at most {@code stdWidth} wide along either line.<br>
 * 
 * @return The boundary points, usually 4 of them in CCW order when viewed from above; just the 2 edge
 * points on {@code lineA} if both lines share their edge points. Returns {@code null} if a valid
 * boundary can't be found.
 */
public static Point3d[] calcStrutBoundary(LineSeg lineA, LineSeg lineB, double lightT, double stdWidth)
{
	// heavyT is the spot on lineB that matches lightT on lineA, clamped to [0, 1].
	double heavyT = getCorrespondingT(lineA, lineB, lineA.evaluate(lightT));

	//calc the max width we'll allow in 3D
	double maxWidth;
	{
		// Each line's width is measured after clamping to its ends, and the smaller one is used,
		// so the strut fits on both lines. With stdWidth 2 on a 10-long lineA and lightT 0.05, Ts
		// becomes [0, 0.15], so lenA is 1.5.
		double[] Ts = getEdgeTs(lineA, lightT, stdWidth);
		double lenA = Math.abs(Ts[0]-Ts[1]) * lineA.length();
		Ts = getEdgeTs(lineB, heavyT, stdWidth);
		double lenB = Math.abs(Ts[0]-Ts[1]) * lineB.length();
		maxWidth = Math.min(lenA, lenB);
	}

	//calc the boundary
	double[] Ts = getEdgeTs(lineA, lightT, maxWidth);
	Point3d A=lineA.evaluate(Ts[0]), B=lineA.evaluate(Ts[1]);
	Ts = getEdgeTs(lineB, heavyT, maxWidth);
	Point3d C=lineB.evaluate(Ts[0]), D=lineB.evaluate(Ts[1]);
	//check to see if lineB is flipped w/respect to lineA
	{
		// If the lines run in opposite directions, C and D are swapped so that C pairs with A and
		// D pairs with B.
		Vector3d tA = lineA.getTangent(0, Orient.POSITIVE, false);
		Vector3d tB = lineB.getTangent(0, Orient.POSITIVE, false);
		if(tA.dot(tB) < 0)
		{
			Point3d t=C;
			C=D;
			D=t;
		}
	}

	//compare edge points; see if both lines share them
	boolean allproj = C.epsilonEquals(A, 1e-6); //allproj == all endpoints equal, w/in tol
	allproj = allproj && D.epsilonEquals(B, 1e-6);
	if(allproj)
		return new Point3d[]{A, B};
	//else, simple test for lineseg-lineseg intersection in XY
	else
	{
		Point2d a=new Point2d(A.x, A.y), b=new Point2d(B.x, B.y);
		Point2d c=new Point2d(C.x, C.y), d=new Point2d(D.x, D.y);
		final double tol = 1e-3; //fairly coarse test, we just want to see if endpoints are nearly coincident

		//only look for a crossing when neither pair of edge points nearly coincides
		if(a.distance(c) > tol && b.distance(d) > tol)
		{
			//this call returns the parametric location of the intersections -- must be strictly inside (0, 1)
			//in either t for an actual crossing
			Ts = isectLinesegLineseg(a, b, c, d, 1e-6);
			// A crossing counts only if it falls strictly inside (0, 1) in at least one of the two
			// t values. Touching at an endpoint does not count.
			if(Ts != null &&
					(theUtil.gt0(Ts[0], 1e-6) && theUtil.lt(Ts[0], 1.0, 1e-6) ||
						theUtil.gt0(Ts[1], 1e-6) && theUtil.lt(Ts[1], 1.0, 1e-6)))
			{	//use Ts to get actual isect points
				Point3d I = Util3D.linesegPoint(A, B, Ts[0]);
				Point3d J = Util3D.linesegPoint(C, D, Ts[1]);
				// The crossing splits the bow-tie A-B-D-C into two quads: one on the A/C side and
				// one on the B/D side.
				Point3d poly1[] = {I, A, C, J}, poly2[] = {B, I, J, D}; //valid possible boundaries
				//check the orientation of both candidates
				Vector3d p1n = Util3D.simplePolygonNormal(Arrays.asList(poly1), true);
				Vector3d p2n = Util3D.simplePolygonNormal(Arrays.asList(poly2), true);
				//a candidate is good if its normal points up, or if no normal could be found
				boolean good1 = p1n == null || p1n.z > 0, good2 = p2n == null || p2n.z > 0;
				// When both quads face up, the one with the longer piece of lineA is kept: |IA| is
				// compared with |BI|.
				if(good1 && good2)
					return poly1[0].distanceSquared(poly1[1]) > poly2[0].distanceSquared(poly2[1]) ? poly1 : poly2;
				else if(good1)
					return poly1;
				else if(good2)
					return poly2;
				else
					return null; //keep trying
			}
		}
		// No crossing was found, so the 4 points go out in the order B, A, C, D.
		return new Point3d[]{B, A, C, D};
	}
}

static private double[] isectLinesegLineseg(Point2d segAstart, Point2d segAend, Point2d segBstart, Point2d segBend,
		double epsilon)
{
	// This returns null when the lines don't meet, or when a t lies outside [0, 1] by more than
	// epsilon.
	double[] ret = Inter2D.isectLineLine(segAstart, Util2D.vector(segAstart, segAend), 
			segBstart, Util2D.vector(segBstart, segBend), 1e-12);
	if(ret == null)
		return null;
	else if(!Util.clampTIfValid(ret, 0, 1, epsilon))
		return null;
	else
		return ret;
}

static private double[] getEdgeTs(LineSeg line, double centerT, double width)
{
	// For example, width 2 on a 10-long line gives s = 0.1, so the edges are centerT ± 0.1 before
	// clamping.
	double s = 0.5 * width / line.length(); //half the width, in t units
	double[] ret = new double[2];
	ret[0] = centerT - s;
	ret[1] = centerT + s;
	ret[0] = Util.clampT(ret[0], 0, 1);
	ret[1] = Util.clampT(ret[1], 0, 1);
	return ret;
}

static private double getCorrespondingT(LineSeg lightLine, LineSeg heavyLine, Point3d lightPt)
{
	return getCorrespondingT(lightLine, heavyLine, lightPt, true);
}

/**
 * Finds the position on {@code heavyLine} that corresponds to {@code lightPt} on {@code lightLine}, by
 * rotating {@code lightPt} about the point where the two lines cross.<br>
 * 
 * @param lightLine Line to project onto {@code heavyLine}
 * @param heavyLine Line to project {@code lightLine} onto
 * @param lightPt The point to find the corresponding t-value to
 * @param clamp Whether to clamp the final {@code T} value to the [0, 1] interval
 * @return The {@code T} value on {@code heavyLine} that corresponds to {@code lightPt} on {@code lightLine}.
 * Will return {@code NaN} if the crossing of the two lines can't be found
 */
static private double getCorrespondingT(LineSeg lightLine, LineSeg heavyLine, Point3d lightPt,
		boolean clamp)
{
	Vector3d t1 = lightLine.getTangent(0, Orient.POSITIVE, false);
	Vector3d t2 = heavyLine.getTangent(0, Orient.POSITIVE, false);
	Point3d h1 = heavyLine.p1;
	//if necessary, flip heavyLine's direction so both tangents point the same way
	if(t1.dot(t2) < 0)
	{
		// Starting from p2 with a negated tangent makes both lines use the same direction in
		// copLineLine.
		h1 = heavyLine.p2;
		t2.negate();
	}
	//look for the plane the lines are in -- normal is X-prod of tangents
	Vector3d normal = Util3D.cross(t2, t1);
	// A squared cross-product length near zero means the tangents are parallel, so there is no
	// plane and no rotation.
	if(theUtil.eq0(normal.dot(normal), 1e-12))
	{
		//parallel, so just find the nearest t on heavyLine
		t1.normalize();
		// The unflipped tangent from p1 is used, so t is in heavyLine's own p1-to-p2
		// parameterization.
		double t = Inter3D.nearestTOnLine(heavyLine.p1, 
				heavyLine.getTangent(0, Orient.POSITIVE, false), lightPt);
		if(clamp)
			t = Util.clampT(t, 0, 1);
		return t;
	}

	//find rotation angle
	double angle = Util3D.angle(t1, t2, normal); // rot angle
	normal.normalize();

	//project the start of lightLine onto the heavy line's plane & find where the lines cross
	Point3d l1 = new Plane3d(normal, heavyLine.p1).projectOntoPlane(lightLine.p1);
	double params[] = new double[2];
	if(!Inter3D.copLineLine(l1, t1, h1, t2, params, 1e-6))
		return Double.NaN;

	//rotate lightPt about the crossing point
	Point3d pivot = Util3D.linePoint(l1, t1, params[0]);
	// The product is T·R·T⁻¹, so p is moved to the origin, rotated, then moved back. Changing the
	// order would rotate about the origin instead.
	Matrix4d rt = Util.translateMat(pivot.x, pivot.y, pivot.z);
	rt.mul(Util.rotMat(normal.x, normal.y, normal.z, angle));
	rt.mul(Util.translateMat(-pivot.x, -pivot.y, -pivot.z));
	Point3d p = new Point3d(lightPt);
	rt.transform(p);

	// t runs from heavyLine.p1, whether or not the direction was flipped above.
	double t = Util3D.tOnLineSeg(heavyLine.p1, heavyLine.p2, p);
	if(clamp)
		t = Util.clampT(t, 0, 1);
	return t;
}
}
