/*
 * Pulls a path through a chain of crossed mesh edges into a short polyline of TriPoints, bending
 * only where a straight line would leave the walkable part of an edge, as shortened by the capsule
 * radius. stringPullImpl repeatedly projects toward the goal and asks stringPullNext for the next
 * bend point. classifySPEdge decides, per edge, whether the line passes or must bend. The sliding
 * variant first runs a backward pass from the end to pick a start point, then a forward pass from
 * there. The split-edge array comes from Mesh.getShortenedEdges and is indexed by edge id.
 */
package inferno.sim.path;

import inferno.data2.ASplitComponent;
import inferno.data2.Mesh;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Util class for StringPulling a path.
 * StringPull essentially funnels a path from start to end.
 */
public class StringPull {
	/**
	 * Tests each endpoint against the other segment and keeps the nearest pair as [point on p1-p2,
	 * point on p3-p4]; e.g. segments (0,0)-(2,0) and (1,1)-(1,3) give [(1,0),(1,1)] at squared
	 * distance 1.
	 */
	private static Point3d[] getClosestPointsLineSegLineSeg(Point3d i_p1, Point3d i_p2, Point3d i_p3, Point3d i_p4) {
		double d_closestDist = Double.POSITIVE_INFINITY;
		Point3d d_closest1 = null, d_closest2 = null;
		for(int i = 0;i < 4;i++) {
			Point3d l_p, l_s, l_e;
			switch(i) {
				case 0: l_p = i_p1; l_s = i_p3; l_e = i_p4; break;
				case 1: l_p = i_p2; l_s = i_p3; l_e = i_p4; break;
				case 2: l_p = i_p3; l_s = i_p1; l_e = i_p2; break;
				default: l_p = i_p4; l_s = i_p1; l_e = i_p2;
			}
			Point3d l_res = Inter3D.nearestPointOnLineSeg(l_s, l_e, l_p);
			double l_d = l_p.distanceSquared(l_res);
			if(l_d < d_closestDist) {
				d_closestDist = l_d;
				switch(i) {
					case 0: d_closest1 = i_p1; d_closest2 = l_res; break;
					case 1: d_closest1 = i_p2; d_closest2 = l_res; break;
					// In the last two cases the roles swap, so the projected point goes into slot
					// 0 to keep slot 0 on segment p1-p2.
					case 2: d_closest2 = i_p3; d_closest1 = l_res; break;
					default: d_closest2 = i_p4; d_closest1 = l_res; break;
				}
			}
		}
		
		// Null only if no squared distance fell below infinity, such as when all of them are NaN.
		return d_closest1 == null ? null : new Point3d[]{ d_closest1, d_closest2 };
	}
	
