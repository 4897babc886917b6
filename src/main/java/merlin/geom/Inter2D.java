package merlin.geom;

import common.geom.Trig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.theUtil;

/**
 * 2D intersection helpers.
 */
public class Inter2D 
{
	/**Trims a line so that the remaining portions are internal to the
	 * specified polygon.
	 * 
	 * <p>NOTES:</p>
	 * <ul>
	 * <li>The function calculates the parametric intersections between the line and the
	 * polygon edges. Next, we convert each intersection into a line parameter and sort
	 * these in ascending order.</li>
	 * </ul>
	 * 
	 * @param edges Edges that define the polygon within which we're limiting the line.
	 * @param organ Line's origin.
	 * @param dir Line's direction.
	 * @param epsilon Max deviation within which we'll consider length to be 0.
	 * @return Returns those portions of the line that lie within the polygon or an empty
	 * 	list if fewer than two intersections are counted. If an odd number of intersections
	 * 	occurs, a single interval from the first to the last intersection is returned.
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> edges
			, Point2d organ, Vector2d dir, final double epsilon)
	{
		// Intersection parameters along the line.
		List<Double> lst = new ArrayList<>();
		for(IParametric2D edge : edges)	{
			// res[0] is the parameter along the edge (0 at start, 1 at end). res[1] is the
			// parameter along the line.
			List<double[]> lsEdgeRes = (List<double[]>) (List) edge.getLineIsects(organ, dir, epsilon);
			for(double[] res : lsEdgeRes)	{
				boolean isTan = false;
				// A hit at an edge endpoint can also be found by the adjacent edge. The cross-sign
				// tests decide which endpoint hits are counted, so a shared vertex is not simply
				// added twice.
				if(theUtil.eq0(res[0], epsilon))	{
					//Intersection at the start of the edge: count it only if the
					//cross product of the line and edge directions is positive.
					double c = Util2D.cross(dir, edge.getTangent(res[0]));
					if(theUtil.gt0(c, epsilon)) {lst.add(res[1]);}
					// Marks endpoint hits so they are not added again unconditionally below.
					isTan = true;
				}
				else if(theUtil.eq(res[0], 1, epsilon))	{
					//Intersection at the end of the edge: count it only if the cross
					//product with the reversed edge direction is positive.
					Vector2d tan = edge.getTangent(res[0]);
					tan.negate();
					double c = Util2D.cross(dir, tan);
					if(theUtil.gt0(c, epsilon)) {lst.add(res[1]);}
					isTan = true;
				}
				if(!isTan)
					lst.add(res[1]);
			}
		}

		if(lst.isEmpty())
			return Collections.emptyList();
		else if(lst.size() == 1) {//A single intersection cannot bound an interval.
			System.err.println("Encountered 1 intersection during line to poly trim.");
			return Collections.emptyList();			
		}
		else	{
			// Values within epsilon compare as equal, but both are kept. Sorting does not remove
			// duplicates.
			Collections.sort(lst, (a, b) -> theUtil.compare(a, b, epsilon));
			if(lst.size() % 2 != 0)	{
				//Make line encompass this all from first intersection to last.
				System.err.println("Encounterd odd number of intersections during line to poly trim");
				// For example, hits 0.2, 0.5, 0.9 give the single interval [0.2, 0.9].
				return Arrays.asList(new double[] {lst.get(0), lst.get(lst.size()-1)});				
			}
			ArrayList<double[]> ret = new ArrayList<>();
			double[] ts = theUtil.toDoubleArray(lst);
			// Sorted hits are paired in order, for example 0.1, 0.3, 0.6, 0.8 gives [0.1, 0.3] and
			// [0.6, 0.8].
			for(int im = 0; im < ts.length - 1; im+=2)	
				ret.add(new double[]{ts[im], ts[im + 1]});

			ret.trimToSize();
			return ret;
		}
	}
	
	/**Calculates the angle side1-side0-side2. That is, with side0
	 * as the vertex to which the other two sides are attached.
	 * @return Returns a nonnegative angle defined by the three input
	 * points side1-side0-side2.
	 */
	public static double getAngle(Point3d side0, Point3d side1, Point3d side2)	{
		// z is dropped, so the angle is measured in the xy projection.
		Vector3d v1 = new Vector3d(side1.x-side0.x, side1.y-side0.y, 0.0);
		Vector3d v2 = new Vector3d(side2.x-side0.x, side2.y-side0.y, 0.0);
		double ang = Trig.angle(v1, v2);
		// Negative angles are wrapped into the positive range, for example -π/2 becomes 3π/2.
		return ang >= 0.0 ? ang : 2.0 * Math.PI + ang;
	}
}
