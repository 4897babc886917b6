package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.DoubleSupplier;

/**
 * Policy for how |LocallyQuickest| steering estimates local travel and waiting
 * times in the area around the agent.
 */
public abstract class LocalTimeEstimate implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -7639555888009837113L;

	/**
	 * Get the local estimate of the time it will take for an agent to walk the
	 * given distance.
	 * 
	 * @param kb
	 *            the knowledge base
	 * @param agent
	 *            the agent that is walking
	 * @param dist
	 *            the distance the agent will travel
	 * @return the estimated travel time
	 */
	public abstract double getTravelTime(KB kb, OccAgent agent, double dist);

	/**
	 * Estimate the time for the agent to wait for and cross the given door,
	 * including the time the door stays closed and the time spent in its
	 * queue.
	 * 
	 * @param kb
	 *            the knowledge base
	 * @param agent
	 *            the agent that is walking
	 * @param door
	 *            the door to cross
	 * @param doorDir
	 *            the direction in which the door is crossed
	 * @param agentDoorDist
	 *            the distance from the agent to the door
	 * @param maxWait
	 *            the maximum tolerated wait, or infinity if there is none
	 * @param updateGHeur
	 *            supplier used when computing the next open time of the door
	 * @return the estimated crossing time
	 */
	public abstract double getCrossTime(KB kb, OccAgent agent, ANode door,
			DoorDir doorDir, double agentDoorDist, double nextTriCost,
			double maxWait, double maxDoorGHeur, DoubleSupplier updateGHeur);

	/**
	 * Get the time for the given door queue to empty.
	 */
	public abstract double getEmptyTime(KB kb, ANode door, DoorDir doorDir);

	/** Clear the memory for the given door queue. */
	public abstract void clearMemory(ANode door, DoorDir doorDir);

	/** Clear the memory for all door queues. */
	public abstract void clearAllMemory();

	/** Update the estimates for the given local targets. */
	public abstract void updateEstimates(KB kb,
			Collection<? extends ILocalTarget> threatZones);
}
