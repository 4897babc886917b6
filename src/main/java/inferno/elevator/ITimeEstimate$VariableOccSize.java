package inferno.elevator;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collections;
import java.util.function.DoubleSupplier;

/**
 * When the agent intends to enter this level, this estimates the opening or
 * closing time based on occupancy.
 *
 */
public class ITimeEstimate$VariableOccSize implements ITimeEstimate, Serializable {
	/**
	 * A returned time of 0 means open, because any current time at or after 0 makes the status
	 * PAST.
	 */
	private static final long serialVersionUID = 1L;
	private ANode d_pickupNode;
	private int d_nominalLoad;
	private DoorQueue d_doorQueue;

	public ITimeEstimate$VariableOccSize(ANode pickupNode, int nominalLoad, DoorQueue doorQueue) {
		d_pickupNode = pickupNode;
		d_doorQueue = doorQueue;
		d_nominalLoad = nominalLoad;
	}

	@Override
	public ITimeEstimate$Status getStatus(KB kb, OccAgent agent) {
		// The nominal supplier is passed as null because getTime does not use it.
		return ITimeEstimate.getStatusFromTime(kb, getTime(kb, agent, null));
	}

	@Override
	public double getTime(KB kb, OccAgent agent, DoubleSupplier nominal) {
		// If we are at pickupNode, permanent open
		if (agent.getOcc().curNode == d_pickupNode) {
			return 0;
		}
		// If a leader has free passage through this door, permanent open
		IFormationLeaderAgent formationLeader = agent.getOcc().formationLeader;
		if (formationLeader != null && formationLeader.isFreePassDoor(d_doorQueue)) {
			return 0;
		}
		// If we are alone, permanent open
		int cur = agent.getCorrespondingOccCount();
		if (formationLeader == null && cur == 1) {
			return 0;
		}
		// Count occupants at and entering the pickup node, minus our own group members already entering
		int ec = d_pickupNode.getCorrespondingNumOccupants() + d_pickupNode.getEnteringCount();

		int ef = 0;
		Iterable<OccAgent> group = formationLeader != null ? formationLeader.getFormation() : Collections.singletonList(agent);
		for (OccAgent ea : group) {
			if (d_pickupNode.getEnteringAgents().contains(ea)) {
				ef += ea.getCorrespondingOccCount();
			}
		}
		double spare = d_nominalLoad - ec + ef;
		int nec = formationLeader != null ? formationLeader.getFormationCorrespondingOccCount() : agent.getCorrespondingOccCount();

		// A group larger than the nominal load never fits, so it gets an infinite time and
		// FUTURE_UNKNOWN.
		if (nec > d_nominalLoad) {
			// Group is larger than the nominal load, cannot enter
			return Double.POSITIVE_INFINITY;
		} else if (nec > spare) {
			// Not enough spare room, closed for now
			return kb.getCurrentSimTime() + 2000000.0;
		} else {
			// Permanent open
			return 0.0;
		}
	}

	@Override
	public boolean isPhysicallyClosed() {
		// The closure depends only on occupancy, not on a physical door state.
		return false;
	}
	
	@Override
	public String toString() {
		return "VariableOccSize";
	}
}
