package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Steers one agent: makes the seek curve the agent follows this step and turns it into a steer
 * (velocity, orientation, priority). Behaviors are held by the agents in the KB.
 */
public interface ISteeringBehavior extends Serializable {

	/**
	 * Called when the behavior is no longer used by the agent.
	 * @param forced true if the behavior was replaced before it finished on its own
	 */
	void done(KB kb, OccAgent agent, boolean forced);

	/** Simulation time span this behavior may keep running before it is re-evaluated */
	double getTimeLimit(KB kb, OccAgent agent);

	/** Called when the agent crosses the door of the given queue at time tc */
	void doorCrossed(double tc, OccAgent agent, DoorQueue doorQ);

	/** The curve the agent seeks along this step */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/** The path being followed, or null if the behavior follows none */
	PathFollow getPathFollow(OccAgent agent);

	/** Steers the agent along the given seek curve */
	Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve);
}
