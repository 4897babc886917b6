package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;

import java.util.Set;
import java.util.function.Consumer;

/**
 * A high-level action an occ can do.
 * This can be either a long-term goal or an immediate permanent change.
 *
 */
public interface IGoal{


	/**
	 * Begin execution of the goal.
	 * @return Goal instance that terminates once the goal is satisfied or if it can't be satisfied.
	 */
	IGoalInstance begin(KB kb, OccAgent occ);

	/**
	 * Indicates whether this goal is an immediate change.
	 */
	boolean isImmediate();

	/**
	 * Get all tags that this goal depends on.
	 */
	default void getTagRefs(Consumer<? super Tag> out){
		//Do nothing.
	}

	/**
	 * Get all BehaviorSims that this goal depends on.
	 * @param out Receives all behavior sims possibly belonging to presentBehaviors.
	 */
	default void getReferencedProfiles(Set<? super BehaviorSim> presentBehaviors, Consumer<? super OccProfileSim> out){
		//Do nothing.
	}

	/**
	 * The default sends nothing to out, like the other default queries in this interface.
	 */
	default <T> void getFutureProfileValues(Set<? super BehaviorSim> presentBehaviors, OccProfileSim$IOccProp<T> prop, Consumer<? super T> out){
		//Do nothing.
	}
}
