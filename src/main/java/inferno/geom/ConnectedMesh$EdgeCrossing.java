package inferno.geom;

import inferno.data2.TriPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class ConnectedMesh$EdgeCrossing implements Comparable<ConnectedMesh$EdgeCrossing> {
	/**
	 * The previous crossing on the path, whose t is less than or equal to this one's
	 */
	public ConnectedMesh$EdgeCrossing parent;
	/**
	 * The boundary object that is crossed
	 */
	public final ConnectedMesh$Edge edge;
	/**
	 * The triangle entered at this crossing
	 */
	public final ConnectedMesh$Tri enterTri;
	/**
	 * Location we start traversing from
	 */
	public final Point3d enterLoc;
	/**
	 * Velocity used for traversing from 'enterLoc' within 'enterTri'
	 */
	public final Vector3d tangentVel;
	/**
	 * Final destination point
	 */
	public final Point3d destPt;
	/**
	 * Parameter along our whole velocity path when we cross edge
	 */
	public final double t;
	public final ConnectedMesh$EdgeCrossing$Type type;
	
	public ConnectedMesh$EdgeCrossing(ConnectedMesh$EdgeCrossing parent, ConnectedMesh$Edge edge,
			Point3d enterLoc, ConnectedMesh$Tri enterTri, Point3d destPt,
			Vector3d tangentVel, double t, ConnectedMesh$EdgeCrossing$Type type) {
		this.parent = parent;
		this.enterTri = enterTri;
		this.enterLoc = enterLoc;
		this.destPt = destPt;
		this.edge = edge;
		this.t = t;
		this.tangentVel = tangentVel;
		this.type = type;
	}
	
	/**
	 * Comparing crossings compares only their t values
	 */
	@Override
	public int compareTo(ConnectedMesh$EdgeCrossing o) {
		// Consistent only in t, so 0 does not mean the crossings are the same.
		return Double.compare(t, o.t);
	}

	/**
	 * Return the point at 'frameTime' along this traversal
	 */
	public Point3d traverseInTriangle(double frameTime) {
		// move from the entry point along the tangent velocity
		return Util3D.linePoint(enterLoc, tangentVel, frameTime - t);
	}

	/**
	 * Walks back to the latest crossing with t at or below the given t. Returns null when t is
	 * before the first crossing.
	 */
	public static ConnectedMesh$EdgeCrossing find(TriPoint start, Vector3d v, ConnectedMesh$EdgeCrossing crossings, double t) {
		ConnectedMesh$EdgeCrossing lim = crossings;
		while (lim != null && t < lim.t) {
			lim = lim.parent;
		}
		return lim;
	}

	/**
	 * Ordered from the first crossing to this one.
	 */
	public List<ConnectedMesh$EdgeCrossing> flatten() {
		Deque<ConnectedMesh$EdgeCrossing> dq = new ArrayDeque<>();
		ConnectedMesh$EdgeCrossing crossing = this;
		while (crossing != null) {
			dq.addFirst(crossing);
			crossing = crossing.parent;
		}
		return new ArrayList<>(dq);
	}
	
	/**
	 * Call on the last crossing only. It projects the destination and final velocity onto the
	 * entered plane. Each earlier velocity becomes the displacement to the next entry divided by
	 * the elapsed t: entries 3 apart over 1.5 give speed 2. Elapsed times up to 1e-6 give zero
	 * velocity instead of dividing by almost nothing.
	 */
	public void finalizeCrossings() {
		ConnectedMesh$EdgeCrossing d = this;
		Util.projectAlongZ(d.destPt, d.destPt, d.enterTri.plane);
		Util.projectAlongZEq(d.enterTri.plane, d.tangentVel);
		
		for (ConnectedMesh$EdgeCrossing c = d.parent; c != null; c = c.parent) {
			double elap = d.t - c.t;
			if (theUtil.gt0(elap, 1e-6)) {
				// Overwrites tangentVel in place. getCrossedEdges gives each crossing its own copy
				// of v.
				c.tangentVel.sub(d.enterLoc, c.enterLoc);
				c.tangentVel.scale(1 / elap);
			} else {
				c.tangentVel.set(0, 0, 0);
			}
			
			d = c;
		}
	}
	
}
