package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * A path seek object that seeks a fixed waypoint.
 */
public class WaypointSeek implements IPathSeek, Serializable {
	static final long serialVersionUID = 1;
	private final TriPoint d_pt;
	private final Predicate<WingedEdge> d_edgeFilter;
	
	/**
	 * Stays infinite until updateVisibility first runs.
	 */
	private double d_obstDist = Double.POSITIVE_INFINITY;
	
	private ANode d_virtualDoor;  // This can be set to an ANode indicating that it is only a virtual connection from the previous door
	
	/**
	 * @param i_edgeFilter predicate returning true if the edge can be traversed through
	 */
	public WaypointSeek(TriPoint i_pt, Predicate<WingedEdge> i_edgeFilter) {
		this(i_pt, i_edgeFilter, null);
	}
	
	/**
	 * @param i_virtualDoor may be null if the seek does not correspond to an ANode
	 */
	public WaypointSeek(TriPoint i_pt, Predicate<WingedEdge> i_edgeFilter, ANode i_virtualDoor) {
		this.d_pt = i_pt;
		this.d_edgeFilter = i_edgeFilter;
		this.d_virtualDoor = i_virtualDoor;
	}

	@Override
	public WaypointSeek clone() {
		try {
			return (WaypointSeek)super.clone();
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public TriPoint updateSeekPt(TriPoint i_start, double i_capsuleRadius, Mesh i_mesh) { return d_pt; }

	@Override
	public TriPoint getSeekPt() {
		return d_pt;
	}

	@Override
	public boolean updateVisibility(TriPoint i_start, double i_radius, Mesh i_mesh) {
		// Recomputes the obstruction distance from the start to the waypoint, crossing only edges
		// the filter accepts.
		d_obstDist = i_mesh.getPathObstructionDist(i_start, d_pt, i_radius, d_edgeFilter);
		return isVisible();
	}

	@Override
	public double getObstructionDist() {
		return d_obstDist;
	}

	@Override
	public Vector3d getPredictDir() {
		// A fixed waypoint gives no direction to predict.
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer l_buf = new StringBuffer("[PathFollow$WaypointSeek: ");
		l_buf.append("isVisible=" + isVisible());
		l_buf.append(", pt=" + d_pt.p);
		l_buf.append("]");
		return l_buf.toString();
	}

	@Override
	public boolean isVirtual(ANode i_door) {
		if(d_virtualDoor == null)
			return false;
		else
			return !i_door.getDoors().contains(d_virtualDoor);
	}

	@Override
	public Pair<ANode, DoorDir> getTargetDoor() {
		// A waypoint seek has no target door.
		return null;
	}
}
