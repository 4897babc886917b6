/*
 * Seek target heading for the edges of a door: updateSeekPt picks the nearest point on a door edge
 * that is passable at the agent radius, updateVisibility checks that point and falls back to a
 * fixed backup point when it is obstructed, and getSeekPt returns whichever was chosen last. The
 * predicted direction is derived once from the middle door edge and cached.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

public class ExitSeek implements IPathSeek, Serializable 
{
	private static final long serialVersionUID = 1L;
	
	public final ANode door;
	private final TriPoint d_backupPt;
	private final double d_radius;
	private final Predicate<WingedEdge> d_edgeFilter;
	private TriPoint d_currEdgeSeek;
	private Vector3d d_seekDir;
	private boolean d_seekDirCalced = false;
	/**
	 * Obstruction distance to the current seek point, infinite until updateVisibility measures it.
	 */
	private double d_obstDist;
	
	public ExitSeek(Mesh mesh, ANode door, TriPoint backupPt, double radius, Predicate<WingedEdge> edgeFilter)
	{
		this.door = door;
		this.d_backupPt = backupPt;
		this.d_radius = radius;
		this.d_edgeFilter = edgeFilter;
		this.d_obstDist = Double.POSITIVE_INFINITY;
		this.d_currEdgeSeek = backupPt;
	}
	
	/**
	 * Object.clone copies fields shallowly, so a clone shares the backup point, the filter and the
	 * cached direction vector; null comes back if cloning is not supported.
	 */
	@Override public ExitSeek clone() {
		try {
			return (ExitSeek) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override public TriPoint updateSeekPt(TriPoint seekFrom, double timeToDivergeEst, Mesh mesh)
	{
		// Find the nearest point on a travellable door edge
		WingedEdge nearEdge = null;
		Point3d nearPt = null;
		double nearDistSq2 = Double.MAX_VALUE;
		for (WingedEdge edge : door.getDoorEdges())
		{
			if (mesh.isEdgeTravellable(edge, d_radius)) {
				Point3d pt = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, seekFrom.p);
				double distSq2 = seekFrom.p.distanceSquared(pt);
				if (distSq2 < nearDistSq2) {
					nearDistSq2 = distSq2;
					nearPt = pt;
					nearEdge = edge;
				}
			}
		}
		
		// At least one door edge must be travellable at d_radius, or nearPt stays null.
		assert nearEdge != null;
		
		// The point is placed on whichever triangle borders the edge, t1 first.
		Tri edgeSide = (nearEdge.t1 != null) ? nearEdge.t1 : nearEdge.t2;
		d_currEdgeSeek = mesh.getUnobstructedPointOnEdge(d_radius, new TriPoint(edgeSide, nearPt, nearEdge), nearEdge);
		assert d_currEdgeSeek != null;
		return d_currEdgeSeek;
	}
	
	@Override public TriPoint getSeekPt()
	{
		return d_currEdgeSeek;
	}
	
	@Override public boolean updateVisibility(TriPoint seekFrom, double timeToDivergeEst, Mesh mesh) {
		d_obstDist = mesh.getPathObstructionDist(seekFrom, d_currEdgeSeek, timeToDivergeEst, d_edgeFilter);
		if (!isVisible()) {
			// Replacing the seek point means getSeekPt returns the backup until the next
			// updateSeekPt.
			d_currEdgeSeek = d_backupPt;
			d_obstDist = mesh.getPathObstructionDist(seekFrom, d_currEdgeSeek, timeToDivergeEst, d_edgeFilter);
		}
		return isVisible();
	}
	
	@Override public double getObstructionDist() {
		return d_obstDist;
	}
	
	@Override public boolean isVirtual(ANode node) {
		return false;
	}
	
	@Override public Vector3d getPredictDir() {
		if (!d_seekDirCalced) {
			// Middle edge by index: with 5 door edges, index 2.
			WingedEdge edge = door.getDoorEdges().get(door.getDoorEdges().size()/2);
			assert (edge.t1 == null || edge.t2 == null);
			Tri edgeSide = (edge.t1 != null) ? edge.t1 : edge.t2;
			d_seekDir = DoorSeek.calcDoorPredictDir(door, door.getDoorEdges(), edgeSide, false);
			d_seekDirCalced = true;
		}
		return d_seekDir;
	}
	
	@Override public Pair<ANode, DoorDir> getTargetDoor() {
		return new Pair<ANode, DoorDir>(door, DoorDir.getExitDir(door));
	}
	
}