	/**
	 * Lets both ends slide: a backward pass from the end point toward the first edge picks a
	 * start, and a forward pass from that start to the goal gives the result; any failed step
	 * returns null.
	 */
	public static List<TriPoint> stringPullSlidingEndPoints(Mesh i_mesh, List<TriEdge> i_path, PathGen.IPathGoal i_goal, PathGen.GoalDest i_goalDest, double i_capsuleRadius, double i_capsuleHeight) {
		assert i_path.size() >= 1;
		
		if(i_path.isEmpty())
			return null;
		
		assert i_goalDest != null;
		
		// Grab the list of edges
		SplitEdge[] l_edges = i_mesh.getShortenedEdges(i_capsuleRadius);
		TriEdge l_part1Start = i_path.get(0);
		TriEdge l_part1End = i_path.get(i_path.size() - 1);
		
		// Do a backward pass
		TriPoint l_endPt;
		// The reversed view lets the backward pass reuse stringPullImpl, which treats index 0 as
		// the start.
		List<TriEdge> l_sublst = new StringPull$ReverseList<>(i_path);
		Tri l_bestConn = l_part1End.getValidTri();
		if(i_goalDest.point != null) {
			l_endPt = i_goalDest.point;
			assert l_endPt != null;
			
			// The end point must sit on the last edge's valid tri so the backward pass starts in
			// that triangle; its position is kept.
			if(l_endPt.tri != l_bestConn)
				l_endPt = new TriPoint(l_bestConn, l_endPt.p);
		} else {
			assert i_goalDest.edge == l_part1End.edge;
			// With an edge goal, the end is placed where the last edge comes nearest the first
			// edge; slot 1 is the point on the last edge.
			Point3d l_backClosest[] = getClosestPointsLineSegLineSeg(
				l_part1Start.edge.base.n1.p, l_part1Start.edge.base.n2.p,
				l_part1End.edge.base.n1.p, l_part1End.edge.base.n2.p
			);
			// Snaps that point onto the walkable part of the last edge; a null result is treated
			// as failure.
			l_endPt = getWalkablePointOnEdge(l_edges, l_part1End.edge, new TriPoint(l_bestConn, l_backClosest[1], l_part1End.edge));
			if(l_endPt == null) {
				System.err.println("endPoint is null");
				return null;
			} else if(i_path.size() < 2)
				return Arrays.asList(new TriPoint[]{l_endPt});
			// Index 0 of the reversed view is the goal edge, which the end point already lies on,
			// so it is dropped from the backward pass.
			if(i_goalDest.edge == l_part1End.edge) 
				l_sublst = l_sublst.subList(1, i_path.size());
		}
		
		// The backward pass uses the first edge as its goal, and its last point becomes the start
		// of the forward pass.
		List<TriPoint> l_backwardPass = stringPullImpl(l_edges, l_sublst, i_goalDest, l_endPt, new PathGen.EdgeGoal(l_part1Start.edge));
		if(l_backwardPass == null || l_backwardPass.isEmpty())
			return null;
		
		TriPoint l_newStartPt = l_backwardPass.get(l_backwardPass.size() - 1);
		// The first edge is skipped because the new start was aimed at it; the forward pass uses
		// the caller's real goal.
		List<TriPoint> l_forwardPass = stringPullImpl(l_edges, i_path.subList(1, i_path.size()), i_goalDest, l_newStartPt, i_goal);
		if(l_forwardPass == null || l_forwardPass.isEmpty())
			return null;
		return l_forwardPass;
	}
	
	/**
	 * With no edges to cross, the result is the start plus the goal projection, or the start alone
	 * when the two agree within 1e-6 on every axis.
	 */
	public static List<TriPoint> stringPullFixedStartPoint(Mesh i_mesh, List<TriEdge> i_path, PathGen.GoalDest i_goalDest, TriPoint i_startPt, PathGen.IPathGoal i_goal, double i_capsuleRadius) {
		SplitEdge[] l_edges = i_mesh.getShortenedEdges(i_capsuleRadius);
		
		if(i_path.isEmpty()) {
			TriPoint l_proj = i_goal.project(i_goalDest, l_edges, i_startPt.p);
			if(l_proj == null) return null;
			assert l_proj.tri == i_startPt.tri || l_proj.tri.isPhysicallyAdjacent(i_startPt.tri);
			if(!i_startPt.p.epsilonEquals(l_proj.p, 1e-6))
				return Arrays.asList(new TriPoint[]{ i_startPt, l_proj });
			return Arrays.asList(new TriPoint[]{ i_startPt });
		} else
			return stringPullImpl(l_edges, i_path, i_goalDest, i_startPt, i_goal);
	}
	
