/*
 * Records a user tag and whether any occupant was ever tagged or untagged, which decides its
 * cumulative columns.
 */
package inferno.sim.output;

import inferno.data2.Tag;

public class OccDataCumulativeWriter$TagSummary {
	public final Tag tag;
	public final boolean tagged;
	public final boolean untagged;
	public OccDataCumulativeWriter$TagSummary(Tag t, boolean tagged, boolean untagged) {
		this.tag = t;
		this.tagged = tagged;
		this.untagged = untagged;
	}
}
