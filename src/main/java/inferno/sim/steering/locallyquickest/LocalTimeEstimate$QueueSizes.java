package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.Estimate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.DoubleSupplier;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Local time estimate for |LocallyQuickest| steering based on the sizes and
 * flowrates of the door queues.
 */
public class LocalTimeEstimate$QueueSizes extends LocalTimeEstimate {
	private static final long serialVersionUID = 2393774088912982239L;
	/**
	 * Memory of the last flowrate estimate and queue position per door
	 * direction.
	 */
	private Map<Pair<ANode, DoorDir>, Pair<Double, Integer>> d_flowrateMem;
	/**
	 * Pruning of the memory runs at most once per this many seconds of simulation time after the
	 * last pruning that removed entries.
	 */
	private static final double CACHE_UPDATE_INTERVAL = 5;
	private double d_flowrateMemLastUpdate = 0.0;

	public LocalTimeEstimate$QueueSizes() {
		// Values hold the flowrate estimate, which is null for an opposite direction recorded only
		// by size, and the recorded queue position or size.
		d_flowrateMem = new HashMap<>();
	}

	@Override
	public void clearAllMemory() {
		d_flowrateMem = new HashMap<>();
	}

	@Override
	public void clearMemory(ANode door, DoorDir doorDir) {
		d_flowrateMem.remove(new Pair<>(door, doorDir));
	}

	@Override
	public double getTravelTime(KB kb, OccAgent agent, double dist) {
		if (kb.getParams().reactive_steering) {
			// For high-density velocities, keep it simple!
			return dist / agent.getOcc().maxVel;
		} else {
			Occupant occ = agent.getOcc();
			ANode startNode = occ.curNode;
			// Use the density of the current node only
			return dist / OccAgent.getMaxVel(kb, occ, startNode.getCorrespondingNumOccupants() / startNode.getArea(), null);
		}
	}

	@Override
	public double getEmptyTime(KB kb, ANode door, DoorDir doorDir) {
		// With a null agent, includeSelf is false, so this is the queue size divided by the
		// flowrate, and the memory is left unchanged.
		return getQueueTime(kb, null, door, doorDir, 0,
				kb.getPathEstimates().getQueue(door).getQueue(doorDir).size(), Double.POSITIVE_INFINITY);
	}

	@Override
	public double getCrossTime(KB kb, OccAgent agent, ANode door,
			DoorDir doorDir, double agentDoorDist, double nextTriCost, double maxWait,
			double maxDoorGHeur, DoubleSupplier updateGHeur) {
		int queuePosition = kb.getPathEstimates().getQueue(door).getQueue(doorDir).getQueuePosition(agent, agentDoorDist);
		// A negative position encodes the slot at the end of the queue, as in a binary search
		// insertion point: -4 becomes 3.
		if (queuePosition < 0) {
			// Use end of queue
			queuePosition = -queuePosition - 1;
		}
		double closedTime = getClosedTime(kb, door, doorDir, agent, agentDoorDist, queuePosition, updateGHeur);
		if (Double.isInfinite(closedTime)) {
			// No need to estimate time
			return closedTime;
		}
		if (!agent.getOcc().curNode.isAdjacent(door)) {
			// Not adjacent to the door: only the closed time applies
			return closedTime;
		}
		return getQueueTime(kb, agent, door, doorDir, closedTime, queuePosition, maxWait);
	}

	/** Get time to wait and walk in the queue. */
	private double getQueueTime(KB kb, OccAgent agent, ANode door,
			DoorDir doorDir, double closedTime, int queuePosition, double maxWait) {
		if (kb.getParams().reactive_steering) {
			return this.getLocalPathTimeSteering(kb, agent, door, doorDir,
					closedTime, queuePosition, maxWait);
		} else {
			return this.getLocalPathTimeSFPE(kb, door, doorDir, closedTime,
					queuePosition);
		}
	}

