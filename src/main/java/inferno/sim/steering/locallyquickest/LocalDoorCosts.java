package inferno.sim.steering.locallyquickest;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

public class LocalDoorCosts {
	/** Assign a cost to a particular path to a door
	 * 
	 * @param agent The agent whose pathfinding is currently ongoing
	 * @param isCurrentDoor Whether the target is the agent's current goal
	 * @param distTravelled Distance travelled on this floor so far.
	 * @param localQueueTime Estimate of local queuing time contribution
	 * @param maybeLocalTravelTime Estimate of local travel time contribution
	 * @param eval Evaluation functions
	 * 
	 * @return Cost relative to other doors.
	 */
	public static double getCost(KB kb, OccAgent agent, boolean isCurrentDoor, double distTravelled, double localQueueTime, double maybeLocalTravelTime, LocallyQuickest$TargetEval eval) {
		Occupant occ = agent.getOcc();
		
		// Agents have a preference against extra distance.
		distTravelled = Math.exp(occ.distTravelledFactor * distTravelled);
		
		// Decide our local time contribution
		double localTime = Math.max((isCurrentDoor ? occ.currDoorFactor : 1.0) * occ.localQueueTimeFactor * localQueueTime,
				distTravelled * occ.localTravelTimeFactor * maybeLocalTravelTime);
		
		// Determine cost for target
		double cost = localTime;
		double tailFactor = distTravelled * occ.tailTimeFactor;
		// Skips the tail-time evaluation entirely when its weight is zero.
		if (tailFactor != 0.0) {
			double tailTime = eval.getTailTime(kb, agent);
			cost += tailFactor * tailTime;
		}
		return cost;
	}
}
