/*
 * One step of the path that deepFlatten walks: a behavior, the target set it was reached through,
 * and the node that reached it.
 */
package inferno.sim;

import java.util.Set;

class BehaviorSim$Node {
	public final BehaviorSim behavior;
	public final Set<BehaviorSim> siblings;
	public final BehaviorSim$Node parent;

	public BehaviorSim$Node(BehaviorSim behavior, Set<BehaviorSim> siblings, BehaviorSim$Node parent) {
		this.behavior = behavior;
		this.siblings = siblings;
		this.parent = parent;
	}
}