	public double getLocalPathTimeSteering(KB kb, OccAgent agent, ANode door,
			DoorDir doorDir, double closedTime, int queuePosition,
			double maxWait) {
		double waitTime = 0;
		DoorQueueEstimate dqe = kb.getPathEstimates().getQueue(door);
		DoorQueueEstimate.OccQueue neigh = dqe.getQueue(doorDir);
		final boolean hasMaxWait = !Double.isInfinite(maxWait);

		// Determine start of queue
		int queueBegin = neigh.getQueueBegin();
		boolean agentIsInQueue = (agent != null && DoorQueueEstimate.OccQueue.isQueuing(kb, agent, door));
		// A queuing agent ahead of the queue start marks the start of the queue
		if (hasMaxWait && agentIsInQueue && (queueBegin == -1 || queuePosition < queueBegin)) {
			queueBegin = queuePosition;
		}
		// Flowrate estimation:
		LocalTimeEstimate$QueueSizes$FlowrateEval f = evalFlowrate(kb, door, doorDir, agent, hasMaxWait, queueBegin, queuePosition);
		double flowrateEst = 0;
		if (queueBegin != -1 && queuePosition >= queueBegin) {
			// Queue was found, estimate flowrate:
			if (closedTime == 0) {
				flowrateEst = getFlowratePotential(kb, door,
						neigh, f.minFlowrate, f.maxFlowrate);
			} else {
				// Door is closed for some time: use the maximum flowrate
				flowrateEst = f.maxFlowrate;
			}
			int qp2 = queuePosition;
			if (f.includeSelf) {
				++qp2;
			}
			// Example: position 4 with includeSelf and a flowrate of 0.5 gives 5 / 0.5 = 10 s.
			waitTime = flowrateEst == 0 ? Double.POSITIVE_INFINITY : qp2
					/ flowrateEst;
		} else {
			if (f.maxFlowrate == 0) {
				// No flow through the door
				waitTime = Double.POSITIVE_INFINITY;
			} else {
				flowrateEst = f.maxFlowrate;
				// Without a maximum wait, use the remembered flowrate if known
				if (!hasMaxWait) {
					Pair<Double, Integer> vals = d_flowrateMem.get(new Pair<>(door, doorDir));
					if (vals != null && vals.v1 != null) {
						// A remembered flowrate of 0 makes the wait infinite below.
						flowrateEst = vals.v1;
					}
				}
				int qp2 = queuePosition;
				if (f.includeSelf) {
					++qp2;
				}
				waitTime = flowrateEst == 0 ? Double.POSITIVE_INFINITY : qp2
						/ flowrateEst;
			}
		}
		// Memory implementation:
		if (agent != null && !door.isClosed(kb, agent)) {
			d_flowrateMem.put(new Pair<>(door, doorDir), new Pair<>(flowrateEst, queuePosition));
			DoorQueueEstimate.OccQueue neighOpp = dqe.getQueue(doorDir.opposite());
			if (neighOpp.size() > 0) {
				d_flowrateMem.put(new Pair<>(door, doorDir.opposite()), new Pair<>(null, neighOpp.size()));
			}
		}
		return closedTime + waitTime;
	}

	/**
	 * Get the time the agent has to wait before it can pass the door: the time
	 * until the door opens and, for elevator doors, the time to wait for the
	 * elevator trips needed before the agent fits in.
	 * 
	 * @return the wait time, or infinity if the agent's formation does not fit
	 *         into the elevator
	 */
	private static double getClosedTime(KB kb, ANode door, DoorDir doorDir,
			OccAgent agent, double agentDoorDist, int queuePosition,
			DoubleSupplier updateGHeur) {
		int transportBatch = getTransportBatch(kb, door, doorDir, agent,
				agentDoorDist, queuePosition);
		if (transportBatch > 0) { // getTransportBatch returns -1 if not
									// applicable, 0 if applicable but merging,
									// and a positive integer if not merging
			if (transportBatch == Integer.MAX_VALUE) {
				// Formation too big!
				return Double.POSITIVE_INFINITY;
			}
			// Never negative, even if the next open time is already past.
			double closedTime = Math.max(
					0,
					door.getNextOpenTime(kb, agent, updateGHeur)
							- kb.getCurrentSimTime());
			// Add the time to wait for the required elevator trips
			closedTime += getWaitOnTransportTime(kb, agent, door, doorDir,
					transportBatch);
			return closedTime;
		} else if (door.isClosed(kb, agent)) {
			return Math.max(
					0,
					door.getNextOpenTime(kb, agent, updateGHeur)
							- kb.getCurrentSimTime());
		} else {
			return 0;
		}
	}

