/*
 * Links two stair steps through their edges as an undirected pair, so a connection equals its
 * reverse. Equality and hashing both ignore direction, which lets a set keep one entry for both
 * directions.
 */
package merlin.actions.floorextract;

import thunderheadeng.geometry.nmt.Edge;

class StairStepConnection {
	public final StairStep from;
	public final StairStep to;
	
	public final Edge fromEdge;
	public final Edge toEdge;
	
	public StairStepConnection(StairStep from, StairStep to, Edge fromEdge,
			Edge toEdge) {
		super();
		this.from = from;
		this.to = to;
		this.fromEdge = fromEdge;
		this.toEdge = toEdge;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof StairStepConnection)) {
			return false;
		}
		final StairStepConnection other = (StairStepConnection) obj;
		// Compares fields by reference, either in the same order or with both the steps and the
		// edges swapped.
		return (other.from == this.from && other.to == this.to)
				&& (other.fromEdge == this.fromEdge && other.toEdge == this.toEdge)
				|| (other.from == this.to && other.to == this.from)
				&& (other.fromEdge == this.toEdge && other.toEdge == this.fromEdge);
	}
	
	@Override
	public int hashCode() {
		// The terms are added, and addition gives the same sum in either order, so a connection
		// and its reverse hash alike, which matches equals.
		return 0xAFA983 ^ (from.hashCode() + to.hashCode()
				+ System.identityHashCode(fromEdge)
				+ System.identityHashCode(toEdge));
	}

	/**
	 * Returns a new object with the steps and edges swapped, which equals this one.
	 */
	public StairStepConnection reverse() {
		return new StairStepConnection(to, from, toEdge, fromEdge); 
	}
}