	/**
	 * Each round projects the goal from the latest point, lets stringPullNext find how far a
	 * straight line gets, appends the points it found, and resumes past the last bend; a failed
	 * projection or classification returns null.
	 */
	private static ArrayList<TriPoint> stringPullImpl(SplitEdge[] i_edges, List<TriEdge> i_path, PathGen.GoalDest i_goalDest, TriPoint i_startPt, PathGen.IPathGoal i_goal) {
		// l_state is the last path index to pull through; it drops by one when the goal edge is
		// the path's last edge, since that edge is then not crossed.
		int l_state = i_path.size() - 1;
		Optional<Tri> l_defAdjTri = Optional.<Tri>empty();
		if(!i_path.isEmpty() && i_goalDest.edge != null && i_goalDest.edge == i_path.get(i_path.size() - 1).edge) {
			--l_state;
			// For a goal edge that is not an exit, projections are moved onto the path's last tri
			// so the final point belongs to it.
			if(!i_goalDest.edge.isExit())
				l_defAdjTri = Optional.<Tri>of(i_path.get(i_path.size() - 1).tri);
		}
		
		ArrayList<TriPoint> l_ret = new ArrayList<>();
		l_ret.add(i_startPt);
		List<TriPoint> l_funclocal = new ArrayList<>();
		
		TriPoint prev = i_startPt;
		// A round that starts at l_state + 1 crosses no edges and only appends the projection.
		for(int i = 0;i <= l_state + 1;i++) {
			// Project
			TriPoint l_proj = i_goal.project(i_goalDest, i_edges, prev.p);
			if(l_proj == null) return null;
			if(l_defAdjTri.isPresent())
				l_proj = l_proj.setToAdjacentTri(l_defAdjTri.get());

			// Returns the last bend index, or l_state + 1 if the line reached the goal unbent; the
			// loop's i++ then resumes just past it, e.g. l_state 4 with a bend at 2 makes the next
			// round cover edges 3 to 4.
			i = stringPullNext(i_path, i, l_state, prev, l_proj, i_edges, l_funclocal);
			if(i == -1)
				return null;
			
			// The sink holds points goal-first, so walking it backward appends them in travel
			// order.
			for(int j = l_funclocal.size() - 1;j >= 0;j--) {
				TriPoint an = l_funclocal.get(j);
				// Skips a point on the same edge and tri as the previous one, but when the goal is
				// a point, the goal at j = 0 in the final round is always kept.
				if(prev.getEdge() != an.getEdge() || prev.tri != an.tri || (j == 0 && i == l_state + 1 && i_goalDest.point != null)) {
					l_ret.add(an);
					prev = an;
				}
			}
		}
		return l_ret;
	}
	
	/**
	 * Chebyshev distance in x and y only; z is ignored, so points stacked vertically count as
	 * equal.
	 */
	private static boolean eq2d(Point3d l_p1, Point3d l_p2, double l_eps) {
		return Math.max(Math.abs(l_p1.x - l_p2.x), Math.abs(l_p1.y - l_p2.y)) <= l_eps;
	}
	
	/**
	 * Casts a line from i_start to the current anchor and walks edges from i_front down to i_back;
	 * where classifySPEdge reports a bend, that point becomes the new anchor and the sink restarts
	 * from it. Returns the last bend index, i_front + 1 with no bend, or -1 on failure.
	 */
	private static int stringPullNext(List<TriEdge> i_path, int i_back, int i_front, TriPoint i_start, TriPoint i_end, SplitEdge[] i_edges, List<TriPoint> i_pointSink) {
		// The resolver reads the sink's last point, so the sink must be non-empty before each
		// classification.
		StringPullEndResolver l_endResolver = new StringPullEndResolver(i_pointSink);
		final double[] l_distBuffer = new double[2];
		TriPoint prev = i_end;
		i_pointSink.clear();
		i_pointSink.add(prev);
		int l_startAnchor = i_front + 1;
		for(int i = i_front;i >= i_back;i--) {
			TriEdge edge = i_path.get(i);
			WingedEdge l_wedge = edge.edge;
			
			Pair<Boolean,Point3d> l_res = classifySPEdge(i_start.p, prev.p, l_wedge, i_edges, l_endResolver, l_distBuffer);
			if(l_res == null) return -1;
			TriPoint ap = new TriPoint(edge.getValidTri(), l_res.v2, l_wedge);
			if(l_res.v1) {
				l_startAnchor = i;
				i_pointSink.clear();
				prev = ap;
			}
			i_pointSink.add(ap);
			// Stops once a computed point coincides with the start on the start's own edge, since
			// the walk has reached the start.
			if(i_start.getEdge() == edge.edge && i_start.p.equals(ap.p))
				break;
		}
		
		return l_startAnchor;
	}
	