	/**
	 * Get the number of elevator trips the agent has to wait for before it fits
	 * into the elevator behind the agents ahead of it in the queue.
	 * 
	 * @return -1 if not applicable, 0 if the agent can board,
	 *         Integer.MAX_VALUE if the agent's formation exceeds the nominal
	 *         load, or else the number of trips to wait for
	 */
	private static int getTransportBatch(KB kb, ANode door, DoorDir doorDir,
			OccAgent agent, double agentDoorDist, int queuePosition) {
		DoorQueue queue = door.doorQueue;
		if (!queue.isElevatorDoor()) {
			// Not applicable if not an elevator door
			return -1;
		}
		ANode dest = queue.getDestination(doorDir);
		if (dest == null) {
			return -1;
		}
		ElevatorLevel elvLevel = dest.getElevatorLevel();
		if (elvLevel == null) {
			return -1;
		}
		// An unlimited destination, or one the agent is already entering, needs no trip count.
		if (!dest.hasOccLimit() || dest.getEnteringAgents().contains(agent)) {
			// Merging
			return 0;
		}
		int nominalLoad = elvLevel.getElevator().getNominalLoad();
		int fccOccs = agent.getFormationCorrespondingOccCount();
		if (fccOccs > nominalLoad) {
			return Integer.MAX_VALUE;
		}
		// A physically closed door counts the cabin as empty.
		int curOccs = door.isPhysicallyClosed() ? 0 : dest.getCorrespondingNumOccupants();
		DoorQueueEstimate.OccQueue queue2 = kb.getPathEstimates().getQueue(door).getQueue(doorDir);
		// Remaining capacity of the current trip
		int head = nominalLoad - curOccs;
		int total = 0;
		// Greedy packing of the formations ahead into trips. Example: load 10 with 4 aboard leaves
		// 6. A formation of 3 fits, leaving 3. A formation of 5 starts trip 1, leaving 5. The
		// agent's formation of 4 fits, so 1 is returned.
		for (int i = 0; i < queuePosition; ++i) {
			int fcco = queue2.get(i).occ.getFormationCorrespondingOccCount();
			if (fcco > nominalLoad) {
				// Never fits; skip it
				continue;
			}
			if (fcco <= head) {
				head -= fcco;
				continue;
			}
			// Next trip, starting with this formation
			++total;
			head = nominalLoad - fcco;
		}
		if (fccOccs <= head) {
			return total;
		}
		++total;
		return total;
	}

	/** Get the time to wait for the given number of elevator trips. */
	private static double getWaitOnTransportTime(KB kb, OccAgent agent,
			ANode door, DoorDir doorDir, int batches) {
		// Not null here, since a positive batch count needs a destination with an elevator level.
		ANode exactDest = door.doorQueue.getDestination(doorDir);
		if (exactDest.getElevatorLevel() == null) {
			return 0;
		}
		Elevator elevator = exactDest.getElevatorLevel().getElevator();
		ElevatorLevel thisLevel = exactDest.getElevatorLevel();
		ElevatorLevel targetLevel = elevator.getMaxTravelTimeTarget(thisLevel);
		// Target level is the level with the maximum travel time from here
		assert targetLevel != null;
		// Worst-case round trip times the batches. Example: 20 s out, 10 s discharge and 20 s back
		// for 2 batches gives 100 s.
		return (
		// Travel to the target level:
		thisLevel.getTravelTimeTot(targetLevel)
		// Discharge there:
		+ elevator.getDischargeTimeEstimate(kb)
		// Travel back to this level:
		+ targetLevel.getTravelTimeTot(thisLevel))
		// One round trip per batch
		* batches;
	}

