package inferno.sim;

import inferno.data2.EdgeCrossing;

import java.util.List;

/** Edges crossed during a move, the max travel parameter reached and the occupant hit, if any. */
class EdgeCrossings {
	/**
	 * Keeps a reference to the given list, so later changes to that list show through.
	 */
	public EdgeCrossings(final List<EdgeCrossing> d_crossings, final double d_maxt, final OccAgent occHit) {
		this.crossings = d_crossings;
		this.maxt = d_maxt;
		this.occHit = occHit;
	}

	public final List<EdgeCrossing> crossings;
	public final double maxt;
	public final OccAgent occHit;

}
