package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Function;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Pair;

/**
 * Snapshot of seek progress. Each note is built from the previous one to decide whether the agent
 * is stuck.
 */
public class SeekProgressNote implements IProgressNote {

	private final ANode d_nextDoorInPath;
	private final boolean d_makingProgress;
	/**
	 * Smallest distance to the goal seen while the next door stayed the same.
	 */
	private final double d_minDistToGoal;

	public SeekProgressNote(KB kb, OccAgent agent, ANode nextDoor, double distToGoal, IProgressNote oldProgress) {
		super();
		d_nextDoorInPath = nextDoor;
		Pair<Boolean, Double> retval = isMakingProgress(kb, agent, oldProgress, nextDoor, distToGoal);
		this.d_makingProgress = retval.v1;
		this.d_minDistToGoal = retval.v2;
	}

	private static Pair<Boolean, Double> isMakingProgress(KB kb, OccAgent agent, IProgressNote oldProgress, ANode nextDoorInPath, double distToGoal) {
		// If the prev is not our class then this is the first progress call.
		// So  it's defaulted to true.
		if ( ! (oldProgress instanceof SeekProgressNote))
			return new Pair<>(true, distToGoal);
		// If the nextDoorInPath isn't the same then it makes sense that pathfinding will change
		// and thus path length can be foggy or misleading.
		if (nextDoorInPath != ((SeekProgressNote)oldProgress).d_nextDoorInPath)
			return new Pair<>(true, distToGoal);
		// If the distToGoal is closer then it is making progress.
		if (distToGoal < ((SeekProgressNote)oldProgress).d_minDistToGoal)
			return new Pair<>(true, distToGoal);
		// If the nextDoor exists and is known closed, or the agent is queued at it,
		// then being close to the door counts as making progress.
		final double prevDist = ((SeekProgressNote)oldProgress).d_minDistToGoal;
		// Counts as progress within two geometry radii of any edge of the next door, e.g. radius
		// 0.25 gives 0.5. The door must have at least one edge, or getAsDouble throws. The minimum
		// distance is carried over unchanged.
		Function<Double,Pair<Boolean,Double>> nearest = (minDist)-> {
			double d = Math.sqrt(nextDoorInPath.getDoorEdges().stream().mapToDouble(edge->Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, agent.getPos())).min().getAsDouble());
			return new Pair<>(d < 2 * agent.getGeometryRadius(), minDist);
		};
		if (nextDoorInPath != null && nextDoorInPath.getDoorStatus(kb, agent, false) == ANode.DoorStatus.CLOSED_KNOWN) {
			// An agent already in a transport node waiting on a closed transport door always
			// counts as progressing.
			if (nextDoorInPath.isTransportDoor() && agent.getOcc().curNode.isTransportNode())
				return new Pair<>(true, prevDist);
			return nearest.apply(prevDist);
		}
		if (nextDoorInPath != null && nextDoorInPath.doorQueue.isQueueable(kb, null) && nextDoorInPath.doorQueue.contains(agent))
			return nearest.apply(prevDist);
		// Every check failed so it makes sense to assume it's probably stuck.
		return new Pair<>(false, prevDist);
	}

	@Override
	public boolean isMakingProgress(KB kb, Object agent, IProgressNote oldProgress) {
		return d_makingProgress;
	}
}
