/*
 * Lists the two operations a ChangeTagGoal can perform. Each one records the tag change on the
 * given agent at the KB's current sim time.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import thunderheadeng.util.TriConsumer;

public enum ChangeTagGoal$Op{
	TAG((kb, tag, owner) -> tag.tag(kb.getCurrentSimTime(), owner)), 
	UNTAG((kb, tag, owner) -> tag.untag(kb.getCurrentSimTime(), owner));


	public final TriConsumer<KB, Tag, OccAgent> func;


	private ChangeTagGoal$Op(final TriConsumer<KB, Tag, OccAgent> func) {
		this.func = func;
	}
}