	/**
	 * Uses the plan (x, y) view unless either segment collapses to a point there, such as a
	 * vertical ray; then the full 3D test runs. Results are written into l_distBuffer, whose index
	 * 1 callers read.
	 */
	private static Inter3D.LinesegClassify getNearestT(Point3d l_start, Point3d l_end, WingedEdge l_edge, double[] l_distBuffer) {
		final double l_eps = 1e-9;
		final boolean near2D = true;
		final Point3d l_edge1 = l_edge.base.n1.p, l_edge2 = l_edge.base.n2.p;
		final boolean l_isRayDegen = eq2d(l_start, l_end, l_eps), l_isEdgeDegen = eq2d(l_edge1, l_edge2, l_eps);
		if(near2D && !l_isRayDegen && !l_isEdgeDegen)
			return Inter3D.getNearestTLinesegLineSeg(l_start.x, l_start.y, 0, l_end.x, l_end.y, 0, l_edge1.x, l_edge1.y, 0, l_edge2.x, l_edge2.y, 0, l_eps, l_distBuffer);
		else
			return Inter3D.getNearestTLinesegLineSeg(l_start, l_end, l_edge1, l_edge2, l_eps, l_distBuffer);
	}
	
	/**
	 * Public form that uses the split edge's default resolver instead of the string-pull end
	 * resolver.
	 */
	public static Pair<Boolean,Point3d> classifySPEdge(Point3d l_start, Point3d l_end, WingedEdge l_edge, SplitEdge[] i_edges, double[] l_distBuffer) {
		return classifySPEdge(l_start, l_end, l_edge, i_edges, SplitEdge.defLocResolver(), l_distBuffer);
	}
	
	private static Pair<Boolean,Point3d> classifySPEdge(Point3d l_start, Point3d l_end, WingedEdge l_edge, SplitEdge[] i_edges, ASplitComponent.ILocResolver<WingedEdge> i_endResolver, double[] l_distBuffer) {
		Inter3D.LinesegClassify l_res = getNearestT(l_start, l_end, l_edge, l_distBuffer);
		
		// Edges with a split entry restrict t to their walkable parts through the resolver; other
		// edges keep the raw value.
		SplitEdge se = i_edges[l_edge.id];
		double l_t = se != null ? se.findClosest(l_distBuffer[1], i_endResolver) : l_distBuffer[1];
		// NaN here means no walkable position was found; callers treat the null result as failure.
		if(Double.isNaN(l_t))
			return null;
			
		final Point3d l_p = l_edge.get(l_t);
		// True marks a bend: the line either misses the edge, or crosses it where the walkable
		// range forced t to move; false means it passes through unchanged.
		final boolean l_okay = l_res == Inter3D.LinesegClassify.NO_INTERSECT || (!theUtil.eq(l_t, l_distBuffer[1], 1e-9));
		return new Pair<Boolean,Point3d>(l_okay ? Boolean.TRUE : Boolean.FALSE, l_p);
	}
	
	/**
	 * A point on an edge without a split entry is returned unchanged.
	 */
	private static TriPoint getWalkablePointOnEdge(SplitEdge[] i_edges, WingedEdge i_edge, TriPoint i_p1) {
		SplitEdge se = i_edges[i_edge.id];
		return se == null ? i_p1 : se.findClosest(i_p1);
	}
	
	/**
	 * Works like the TriPoint overload but starts from a parameter t along the edge from n1 to n2;
	 * NaN from the split edge gives null.
	 */
	private static TriPoint getWalkablePointOnEdge(SplitEdge[] i_edges, WingedEdge i_edge, Tri i_tri, double i_t) {
		i_t = getWalkableTOnEdge(i_edges, i_edge, i_t, SplitEdge.<WingedEdge>defLocResolver());
		if(Double.isNaN(i_t)) return null;
		return new TriPoint(i_tri, Util3D.linesegPoint(i_edge.base.n1.p, i_edge.base.n2.p, i_t), i_edge);
	}
	
	private static double getWalkableTOnEdge(SplitEdge[] i_edges, WingedEdge i_edge, double i_t, ASplitComponent.ILocResolver<WingedEdge> i_endResolver) {
		SplitEdge se = i_edges[i_edge.id];
		return se != null ? se.findClosest(i_t, i_endResolver) : i_t;
	}
}