	@Override
	public void updateEstimates(KB kb, Collection<? extends ILocalTarget> threatZones) {
		// Pruning happens only when every threat zone is a door with uncleared memory. Any
		// non-door zone counts toward the size but never toward the uncleared doors, so it stops
		// the pruning.
		if (d_flowrateMem.isEmpty())
			return;
		if (kb.getCurrentSimTime() <= d_flowrateMemLastUpdate + CACHE_UPDATE_INTERVAL)
			return;
		// Simple check:
		int unclearedDoors = 0;
		Collection<LocalDoorTarget> locDoorTargets = theUtil.filter(threatZones, LocalDoorTarget.class);
		BiPredicate<ANode, DoorDir> notCleared = (a, b) -> {
			Pair<Double, Integer> vals = d_flowrateMem.get(new Pair<>(a, b));
			return vals != null && vals.v2 > 0;
		};
		for (LocalDoorTarget locDoorTarget : locDoorTargets) {
			if (notCleared.test(locDoorTarget.door, DoorDir.POSITIVE) ||
					notCleared.test(locDoorTarget.door, DoorDir.NEGATIVE)) {
				++unclearedDoors;
			}
		}
		if (unclearedDoors < threatZones.size()) {
			return;
		}
		// Update memory:
		LocalTimeEstimate$QueueSizes$TriPredicate<DoorQueueEstimate, DoorDir, Pair<Double, Integer>> isCleared = (qe, dir, val) -> {
			if (val == null || val.v2 <= 0)
				return false;
			DoorQueueEstimate.OccQueue opposite = qe.getQueue(dir);
			return opposite.size() == 0;
		};
		List<Pair<ANode, DoorDir>> keysToClear = new ArrayList<>();
		Estimate pe = kb.getPathEstimates();
		for (Map.Entry<Pair<ANode, DoorDir>, Pair<Double, Integer>> entry : d_flowrateMem.entrySet()) {
			Pair<ANode, DoorDir> key = entry.getKey();
			DoorQueueEstimate qe = pe.getQueue(key.v1);
			if (isCleared.test(qe, key.v2, entry.getValue())
					|| isCleared.test(qe, key.v2.opposite(),
							d_flowrateMem.get(new Pair<>(key.v1, key.v2.opposite())))) {
				keysToClear.add(key);
			}
		}
		// Removal happens after the iteration, which avoids modifying the map while iterating over
		// it. Both directions of a door are dropped together.
		for (Pair<ANode, DoorDir> toClear : keysToClear) {
			clearMemory(toClear.v1, toClear.v2);
			clearMemory(toClear.v1, toClear.v2.opposite());
		}
		if (!keysToClear.isEmpty()) {
			// The timestamp moves only when something was removed, so the check repeats on each
			// call until it does.
			d_flowrateMemLastUpdate = kb.getCurrentSimTime();
		}
	}

	/**
	 * Get the optimistic flowrate, clamped to the given range.
	 */
	private static double getFlowratePotential(KB kb, ANode door,
			DoorQueueEstimate.OccQueue neigh, double minFlowrate, double maxFlowrate) {
		double flowrateEst = neigh.getFlowrate().getOptimistic();
		if (flowrateEst > maxFlowrate) {
			flowrateEst = maxFlowrate;
		} else if (flowrateEst < minFlowrate) {
			flowrateEst = minFlowrate;
		}
		// cut off near 0!
		if (flowrateEst < 0.01 * neigh.getFlowrate().getNominal()) {
			flowrateEst = 0.0;
		}
		return flowrateEst;
	}

