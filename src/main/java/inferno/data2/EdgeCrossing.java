package inferno.data2;

import inferno.geom.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**Represents a single edge crossing. Represents the triangle "tri" being entered from "edge", moving from "enter"
 * to "exit" with the provided tangent velocity vector.*/
public class EdgeCrossing implements Comparable<EdgeCrossing> {

	/**Exit: crossing edge, and exit tri has no other unchecked, uncrossed edges
	 *Cross: crossing edge, and exit tri has other unchecked edges in front of exit pt.
	 *Boundary: hit boundary before exit*/
	public enum Type {
		/**
		 * BOUNDARY and EXIT end a trace; CROSS does not.
		 */
		BOUNDARY(true), EXIT(true), CROSS(false);
		
		public final boolean terminal;
		Type(boolean terminal) {
			this.terminal = terminal;
		}
	}

	/**
	 * Mutable parent link; null marks the root of the crossing tree.
	 */
	public EdgeCrossing parent;
	public final WingedEdge edge;
	public final TriPoint enterLoc;
	public final Vector3d tangentVel;
	public final double t;
	public final Point3d destPt;

	public final Type type;
	
	public EdgeCrossing(EdgeCrossing parent, WingedEdge edge, Point3d enter, Tri tri, Point3d destPt,
					Vector3d tangentVel, double t, Type type) {
		this.parent = parent;
		enterLoc = new TriPoint(tri, enter, edge);
		this.destPt=  destPt;
		this.edge = edge;
		this.t = t;
		this.tangentVel = tangentVel;
		this.type = type;
	}

	@Override
	public int compareTo(EdgeCrossing o) {
		return Double.compare(t, o.t);
	}
	
	/** Finds and returns the endpoint. */
	public TriPoint traverseInTriangle(double t) {
		// t is absolute time; e.g. this.t=3 and t=5 travel 2 units inside the triangle.
		return Util.traverseSingleTriangle(enterLoc, tangentVel, t-this.t);
	}
	
	/**Traces the crossing tree for the crossing that contains time t.
	 * Returns the latest (child) node that could be valid at time t.
	 * @param start:Start point of the root node, along with the root tangent velocity vector
	 * @see #traverseInTriangle*/
	public static TriPoint find(TriPoint start, Vector3d startVel, EdgeCrossing child, double t) {
		
		// Climb the tree until we find the node valid at time t
		EdgeCrossing step = child;
		while ((step != null) && (t <= step.t)) step = step.parent;
		// Null means t is at or before every crossing, so trace from the root start instead.
		if (step == null)
			return Util.traceInTri(start.tri, start.p, startVel, t); // Use the provided root starting location
		else { 
			// trace inside the triangle that this node crosses into
			return new TriPoint(step.enterLoc.tri, 
					Util3D.linePoint(step.enterLoc.p, step.tangentVel, t-step.t));
		}
	}
	
	/**
	 * Returns root first, ending with this node.
	 */
	public List<EdgeCrossing> flatten() {
		Deque<EdgeCrossing> arr = new ArrayDeque<EdgeCrossing>();
		EdgeCrossing step = this;
		while(step != null) {
			arr.addFirst(step);
			step = step.parent;
		}
		return new ArrayList<EdgeCrossing>(arr);
	}
	
	/**
	 * Call on the leaf; each ancestor's velocity is rebuilt from its child's entry point.
	 */
	public void finalizeCrossings() {
		EdgeCrossing child = this;
		
		// Project destination point onto plane of tri
		Util.projectAlongZ(child.destPt, child.destPt, child.enterLoc.tri.plane);
		// Guarantee that the original tangent vel is in the triangle's plane
		Util.projectAlongZEq(child.enterLoc.tri.plane, child.tangentVel);
		
		// This is the initial node. We need to fix the tangent velocities in the rest of the tree
		for(EdgeCrossing parent = child.parent; parent != null; parent = parent.parent) {
			// The child node's tangent velocity may be different due to nearby boundary faces
			// making crossings slightly off. Compute the new tangent that gets us from the parent's
			// start point to the child's start point (they can be in completely different triangles!)
			// This is the velocity that the object should enter the parent's triangle with, btw
			double totalTime = child.t - parent.t;
			// Near-zero intervals get zero velocity instead of a huge one. E.g. entries 4 apart
			// over t=1 to 3 give speed 2.
			if(theUtil.gt0(totalTime, 1e-06)) {
				// TODO: Use more accurate (e.g. BigDecimal) math solvers here?
				parent.tangentVel.sub(child.enterLoc.p, parent.enterLoc.p);
				parent.tangentVel.scale(1/(child.t - parent.t));
			} else {
				parent.tangentVel.set(0,0,0);
			}
			
			child = parent;
		}
		
	}
	
	/**
	 * Rejects the path if any crossed edge with a split entry is untravellable or crossed outside
	 * its crossable range.
	 */
	public boolean isValid(SplitEdge[] splitEdges) {
		EdgeCrossing tree_cur=this;
		while(tree_cur!=null) {
			SplitEdge edge = splitEdges[tree_cur.edge.id];
			
			// Check if this edge can be traversed
			if(edge != null) {
				if(! edge.isTravellable()) return false;

				// Check that the crossing point is in the "crossable" range
				if(! (edge.isCrossable(edge.get(tree_cur.enterLoc.p))))
					return false;
			}
			
			tree_cur = tree_cur.parent;
		}
		return true;
	}

}
