/*
 * Pairs a behavior with the index of the goal to resume from; the one-argument constructor starts
 * at goal 0.
 */
package inferno.sim;

import java.io.Serializable;

public class BehaviorSim$BehaviorInProgress implements Serializable {
	static final long serialVersionUID = 1L;

	public final BehaviorSim behavior;
	public final int goalIndex;

	public BehaviorSim$BehaviorInProgress(BehaviorSim behavior, int goalIndex) {
		this.behavior = behavior;
		this.goalIndex = goalIndex;
	}

	public BehaviorSim$BehaviorInProgress(BehaviorSim behavior) {
		this(behavior, 0);
	}
}