	/**
	 * Return flowrateMin, flowrateMax, and includeSelf.
	 */
	private static LocalTimeEstimate$QueueSizes$FlowrateEval evalFlowrate(KB kb, ANode door,
			DoorDir doorDir, OccAgent agent, boolean hasMaxWait,
			int queueBegin, int queuePosition) {
		DoorQueueEstimate dqe = kb.getPathEstimates().getQueue(door);
		DoorQueueEstimate.OccQueue neigh = dqe.getQueue(doorDir);
		double nominalFlowrate = neigh.getFlowrate().getNominal();
		double flowrateMax = nominalFlowrate;
		double flowrateMin = neigh.getFlowrate().getActual();
		boolean includeSelf = true;
		if (flowrateMin > flowrateMax) {
			// When the actual flow exceeds the nominal one, the actual flow is used as both bounds
			// and the agent itself is not counted.
			return new LocalTimeEstimate$QueueSizes$FlowrateEval(flowrateMin, flowrateMin, false);
		}
		double minFlowrateFactor = kb.getParams().min_flowrate_factor;
		// Counterflow
		DoorQueueEstimate.OccQueue neighOpp = dqe.getQueue(doorDir.opposite());
		int beginOpp = neighOpp.getQueueBegin();
		double flowrateOpp = neighOpp.getFlowrate().getActual();
		// Check for counterflow scenario.
		OccAgent practCounterCritic = agent;
		// For a queue-only query with no agent, the queue head or the first entry judges the
		// counterflow.
		if (practCounterCritic == null) {
			// Pick a queued agent to judge the counterflow
			if (queueBegin >= 0) {
				practCounterCritic = neigh.get(queueBegin).occ;
			} else if (neigh.size() > 0) {
				practCounterCritic = neigh.get(0).occ;
			}
		}
		if (practCounterCritic != null) {
			if (isSignificantCounterflow(kb, practCounterCritic, neighOpp,
					flowrateOpp, beginOpp, 1e-3)) {
				includeSelf = true;
				// A blocking counterflow stops this direction. The maximum is later raised to a
				// minimum of 1e-3 times the nominal flowrate.
				flowrateMax = 0.0;
				minFlowrateFactor = 1e-3;
			} else {
				// Subtract the counterflow
				flowrateMax = nominalFlowrate - flowrateOpp;
				if (isSignificantCounterflow(kb, practCounterCritic, neighOpp,
						flowrateOpp,
						neighOpp.size() > 0 ? 0 : -1, minFlowrateFactor
								* nominalFlowrate)) {
					includeSelf = true;
					minFlowrateFactor = 1e-3;
				}
			}
		}
		flowrateMin = Math.max(flowrateMin, minFlowrateFactor
				* nominalFlowrate);
		if (flowrateMax < flowrateMin) {
			flowrateMax = flowrateMin;
		}
		return new LocalTimeEstimate$QueueSizes$FlowrateEval(flowrateMin, flowrateMax, includeSelf && agent != null);
	}

	/** See if a counterflow of at least |minFlow| exists from a queue */
	private static boolean isSignificantCounterflow(KB kb, OccAgent agent,
			DoorQueueEstimate.OccQueue neighOpp, double flowrateOpp, int beginOpp, double minFlow) {
		double maxDist = 2.5;
		// Counts only when the opposite head is within 2.5 of the door, the opposite flow reaches
		// minFlow, the priority comparison of this agent against the head is not negative, and the
		// door is open for the head.
		return beginOpp != -1 && neighOpp.get(beginOpp).dist <= maxDist 
				&& flowrateOpp >= minFlow
				&& OccPriority.compareLevels(agent.getPriority(kb), neighOpp.get(beginOpp).occ.getPriority(kb)) >= 0 
				&& !neighOpp.door.isClosed(kb, neighOpp.get(beginOpp).occ);
	}

	/**
	 * Get local travel time for the given queue position.
	 * 
	 * @param queuePosition
	 *            the number of agents on the queue in front of the given agent
	 */
	public double getLocalPathTimeSFPE(KB kb, ANode door, DoorDir doorDir,
			double closedTime, int queuePosition) {
		double waitTime = 0;
		// The agent itself is not counted. A zero nominal flowrate gives infinity, or NaN when the
		// position is 0.
		return closedTime + queuePosition
				/ door.doorQueue.getNominalFlowrate(kb, doorDir);
	}

}
