package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import thunderheadeng.util.Pair;

public interface IGoalInstance
{
	/**
	 * Shared status whose end time is infinite. It is non-null, so the default isSeeking treats it
	 * as idle, not seeking.
	 */
	IdleInfo UNKNOWN_IDLE_STATUS = new IdleInfo(Double.POSITIVE_INFINITY);

	IGoal getGoal();

	default boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
	{
		return false;
	}

	boolean canInterrupt(KB kb, OccAgent agent);

	ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

	boolean isReached(KB kb, OccAgent agent);

	default Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent)
	{
		// An idle goal leaves the area null. The null second element means there is nothing for
		// resume to restore.
		RoomSeekArea area = null;
		if(isSeeking(kb, agent))
			area = getCurrentAreaAsRoom(kb, agent);

		return new Pair<>(area, null);
	}

	default boolean resume(KB kb, OccAgent agent, Object savedEndArea)
	{
		return false;
	}

	ISeekArea end(KB kb, OccAgent agent);

	default boolean isSeeking(KB kb, OccAgent agent)
	{
		// Only a null IdleInfo counts as seeking. Any IdleInfo, even the unknown one, counts as
		// idle.
		return getIdleInfo(kb, agent) == null;
	}

	IdleInfo getIdleInfo(KB kb, OccAgent agent);

	ISeekArea getSeekArea(KB kb, OccAgent agent);

	IProgressNote getProgress(KB kb, OccAgent agent);

	void doorCrossed(OccAgent agent, DoorQueue queue);

	default void preMove(KB kb, OccAgent agent, double dTime)
	{
	}

	/**
	 * @return Area to seek next, or {@code null} when there is none.
	 */
	default ISeekArea update(KB kb, OccAgent agent)
	{
		return null;
	}

	default void processLost(KB kb, OccAgent agent)
	{
	}

	default boolean isAlwaysTerminal()
	{
		return false;
	}

	/**
	 * Whether or not the agent performing this goal was immediate.
	 * 
	 * @return {@code true} if agent is or was in the middle of an immediate
	 *         goal.
	 */
	default boolean wasImmediate()
	{
		// Does NOT have to return the same thing as IGoal.isImmediate() in
		// implementations; by default the parent goal's value is used.
		return getGoal().isImmediate();
	}

	default boolean isSkippable(KB kb, OccAgent agent)
	{
		return false;
	}

	static IdleInfo idleStatus(double idleEndTime)
	{
		return new IdleInfo(idleEndTime);
	}

	static IdleInfo unknownIdleStatus()
	{
		return UNKNOWN_IDLE_STATUS;
	}

	static PointSeekArea getCurrentAreaAsPoint(KB kb, OccAgent agent)
	{
		return new PointSeekArea(agent.getLoc(), 0.5, 0);
	}

	/**
	 * Used as the end area for interrupted or finished seeking goals.
	 */
	static RoomSeekArea getCurrentAreaAsRoom(KB kb, OccAgent agent)
	{
		ISeekArea curSA = AiUtil.getCurrentSeekArea(kb, agent);
		ANode curLoc = agent.getOcc().curNode;
		// Keeps the whole destination set if the agent already stands in one of its rooms.
		// Otherwise it narrows to the current node alone. For example, with destinations {A, B}
		// and the agent in B, the result is {A, B}; with the agent in C, the result is {C}.
		Collection<ANode> collection = curSA.getDestinationRooms().contains(curLoc) ? curSA.getDestinationRooms() : Collections.singleton(curLoc);
		return new RoomSeekArea(collection);
	}

	class IdleInfo
	{
		public final double idleEndTime;

		/**
		 * @param idleEndTime
		 *            In sim time.
		 */
		public IdleInfo(double idleEndTime)
		{
			this.idleEndTime = idleEndTime;
		}
	}
}
