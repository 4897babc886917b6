/*
 * Polyline through at least two seek points, parameterised by t from 0 to 1 in proportion to
 * distance travelled. The total length and the t of each point are computed lazily from the seek
 * points' current positions and then cached, so later moves of those points do not change them.
 * triPointAt and nearPt convert between t and positions, and findMaxTrue bisects t for a test.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class Path implements IPath, Serializable 
{
	static final long serialVersionUID = 1L;
	private ArrayList<IPathSeek> d_path;
	private double[] d_tForPt;
	private Double memoLength = null;
	private final transient AStar.DebugInfo d_debugInfo;
	
	public Path(List<? extends IPathSeek> path, AStar.DebugInfo debugInfo) {
		assert(path.size() >= 2); 
		this.d_path = new ArrayList<>(path);
		d_debugInfo = debugInfo;
	}
	
	@Override public AStar.DebugInfo getDebugInfo() {
		return d_debugInfo;
	}
	
	public IPathSeek getGoal() {
		return d_path.get(d_path.size()-1);
	}
	
	private double[] getTForPt()
	{
		if (d_tForPt == null) {
			d_tForPt = new double[d_path.size()];
			// Segments of 3 and 1 give len 4 and values 0, 0.75 and 1.0.
			double len = length(true); // zero is possible
			if (len == 0)
				Arrays.fill(d_tForPt, 0);
			else {
				double lenThus = 0;
				for (int i = 0; i < d_path.size(); ++i)
				{
					if (i==0)
						d_tForPt[i] = 0;
					else {
						double dist = length(i-1);
						d_tForPt[i] = (lenThus + dist) / len;
						lenThus += dist;
					}
				}
			}
		}
		return d_tForPt;
	}
	
	@Override public Pair<ANode,DoorDir> getTargetDoor() {
		IPathSeek goal = getGoal();
		if (goal == null)
			return null;
		return goal.getTargetDoor(); // could conceivably be null
	}
	
	@Override public IPathSeek pointAt(int i) {
		return d_path.get(i);
	}
	
	@Override public int getNumPoints(boolean allowTail) {
		return d_path.size();
	}

	public ArrayList<IPathSeek> getPoints() {
		return d_path;
	}
	
	/**
	 * allowTail is ignored because this path has no tail.
	 */
	@Override public double length(boolean allowTail) {
		if (memoLength == null) {
			double dist = 0;
			for (int i = 0; i < d_path.size()-1; ++i) {
				dist += length(i);
			}
			memoLength = dist;
		}
		return memoLength;
	}
	
	/**
	 * Distance to back which can not be as easily estimated.
	 */
	@Override public double fuzzyLength() { return 0.0; }
	
	public final double length(int i) {
		return d_path.get(i).getSeekPt().p.distance(d_path.get(i+1).getSeekPt().p);
	}
	
	public Vector3d dirAt(double t) {
		Point3d pt1 = pointAt(t);
		// Direction by finite difference over 0.01 of t, that is, one percent of the length.
		Point3d pt2 = pointAt(t + 0.01);
		Vector3d newFacing = new Vector3d(pt2);
		newFacing.sub(pt1);
		newFacing.normalize();
		return newFacing;
	}
	
	public TriPoint triPointAt(double t)
	{ 
		double[] tForPt = getTForPt();
		// An exact match returns that point; otherwise -i-2 is the index of the last entry below
		// t, or 0 for a t below every entry.
		int i = Arrays.binarySearch(tForPt, t);
		if (i >= 0) {
			return d_path.get(i).getSeekPt();
		} else {
			i = Math.max(-i - 2, 0);
			// A t past the last entry, such as 1.2, returns the final point.
			if (i == tForPt.length - 1) {
				return d_path.get(tForPt.length - 1).getSeekPt();
			} else {
				TriPoint tp1 = d_path.get(i).getSeekPt();
				TriPoint tp2 = d_path.get(i+1).getSeekPt();
				double t1 = tForPt[i];
				double t2 = tForPt[i+1];
				// Equal values come from zero-length segments; skipping them avoids dividing by
				// zero.
				if (t2 == t1)
					return tp1;
				// On 0, 0.75 and 1.0, t=0.5 lands in segment 0 at fraction 0.5/0.75, about 0.67;
				// the result keeps the first point's triangle.
				Point3d pt = Util3D.linesegPoint(tp1.p, tp2.p, (t - t1) / (t2 - t1));
				return new TriPoint(tp1.tri, pt);
			}
		}
	}

	public Point3d pointAt(double t) { return triPointAt(t).p; }
	
	public double project(double t, double dist) {
		// With length 20, a dist of 5 advances t by 0.25.
		return t + dist / length(true);
	}
	
	public double nearPt(Point3d pt, Point3d dest) 
	{
		assert (!Double.isNaN(pt.x));
		
		// A zero-length path puts every point at its end, so t is 1 and dest is set to the query
		// point.
		if (length(true) == 0)
		{
			if (dest!=null) dest.set(pt);
			return 1.0;
		}
		else
		{
			Point3d npt = null;
			double closestDistSq2 = Double.MAX_VALUE;
			int closestI = -1;
			for (int i = 0; i < d_path.size()-1; ++i)
			{
				Point3d npt2 = Inter.nearPointOnLineSeg(pt, d_path.get(i).getSeekPt().p, d_path.get(i+1).getSeekPt().p);
				double ndistSq2 = pt.distanceSquared(npt2);
				// The strict comparison keeps the earlier segment on ties.
				if (ndistSq2 < closestDistSq2) {
					closestI = i;
					npt = npt2;
					closestDistSq2 = ndistSq2;
				}
			}
			double nt = Double.NaN;
			if (npt != null)
			{
				double closestDist = 0;
				for (int i = 0; i < closestI; ++i) {
					closestDist += length(i);
				}
				// With segments 3 and 1, a nearest point 0.5 into the second gives (3+0.5)/4 =
				// 0.875.
				closestDist += d_path.get(closestI).getSeekPt().p.distance(npt);
				nt = closestDist / length(true);
				
				if (dest!=null) dest.set(npt);
			}
			return nt;
		}
	}
	
	@Override public String toString() {
		// length(false) equals length(true) here, and pointAt(1.0) is the end point.
		return String.format("Path[length=%.2f, points=%d, end=%s]", length(false), getNumPoints(false), pointAt(1.0));
	}
	
	/**
	 * Bisects [tzero, tone] for the boundary where the test stops holding.
	 * @param pathTest test whose param t ranges from zero to one
	 * @param tolerance interval width at which the search stops
	 * @return last t value for which the test held
	 */
	public double findMaxTrue(
		Path$Test pathTest,
		double tzero, 
		double tone, 
		double tolerance)
	{
		double ti = tzero;
		double tj = tone;
		
		// Assume test(0) = true
		while (tj - ti > tolerance) // pick interval centre till find boundary
		{
			// From 0 to 1 with tolerance 0.1, the width halves to 0.0625 after 4 tests; if every
			// test fails, tzero comes back.
			double tmid = 0.5 * (ti + tj);
			if (pathTest.test(this, tmid))
				ti = tmid;
			else
				tj = tmid;
		}
		return ti; // last true value
	}
}
