package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Optional;

/**
 * The decision making of one occupant: which goal it pursues and which steering behavior carries
 * it out. It is stepped with the occupant (init, then preMove and update every time step).
 */
public interface IAiCore extends Serializable {

	/** Prepares the core for the agent before its first step */
	void init(KB kb, OccAgent agent);

	/** The steering behavior in use */
	ISteeringBehavior getSteering(OccAgent agent);

	/** True while the agent still has something to do (it is not finished) */
	boolean getHasMoreToDo(KB kb, OccAgent agent);

	/** First phase of a time step of length dt */
	void preMove(KB kb, OccAgent agent, double dt);

	/** Second phase of a time step, after all agents have moved */
	void update(Engine engine, KB kb, OccAgent agent);

	/** Called when the agent crosses the door of the given queue at the given time */
	void doorCrossed(double time, OccAgent agent, DoorQueue queue);

	/** Whether the agent is making progress toward its goal */
	IProgressNote getProgress(KB kb, OccAgent agent);

	/** True while the agent moves toward a goal, false while it idles */
	boolean isSeeking(KB kb, OccAgent agent);

	/** The attractor the agent currently uses, if any */
	Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent);

	/** The occupant target the agent currently uses, if any */
	Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent);

	/**
	 * Called when the agent's steering found no way to its target, before the agent falls back
	 * to the lost behavior. Cores that track goals let the current goal react; the others have
	 * nothing to record.
	 */
	default void processLost(KB kb, OccAgent agent) {
	}
}
