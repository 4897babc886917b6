/*
 * Plans paths for an occupant travelling in a group, choosing among three sub-planners: seek the
 * goal, follow a fixed group leader, or catch up with the nearest member that is still connected
 * to the group's leader. update() limits how often this is recomputed. When a recompute is due,
 * updateState classifies the agent with findState, records whether the agent is in the way, and
 * sets the group's disconnected flag. getDesiredPlanner then picks a planner, and update and
 * getPath are delegated to it. The OccGroup is shared state: agents write in-the-way and
 * disconnect flags to it, and read rankings, hearing distance and speed settings from it. The
 * nested steering classes use d_state and d_speedState to cap, scale or zero velocity.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathChange;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;

public class RegroupPlanner implements IPathPlanner, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Minimum number of sim seconds between state and planner recalculations in update(). This
	 * limit is skipped when the call is forced, the group changed, no state exists yet, or the
	 * current planner reports a change.
	 */
	private static final double UPDATE_INTERVAL = 2.0;
	/**
	 * Minimum sim seconds between reachability recomputations in updateUnreachableGroupMembers.
	 */
	private static final double UPDATE_UNREACHABLE_INTERVAL = 5.0;
	/**
	 * isInTheWay caches its result for this many sim seconds.
	 */
	private static final double SENSES_UPDATE_INTERVAL = 1.0;
	/**
	 * While the agent follows the closest connected occupant, its goal distance is refreshed at
	 * most this often.
	 */
	private static final double DIST_TO_GOAL_UPDATE_INTERVAL = 5.0;
	/**
	 * Delay before disconnected members are checked again, once every one of them was found stuck
	 * or lost.
	 */
	private static final double DISCONNECTED_UPDATE_INTERVAL = 1.0;
	/**
	 * Read from a system property and defaults to 0. At 0, any waiting non-member counts as a
	 * blocker. Otherwise only slow non-members count, tested against max(1 - factor, 0.01); for
	 * example, a factor of 0.3 gives 0.7.
	 */
	private static final double COHESION_FACTOR = theUtil.getSystemDouble("RegroupPlanner.COHESION_FACTOR", 0.0);

	/**
	 * findState produces the values. CONNECTED means every member is connected to the temp leader
	 * and the group is ready. LEADER_SIDE means this agent is in the temp leader's connected set.
	 * NON_LEADER_SIDE means it is outside that set.
	 */
	public enum State {
		CONNECTED,
		DISCONNECTED_LEADER_SIDE,
		DISCONNECTED_NON_LEADER_SIDE
	}

	// STATE
	private final OccAgent d_agent;
	/**
	 * Null until the first update and after a group change; a null value forces a state recompute.
	 */
	private State d_state;
	private double d_lastStateUpdateTime = -Double.MAX_VALUE; // last time doing a state update
	private double d_lastUpdateStateTime = Double.NEGATIVE_INFINITY; // last time the d_state was recalculated (used to avoid recalculating
																		// for the same sim time)
	private boolean d_newState; // the last calculated d_state has been different than the previous one

	// recalculated every UPDATE_UNREACHABLE_INTERVAL sim seconds, it discards members that are
	// unreachable from the others
	private Set<OccAgent> d_unreachableGroupMembers = new HashSet<>();
	/**
	 * Starting at -Double.MAX_VALUE makes the first time check pass, because adding the interval
	 * to it still gives -Double.MAX_VALUE.
	 */
	private double d_lastUpdateUnreachableTime = -Double.MAX_VALUE;

	// PATHS
	private final IPathPlanner d_goalPathPlanner; // always tries to reach the goal
	private IPathPlanner d_goToLeaderPlanner; // only if there is a fixed leader
	/**
	 * Starts as the goal planner. After each recompute it is whichever planner getDesiredPlanner
	 * returned.
	 */
	private IPathPlanner d_currentPlanner;
	private OccAgent d_tempLeader; // the one to lead the whole group when d_state is different from CONNECTED

	private IPathPlanner d_goToClosestPlanner; // only on the non-leader side
	/**
	 * Target of d_goToClosestPlanner. The planner is rebuilt only when this occupant changes.
	 */
	private OccAgent d_closestOcc;

	/**
	 * NaN until first computed. Refreshed only while the agent follows the closest occupant, and
	 * published through getStatus.
	 */
	private double d_distToCurrentGoal = Double.NaN;
	private double d_distToCurrentGoalUpdateTime = -Double.MAX_VALUE;

	OccGroup d_group = null;
	/**
	 * Recomputed by updateSpeedState and read directly by the nested steering classes.
	 */
	SpeedState d_speedState = SpeedState.GO;
	/**
	 * 0 means no deferral. A nonzero value is the sim time until which findState skips re-checking
	 * the disconnected members, and it also signals to allDisconnectedStuck that every such member
	 * was stuck or lost.
	 */
	private double d_disconnectedTimer = 0;
	OccAgent d_fixedLeader;
	/**
	 * Snapshot of the group's readiness, taken on each initGroup call.
	 */
	boolean d_ready;
	boolean d_requiresLeader = false;
	/**
	 * Negative infinity makes the first isInTheWay call sense immediately.
	 */
	private double d_nextSensesUpdateTime = Double.NEGATIVE_INFINITY;
	private boolean d_isInTheWay;
	/**
	 * Set when a disconnected member examined in findState is lost. The scan stops at the first
	 * member that is neither lost nor stuck, so members after that one are not considered.
	 */
	private boolean d_membersLost;
	/**
	 * Set by doorCrossed and cleared when getDesiredPlanner consumes it.
	 */
	private boolean d_doorCrossed = false;

	/**
	 * Picks the constructor from the occupant's flags. A group leader is given itself as fixed
	 * leader.
	 */
	public static RegroupPlanner createRegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner) {
		if (agent.getOcc().isGroupLeader) {
			// the agent is the group leader, so it is its own fixed leader
			return new RegroupPlanner(agent, kb, goalPathPlanner, agent);
		} else if (agent.getOcc().occupantGroup.requiresLeader && !agent.getOcc().isGroupLeader) {
			// A member of a group that requires a leader takes the group's current leader as its
			// fixed leader.
			return new RegroupPlanner(agent, kb, goalPathPlanner, agent.getOcc().occupantGroup.getLeader());
		} else {
			// No fixed leader applies, so findState chooses a temp leader dynamically.
			return new RegroupPlanner(agent, kb, goalPathPlanner);
		}
	}

	private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner) {
		this(agent, kb, goalPathPlanner, null, false);
	}

	private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner, OccAgent goToGroupLeader) {
		this(agent, kb, goalPathPlanner, goToGroupLeader, true);
	}

	/**
	 * leader may be null. setFixedLeader ignores null, but d_requiresLeader is still set, so
	 * updateFixedLeader assigns the group leader on the next state update.
	 */
	private RegroupPlanner(
		OccAgent agent,
		KB kb,
		IPathPlanner goalPathPlanner,
		OccAgent leader,
		boolean requiresLeader) {
		d_agent = agent;

		if (requiresLeader) {
			setFixedLeader(leader);
			d_requiresLeader = true;
		}

		d_goalPathPlanner = goalPathPlanner;
		d_currentPlanner = d_goalPathPlanner;
		// d_group is still null at this point, so d_ready starts false.
		initGroup(agent, kb);
	}

	public boolean initGroup(OccAgent agent, KB kb) {
		// Readiness is read before d_group is reassigned. When the group changes, the value
		// therefore reflects the previous group, or false on the first call.
		d_ready = d_group != null && d_group.isReady();
		// Returns false when the occupant's group is unchanged; Objects.equals also treats two
		// nulls as equal.
		if (Objects.equals(d_group, agent.getOcc().occupantGroup)) return false;
		d_group = agent.getOcc().occupantGroup;

		return true;
	}

	static PointTarget newTarget(OccAgent a) { return new PointTarget(new ITpSource.AgentTpSource(a)); }

	private void setFixedLeader(OccAgent fixedLeader) {
		if (fixedLeader == null) return;
		d_fixedLeader = fixedLeader;
		// Builds a locally-quickest planner that moves this agent toward the leader, using
		// queue-size time estimates.
		d_goToLeaderPlanner = new LocallyQuickest(d_agent, new LocalTimeEstimate$QueueSizes(), newTarget(d_fixedLeader));
	}

	// the state and the desired planner are recalculated at most every UPDATE_INTERVAL sim seconds,
	// unless forced, the group changed or the current planner reports an update
	@Override
	public boolean update(KB kb, OccAgent agent, boolean force) {
		// A state recompute is forced when the caller forces it or no state exists yet.
		boolean stateUpdated = force || d_state == null;
		// whether the path has been updated
		boolean updated = force;
		// This must run before the interval test, so that a group change clears the state and
		// forces a recompute.
		boolean groupHasChanged = initGroup(agent, kb);
		boolean redoPlannerUpdate = true;
		if (groupHasChanged) {
			d_state = null;
			// Throttled branch, taken for example with the last update at t=10 and now t=11.5; at
			// t=12 the 2.0 difference is not below the interval, so this branch is skipped. Here
			// only the current planner is updated. If it reports a change, the code falls through
			// to recompute state, but the planner itself is not updated again unless the choice
			// changes.
			stateUpdated = true;
		} else if (d_currentPlanner != null && !stateUpdated && kb.getCurrentSimTime() - d_lastStateUpdateTime < UPDATE_INTERVAL) {
			// there was an update less than the interval length ago, continue like before
			redoPlannerUpdate = false;
			boolean plannerUpdated = d_currentPlanner.update(kb, agent, force);
			updateDistToGoal(kb, agent);
			stateUpdated = stateUpdated | plannerUpdated;
			updated = updated | plannerUpdated;
			// Nothing changed, so getDesiredPlanner is not consulted.
			if (!stateUpdated && !updated) { return false; }
		} else {
			stateUpdated = true;
		}
		IPathPlanner desiredPlanner = d_currentPlanner;
		if (stateUpdated) {
			d_lastStateUpdateTime = kb.getCurrentSimTime();
			updateState(agent, kb);
			desiredPlanner = getDesiredPlanner(kb, agent);
		}
		// The planner is updated when the choice changes, or whenever the interval-limited path
		// did not already update it.
		if (desiredPlanner != d_currentPlanner || redoPlannerUpdate) {
			d_currentPlanner = desiredPlanner;
			updated = updated | d_currentPlanner.update(kb, agent, force);
			if (desiredPlanner != d_currentPlanner) {
				// new planner, needs force update of distToGoal
				d_distToCurrentGoalUpdateTime = -Double.MAX_VALUE;
			}
			// Runs after the planner update, so a planner that was just chosen can refresh the
			// goal distance immediately.
			updateDistToGoal(kb, agent);
		}
		return updated;
	}

	/**
	 * Runs only while the agent follows the closest occupant, and at most every
	 * DIST_TO_GOAL_UPDATE_INTERVAL. It updates the goal planner without forcing and takes that
	 * path's length, including the transient part. A missing path gives infinity. Returns whether
	 * a refresh happened.
	 */
	private boolean updateDistToGoal(KB kb, OccAgent agent) {
		if (
			d_currentPlanner == d_goToClosestPlanner &&
				(kb.getCurrentSimTime() - d_distToCurrentGoalUpdateTime) >= DIST_TO_GOAL_UPDATE_INTERVAL) {
			d_distToCurrentGoalUpdateTime = kb.getCurrentSimTime();
			d_goalPathPlanner.update(kb, agent, false);
			IPath goalPath = d_goalPathPlanner.getPath(kb, agent, false);
			d_distToCurrentGoal = goalPath != null ? goalPath.length(true) : Double.POSITIVE_INFINITY;
			return true;
		}
		return false;
	}

	@Override
	public IStatus getStatus(KB kb, OccAgent agent) {
		// Other agents read this status in findState. For an agent that follows its closest
		// occupant, its own remaining distance measures the path to that occupant, so
		// remainingDistToGoal is used instead.
		if (d_currentPlanner == d_goToClosestPlanner) {
			return new PathToTempLeaderStatus(d_distToCurrentGoal);
		} else {
			return null;
		}
	}

	private IPathPlanner getDesiredPlanner(KB kb, OccAgent agent) {
		// Fixed-leader rules take precedence over the door flag and the state. With a leader
		// ranking of 3, an agent ranked 1 gets the goal planner and an agent ranked 5 gets the
		// leader planner.
		if (d_requiresLeader && d_fixedLeader != null && d_fixedLeader != agent) {
			// members ranked below the fixed leader seek the goal, the others go to the leader
			return d_group.getMembersRanking(agent) < d_group.getMembersRanking(d_fixedLeader) ? d_goalPathPlanner : d_goToLeaderPlanner;
		}
		// This branch is reached only when no fixed-leader rule applied; it returns the goal
		// planner once and clears the flag.
		if (d_doorCrossed) {
			// after crossing a door, head for the goal
			d_doorCrossed = false;
			return d_goalPathPlanner;
		}

		// d_state was set by updateState just before this call. CONNECTED and
		// DISCONNECTED_LEADER_SIDE both seek the goal.
		return switch (d_state) {
		case DISCONNECTED_NON_LEADER_SIDE -> {
			// go to the closest connected occ unless ranked below it
			yield d_group.getMembersRanking(agent) >= d_group.getMembersRanking(d_closestOcc) ? d_goToClosestPlanner : d_goalPathPlanner;
		}
			default -> d_goalPathPlanner;
		};
	}

	@Override
	public IPath getPath(KB kb, OccAgent agent, boolean ignoreTransients) {
		// Each begin is paired with an end on every return path, so the timing accumulator stays
		// balanced.
		Engine.TIME_ACCUM.begin("REGROUP PLANNER: GET PATH");
		IPath path = d_currentPlanner.getPath(kb, agent, ignoreTransients);
		if (d_currentPlanner == d_goToClosestPlanner) {
			// replace the current path with a path + tail
			path = (d_closestOcc == null || path == null) ? path : new PathToTempLeader(path, d_closestOcc);
		}
		Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
		return path;
	}

	protected boolean updateState(OccAgent agent, KB kb) {
		Engine.TIME_ACCUM.begin("REGROUP PLANNER: UPDATE STATE");
		// Calls from update and from RegroupPlannerWanderRoomSafe may arrive at the same sim time.
		// The second call returns the previous result without recomputing.
		if (d_lastUpdateStateTime == kb.getCurrentSimTime()) {
			Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
			return d_newState;
		}
		d_lastUpdateStateTime = kb.getCurrentSimTime();
		State state = findState(agent, kb);
		// This reads d_state, which still holds the previous state; the new state is assigned only
		// below.
		updateIsInTheWay(kb);
		// The group receives a disconnect request along with the current time.
		d_group.setDisconnected(groupShouldDisconnect(kb, agent, state), kb.getCurrentSimTime());
		Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
		if (state != d_state) {
			d_state = state;
			d_newState = true;
		} else {
			d_newState = false;
		}

		return d_newState;
	}

	/**
	 * Returns false when connected. When no deferral is active, it returns true. During a
	 * deferral, which means every disconnected member is stuck or lost, it returns false if a
	 * member is lost. Otherwise it returns true unless this agent is the temp leader and is in the
	 * way; isInTheWay returns false for every agent except the temp leader.
	 */
	private boolean groupShouldDisconnect(KB kb, OccAgent agent, State state) {
		if (state == State.CONNECTED) {
			return false;
		}
		if (!allDisconnectedStuck()) {
			return true;
		}
		if (d_membersLost) {
			return false;
		}
		return !isInTheWay(kb, true);
	}

	private boolean allDisconnectedStuck() {
		// A nonzero timer is set only when every disconnected member was stuck or lost.
		return !(d_disconnectedTimer == 0);
	}

	private State findState(OccAgent agent, KB kb) {
		// This runs first so that a leader change or a finished leader is reflected before the
		// temp leader is chosen.
		updateFixedLeader();
		updateUnreachableGroupMembers(kb);
		// The temp leader is the highest-ranking reachable member with the smallest finite
		// distance to the goal. With distances of 30 m, 12 m and infinity, the 12 m agent leads.
		if (d_fixedLeader == null) {
			// this block is for when there is no fixed leader between the group
			double minDistToGoal = Double.MAX_VALUE;
			OccAgent leader = null;
			for (OccAgent occ : d_group.getHighestRankingAgents()) {
				if (d_unreachableGroupMembers.contains(occ)) {
					// it was already decided that this agent can not be used as leader
					continue;
				}
				double distToGoal = occ.getPathStatus().plannerStatus instanceof PathToTempLeaderStatus ptl ?
					ptl.remainingDistToGoal :
					occ.getRemainingDistance();
				if (Double.isFinite(distToGoal) && distToGoal < minDistToGoal) {
					minDistToGoal = distToGoal;
					leader = occ;
				}
			}

			if (leader != null && !Objects.equals(leader, d_tempLeader)) {
				d_tempLeader = leader;
			}
			// No candidate has a finite distance. The agent is treated as connected and keeps its
			// previous temp leader.
			if (leader == null) {
				return State.CONNECTED;
			}
		} else {
			d_tempLeader = d_fixedLeader;
		}
		// Flood-fills outward from the temp leader, using the group's current hearing distance.
		Set<OccAgent> connectedOccs = getOccsConnectedTo(d_tempLeader, d_group.getMembers(), d_group.getCurrentMaxDist());
		// Re-evaluates when no deferral is set or the deferral has expired. If every disconnected
		// member is stuck or lost at t=20, the check is skipped until t=21.
		if (d_disconnectedTimer == 0 || d_disconnectedTimer <= kb.getCurrentSimTime()) {
			if (connectedOccs.size() < d_group.getMembers().size()) {
				Set<OccAgent> disconnectedOccs = new LinkedHashSet<>(d_group.getMembers());
				disconnectedOccs.removeAll(connectedOccs);
				boolean allDisconnectedStuck = true;
				d_membersLost = false;
				for (OccAgent disconOcc : disconnectedOccs) {
					if (disconOcc.isLost()) {
						d_membersLost = true;
					}
					if (!disconOcc.isLost() && !disconOcc.isStuck(kb)) {
						allDisconnectedStuck = false;
						break;
					}
				}
				if (allDisconnectedStuck) {
					d_disconnectedTimer = kb.getCurrentSimTime() + DISCONNECTED_UPDATE_INTERVAL;
				} else {
					d_disconnectedTimer = 0;
				}
			} else {
				d_disconnectedTimer = 0;
			}
		}

		// A group that is not ready never counts as CONNECTED. In that case an agent in the
		// connected set reports LEADER_SIDE.
		if (connectedOccs.size() == d_group.getMembers().size() && d_ready) {
			return State.CONNECTED;
		} else if (connectedOccs.contains(agent)) {
			return State.DISCONNECTED_LEADER_SIDE;
		} else {
			// try to find the closest agent connected to the temp leader
			OccAgent agentClosestAlreadyConnected = getClosestOcc(agent, connectedOccs, kb.getParams().local_tail_tol_frac);
			// The planner is rebuilt only when the closest occupant changes, so the existing
			// planner keeps its state otherwise.
			if (agentClosestAlreadyConnected != null && !Objects.equals(agentClosestAlreadyConnected, d_closestOcc)) {
				d_closestOcc = agentClosestAlreadyConnected;
				d_goToClosestPlanner = new LocallyQuickest(agent, new LocalTimeEstimate$QueueSizes(), newTarget(d_closestOcc));
			}
			if (agentClosestAlreadyConnected == null) {
				d_closestOcc = null;
			}
			return State.DISCONNECTED_NON_LEADER_SIDE;
		}
	}

	/**
	 * Marks each member that some other member, standing in a different node, cannot reach. Such
	 * members are excluded as temp-leader candidates in findState.
	 */
	private void updateUnreachableGroupMembers(KB kb) {
		if (d_fixedLeader != null) {
			// with a fixed leader, no need to update the unreachable agents
			return;
		}
		if (kb.getCurrentSimTime() < d_lastUpdateUnreachableTime + UPDATE_UNREACHABLE_INTERVAL) {
			// not time to update yet
			return;
		}
		d_lastUpdateUnreachableTime = kb.getCurrentSimTime();
		d_unreachableGroupMembers.clear();
		ANode node = null;
		boolean sameRoom = true;
		// If every member stands in the same node, the set stays empty after the clear above.
		for (OccAgent mate : d_group.getMembers()) {
			if (node == null) {
				node = mate.getOcc().curNode;
				continue;
			}
			if (node != mate.getOcc().curNode) {
				sameRoom = false;
				break;
			}
		}
		if (sameRoom) {
			// no need to check if they are all at the very same room
			return;
		}
		// Each member gets a path filter that rejects closed triangles. The filters are built
		// sequentially before any task is submitted.
		Predicate<Tri> filter = TriFilters.rejectClosed();
		Map<OccAgent, Predicate<PathChange>> map = new HashMap<>(d_group.getMembers().size());
		for (OccAgent agent : d_group.getMembers()) {
			map.put(agent, agent.generatePathFilter(kb, filter, EdgeFilters.acceptAll(), PathFilterType.TRANSIENT));
		}
		List<Pair<OccAgent, Future<Boolean>>> list = new ArrayList<>(d_group.getMembers().size());

		ExecutorService executor = kb.getGroupExecutorWorker();
		for (OccAgent agent : d_group.getMembers()) {
			// One task per member. It checks that every mate in a different node can reach this
			// member, using that mate's filter, and fails on the first unreachable mate.
			Future<Boolean> result = executor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					PointTarget target = newTarget(agent);
					for (OccAgent mate : d_group.getMembers()) {
						if (mate == agent) { continue; }
						if (mate.getOcc().curNode == agent.getOcc().curNode) { continue; }
						Predicate<PathChange> predicate;
						synchronized (map) { predicate = map.get(mate); }
						if (!target.isReachable(kb, mate, predicate)) { return false; }
					}
					return true;
				}
			});
			list.add(new Pair<>(agent, result));
		}

		// Blocks on each result in submission order. A failing task is rethrown wrapped in a
		// RuntimeException. Because the timestamp was already set, no new attempt is made until
		// the interval passes.
		for (Pair<OccAgent, Future<Boolean>> pair : list) {
			boolean reachable;
			try {
				reachable = pair.v2.get();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			if (!reachable) { d_unreachableGroupMembers.add(pair.v1); }
		}

		if (d_unreachableGroupMembers.size() == d_group.getMembers().size()) {
			// no agent can reach all the others, it is not possible to decide,
			// so all agents are treated as reachable
			d_unreachableGroupMembers.clear();
		}
	}

	private void updateFixedLeader() {
		// With a leader requirement, the fixed leader follows the group's current leader. A null
		// leader is ignored by setFixedLeader.
		if (d_requiresLeader && (d_fixedLeader == null || d_fixedLeader != d_group.getLeader())) {
			// the group leader has changed
			setFixedLeader(d_group.getLeader());
		} else if (d_fixedLeader != null && d_fixedLeader.isDone()) {
			// Once the fixed leader is done, the leader requirement is dropped for good, and
			// findState returns to choosing temp leaders dynamically.
			d_requiresLeader = false;
			d_fixedLeader = null;
			d_goToLeaderPlanner = null;
		}
	}

	/**
	 * The score is 2 × (distance / largest candidate distance) + the angle between the seek
	 * curve's start tangent and the direction to the occupant; the lowest score wins. For
	 * candidates at 4 m with angle 0.2 and at 8 m with angle 0.1: 1.2 against 2.1, so the 4 m one
	 * wins.
	 */
	private OccAgent getClosestOcc(OccAgent agent, Set<OccAgent> possibleOccs, double local_tail_tol_frac) {
		double maxDist = -Double.MAX_VALUE;
		BiFunction<Double, Double, Double> valFn = (dist, angDiff) -> 2 * dist + angDiff;

		OccAgent closestOcc = null;
		Point3d pp = agent.getPos();
		for (OccAgent occ : possibleOccs) {
			double dist = pp.distance(occ.getPos());
			if (dist > maxDist) { maxDist = dist; }
		}
		IParametric3D curve = agent.getSeekCurve();
		Vector3d pathTangent = curve != null ? curve.getTangent(0) : null;
		double tanNorm = pathTangent != null ? pathTangent.length() : Double.NaN;
		double lastVal = Double.MAX_VALUE;
		for (OccAgent occ : possibleOccs) {
			Point3d opp = occ.getPos();
			double dist = pp.distance(opp) / maxDist;
			double theta = Math.PI;
			if (curve != null) {
				// it has a path so it will consider angle diffs to try to make a more natural transition 
				Vector3d diff = Util3D.vector(pp, opp);
				// The angle is used only when the tangent is nonzero and the occupant is on the
				// same level.
				if (!theUtil.eq0(tanNorm, 1e-4) && theUtil.eq0(diff.z, 1e-4)) {
					// otherwise the angle stays at Pi
					theta = Inter.angleAbs(pathTangent, diff);
				}
			}
			double val = valFn.apply(dist, theta);
			if (val < lastVal) {
				lastVal = val;
				closestOcc = occ;
			}
		}
		// Keeps the previous closest occupant unless the new one is clearly closer. The tolerance
		// is max(2 × radius, larger distance × frac). With a radius of 0.25, old and new distances
		// of 6 and 5.7, and frac 0.1, the tolerance is 0.6, so the old one is kept.
		if (closestOcc != null && d_closestOcc != null) {
			if (closestOcc != d_closestOcc) {
				// keep the previous closest occ if the new one is not clearly closer
				double minDstToRadius = agent.getOccupantRadius() * 2;
				double oldDist = d_closestOcc.getPos().distance(pp);
				double abDest = closestOcc.getPos().distance(pp);
				if (theUtil.eq(oldDist, abDest, Math.max(minDstToRadius, Math.max(oldDist, abDest) * local_tail_tol_frac))) {
					// forcing stability of the new temporal leader
					closestOcc = d_closestOcc;
				}
			}
		}

		return closestOcc;
	}

	/**
	 * Breadth-first flood from agent. An occupant joins when gap² + dz² to some explored occupant
	 * is at most hearDist². The returned set always contains agent. With hearDist 3: gap 2 and dz
	 * 2 give 8 ≤ 9 and connect; gap 2.5 and dz 2 give 10.25 and do not.
	 */
	private static Set<OccAgent> getOccsConnectedTo(
		OccAgent agent,
		Set<OccAgent> possibleOccs,
		double hearDist) {
		Set<OccAgent> exploring = new LinkedHashSet<>();
		Set<OccAgent> remaining = new LinkedHashSet<>(possibleOccs);
		remaining.remove(agent);
		Set<OccAgent> explored = new LinkedHashSet<>();
		exploring.add(agent);
		// Squared once here, so every comparison avoids a square root.
		hearDist = hearDist * hearDist;
		while (!exploring.isEmpty()) {
			final Set<OccAgent> toExplore = new LinkedHashSet<>();
			final Set<OccAgent> beingExplored = new LinkedHashSet<>();
			for (OccAgent explorer : exploring) {
				if (explored.contains(explorer)) continue;
				Set<OccAgent> rem = new LinkedHashSet<>();
				for (OccAgent next : remaining) {
					if (explored.contains(next)) continue;
					if (exploring.contains(next)) continue;
					double dist = Math.pow(Inter.getOccGap(explorer.getShape(), next.getShape()), 2)
						+ Math.pow(explorer.getPos().z - next.getPos().z, 2);
					if (dist <= hearDist) {
						toExplore.add(next);
						rem.add(next);
					}
				}
				// Removing joined occupants from remaining means each one is queued once.
				remaining.removeAll(rem);
				beingExplored.add(explorer);
				explored.add(explorer);
			}
			// The next frontier is the newly found occupants; the explorers just processed are
			// dropped.
			exploring.addAll(toExplore);
			exploring.removeAll(beingExplored);
		}

		return explored;
	}

	@Override
	public void doorCrossed(double simTime, OccAgent agent, DoorQueue qToCross) {
		// notify the current planner and the other known planners once each
		d_doorCrossed = true;
		d_currentPlanner.doorCrossed(simTime, agent, qToCross);
		// The equality checks ensure no planner is notified twice when it is also the current one.
		if (!d_currentPlanner.equals(d_goalPathPlanner)) { d_goalPathPlanner.doorCrossed(simTime, agent, qToCross); }
		if (d_goToClosestPlanner != null && !d_currentPlanner.equals(d_goToClosestPlanner)) {
			d_goToClosestPlanner.doorCrossed(simTime, agent, qToCross);
		}
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
		return d_currentPlanner.getTransientEdgeFilter(kb, agent);
	}

	public boolean seeksGoal() {
		return this.d_currentPlanner == this.d_goalPathPlanner;
	}

	public State getState() {
		return d_state;
	}

	/**
	 * Falls linearly from 1 to 0 over slowdownTime. An elapsed time of 1.5 with slowdownTime 6
	 * gives 0.75; 6 or more gives 0. A slowdownTime of 0 gives 0 at once.
	 */
	static double getSpeedFraction(double timeElapsed, double slowdownTime) {
		double fraction = slowdownTime != 0 ? 1 - Math.min(timeElapsed / slowdownTime, 1) : 0.0;
		assert 0 <= fraction && fraction <= 1;
		return fraction;
	}

	public double getMinVel() {
		return d_group.getMinVel();
	}

	/**
	 * Only an agent on the leader side obeys the group's SLOW_DOWN or STOP, and only when it is
	 * not in the way. Every other agent gets GO.
	 */
	public void updateSpeedState(KB kb, OccAgent agent) {
		OccGroup.SpeedState groupSpeedState = d_group.getSpeedState();
		d_speedState = SpeedState.GO;
		if (groupSpeedState == OccGroup.SpeedState.SLOW_DOWN) {
			if (d_state == State.DISCONNECTED_LEADER_SIDE) {
				d_speedState = isInTheWay(kb, false) ? SpeedState.GO : SpeedState.SLOW_DOWN;
			}
		} else if (groupSpeedState == OccGroup.SpeedState.STOP) {
			if (d_state == State.DISCONNECTED_LEADER_SIDE) {
				d_speedState = isInTheWay(kb, false) ? SpeedState.GO : SpeedState.STOP;
			}
		}
	}

	private void updateIsInTheWay(KB kb) {
		if (d_state != State.DISCONNECTED_LEADER_SIDE) {
			d_isInTheWay = false;
		} else {
			// Called for its side effect of refreshing the d_isInTheWay cache.
			isInTheWay(kb, false);
		}
		d_group.setInTheWay(d_agent, d_isInTheWay);
	}

	private boolean isInTheWay(KB kb, boolean onlyTempLeader) {
		// Returns false for non-temp-leaders without touching the cache.
		if (onlyTempLeader && d_agent != d_tempLeader) {
			return false;
		}
		if (kb.getCurrentSimTime() < d_nextSensesUpdateTime) {
			return d_isInTheWay;
		}

		// When the node requires leaving transport, the agent is in the way. The sense time is not
		// advanced, so this is checked on every call.
		if (d_agent.getOcc().curNode.shouldExitTransport()) {
			d_isInTheWay = true;
			return d_isInTheWay;
		}
		// The agent is in the way if a waiting occupant outside the group passes the
		// COHESION_FACTOR test.
		List<OccAgent> potentialBlockers = d_agent.getWaitingOccs(kb);
		Set<OccAgent> members = d_group.getMembers();
		d_isInTheWay = potentialBlockers.stream()
			.anyMatch(occ -> !members.contains(occ) &&
				(COHESION_FACTOR == 0 ||
					occ.isSlow(kb, occ.getAverageSpeedAlongPath(kb, 1), Math.max(1 - COHESION_FACTOR, 0.01))));
		d_nextSensesUpdateTime = kb.getCurrentSimTime() + SENSES_UPDATE_INTERVAL;

		return d_isInTheWay;
	}

	public OccAgent getTempLeader() {
		return d_tempLeader;
	}

	@Override
	public void setRoom(ANode r, OccAgent r_agent) {
		// Room changes are forwarded only to the goal and closest-occupant planners, and only when
		// they are LocallyQuickest.
		if (d_goalPathPlanner != null && d_goalPathPlanner instanceof LocallyQuickest) {
			((LocallyQuickest) d_goalPathPlanner).setRoom(r, r_agent);
		}
		if (d_goToClosestPlanner != null && d_goToClosestPlanner instanceof LocallyQuickest) {
			((LocallyQuickest) d_goToClosestPlanner).setRoom(r, r_agent);
		}
	}

	/**
	 * Delegates points and the target door to the wrapped path, and adds the temp leader's
	 * remaining distance to the lengths.
	 */
	static class PathToTempLeader implements IPath, Serializable {
		static final long serialVersionUID = 1L;

		public final IPath path;
		public final OccAgent tempLeader;

		public PathToTempLeader(IPath path, OccAgent tempLeader) {
			this.path = path;
			this.tempLeader = tempLeader;
		}

		@Override
		public int getNumPoints(boolean remaining) {
			return path.getNumPoints(remaining);
		}

		@Override
		public IPathSeek pointAt(int idx) {
			return path.pointAt(idx);
		}

		@Override
		public Pair<ANode, DoorDir> getTargetDoor() {
			return path.getTargetDoor();
		}

		@Override
		public double length(boolean includeTransientDrip) {
			double length = path.length(includeTransientDrip);
			// The tail is added only when the transient part is included. A tail that is not
			// finite is skipped.
			if (includeTransientDrip) {
				double tailDist = tempLeader.getRemainingDistance();
				if (Double.isFinite(tailDist)) { length += tailDist; }
			}
			return length;
		}

		@Override
		public double fuzzyLength() {
			// Unlike length, this always adds a finite tail.
			double length = path.fuzzyLength();
			double tailDist = tempLeader.getRemainingDistance();
			if (Double.isFinite(tailDist)) { length += tailDist; }
			return length;
		}
	}

	static class PathToTempLeaderStatus implements IStatus {
		static final long serialVersionUID = 1L;
		public final double remainingDistToGoal;

		public PathToTempLeaderStatus(double remainingDistToGoal) {
			this.remainingDistToGoal = remainingDistToGoal;
		}
	}

	/**
	 * Steering that caps the desired velocity at the group's minimum velocity, except on the
	 * non-leader side, where it is uncapped. The result is then scaled or zeroed according to the
	 * agent's speed state.
	 */
	public static class RegroupPlannerMoveToGoal extends MoveToGoal {
		private static final long serialVersionUID = 7263847112620696868L;

		private RegroupPlanner pathPlanner;

		public RegroupPlannerMoveToGoal(KB kb, OccAgent occ, RegroupPlanner pathPlanner) {
			super(kb, occ, pathPlanner);
			this.pathPlanner = pathPlanner;
		}

		@Override
		public Steer steer(KB kb, OccAgent occ, SeekCurve seek) {
			// Refreshes the group and speed state before reading them, because steering can run
			// between planner updates.
			pathPlanner.initGroup(occ, kb);
			pathPlanner.updateSpeedState(kb, occ);
			double maxVel = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ?
				pathPlanner.getMinVel() :
				Double.MAX_VALUE;
			switch (pathPlanner.d_speedState) {
			case GO:
				Vector3d desiredVel = clampVel(getDesiredVel(seek.curve, occ.getOcc(), kb), maxVel);
				Vector3d orient = LookAtUtil.orientToTargetIfVisible(
					kb,
					occ.getOcc().lookAtSource,
					occ,
					() -> desiredVel);
				return new Steer(
					null,
					seek,
					desiredVel,
					orient,
					occ.getOcc().priority,
					1,
					Filters.acceptAll(),
					false,
					true,
					new OccAgent[0]);
			case SLOW_DOWN:
				double speedFraction = getSpeedFraction(
					kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart,
					pathPlanner.d_group.slowdownTime);
				Vector3d desiredVel1 = clampVel(getDesiredVel(seek.curve, occ.getOcc(), kb), maxVel);
				// A clamped speed of 1.2 m/s with a fraction of 0.5 becomes 0.6 m/s.
				desiredVel1.scale(speedFraction);
				Vector3d orient1 = LookAtUtil.orientToTargetIfVisible(
					kb,
					occ.getOcc().lookAtSource,
					occ,
					() -> desiredVel1);
				return new Steer(
					null,
					seek,
					desiredVel1,
					orient1,
					occ.getOcc().priority,
					1,
					Filters.acceptAll(),
					false,
					true,
					new OccAgent[0]);
			case STOP:
				// zero velocity no matter who is who
				Vector3d desiredVel2 = new Vector3d(0, 0, 0);
				Vector3d orient2 = LookAtUtil.orientToTargetIfVisible(
					kb,
					occ.getOcc().lookAtSource,
					occ,
					() -> desiredVel2);
				return new Steer(
					null,
					seek,
					desiredVel2,
					orient2,
					occ.getOcc().priority,
					1,
					Filters.acceptAll(),
					false,
					true,
					new OccAgent[0]);
			}
			return null;
		}

		/**
		 * Mutates and returns the same vector. Examples: 3 m/s with a maximum of 1.5 is scaled to
		 * 1.5 in the same direction; a maximum of Double.MAX_VALUE never clamps.
		 */
		private Vector3d clampVel(Vector3d vel, double maxVel) {
			if (vel.length() <= maxVel) { return vel; }
			vel.normalize();
			vel.scale(maxVel);
			return vel;
		}
	}

	public static class RegroupPlannerSeek extends Seek {
		private static final long serialVersionUID = -6204531103519145474L;

		private final double leaderComfortDistance = 1;
		private final RegroupPlanner pathPlanner;
		private final WanderRoom wanderRoom;

		public RegroupPlannerSeek(KB kb, OccAgent occ, RegroupPlanner pathPlanner) {
			super(kb, occ, pathPlanner, Double.NaN, null);
			this.pathPlanner = pathPlanner;
			// Wandering is confined to the node the occupant stood in when this seek was created.
			wanderRoom = new WanderRoom(kb, occ, Collections.singleton(occ.getOcc().curNode), true);
		}

		@Override
		protected double calcSeekSpeed(KB kb, OccInfo destInfo, IParametric3D seek) {
			// Members other than the leader stop when they are within leaderComfortDistance of the
			// fixed leader.
			if (pathPlanner.d_requiresLeader &&
				pathPlanner.d_fixedLeader != null &&
				destInfo.oa != pathPlanner.d_fixedLeader &&
				destInfo.oa.getPos().distance(pathPlanner.d_fixedLeader.getPos()) < leaderComfortDistance) {
				// do not get too close, the comfortable gap is 1 meter.
				return 0;
			}
			pathPlanner.updateSpeedState(kb, destInfo.oa);
			// Same cap as in RegroupPlannerMoveToGoal; the non-leader side is uncapped.
			double maxVel = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ?
				pathPlanner.getMinVel() :
				Double.MAX_VALUE;
			return switch (pathPlanner.d_speedState) {
			case GO -> Math.min(super.calcSeekSpeed(kb, destInfo, seek), maxVel);
			case SLOW_DOWN -> {
				double speedFraction = getSpeedFraction(
					kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart,
					pathPlanner.d_group.slowdownTime);
				yield Math.min(super.calcSeekSpeed(kb, destInfo, seek), maxVel) * speedFraction;
			}
			case STOP -> 0.0;
			};
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
			pathPlanner.initGroup(occ, kb);
			// Until the group is ready, the occupant wanders its start room. A wander result that
			// is seeking is rebuilt with false as its last argument.
			if (!pathPlanner.d_ready) {
				SeekCurve wander = wanderRoom.generateSeekCurve(kb, occ);
				return wander.seeking ?
					new SeekCurve(wander.curve, wander.wallSlider, wander.transientPathFilter, false) :
					wander;
			}
			return super.generateSeekCurve(kb, occ);
		}

		@Override
		public SeekInfo getSeekInfo(KB kb, OccInfo destInfo, SeekCurve curve) {
			// Follows the same readiness switch as generateSeekCurve, so the seek info matches the
			// curve.
			if (!pathPlanner.d_ready) {
				return wanderRoom.getSeekInfo(kb, destInfo, curve);
			}
			return super.getSeekInfo(kb, destInfo, curve);
		}
	}

	/**
	 * When the occupant's path follow uses a RegroupPlanner, a disconnected group makes the
	 * occupant seek through that planner instead of wandering.
	 */
	public static class RegroupPlannerWanderRoomSafe extends WanderRoomSafe {
		private static final long serialVersionUID = 1384457388754393283L;

		private final RegroupPlanner d_regroupPlanner;
		private final Seek d_regroupSeek;
		private final PathFollow d_pathFollow;

		public RegroupPlannerWanderRoomSafe(
			OccAgent occ,
			KB kb,
			ISeekCalc calc,
			Collection<ANode> room,
			IPathPlanner pathPlanner) {
			super(calc, room, pathPlanner);
			d_pathFollow = occ.getPathFollow();
			if (occ.getPathFollow() == null || !(occ.getPathFollow().getPathPlanner() instanceof RegroupPlanner)) {
				d_regroupPlanner = null;
				d_regroupSeek = null;
			} else {
				d_regroupPlanner = (RegroupPlanner) occ.getPathFollow().getPathPlanner();
				// A plain Seek over the regroup planner, without the speed rules of
				// RegroupPlannerSeek.
				d_regroupSeek = new Seek(kb, occ, d_regroupPlanner, Double.NaN, null);
			}
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent occ) throws LostException {
			if (d_regroupPlanner == null) {
				return super.generateSeekCurve(kb, occ);
			}
			// Refreshes the state first. updateState ignores repeat calls at the same sim time.
			d_regroupPlanner.updateState(occ, kb);
			if (d_regroupPlanner.getState() == State.CONNECTED) {
				return super.generateSeekCurve(kb, occ);
			} else {
				return d_regroupSeek.generateSeekCurve(kb, occ);
			}
		}

		@Override
		public PathFollow getPathFollow(OccAgent occ) {
			return d_pathFollow;
		}
	}

	/**
	 * The agent's own speed mode, derived from OccGroup.SpeedState by updateSpeedState.
	 */
	enum SpeedState {
		GO,
		SLOW_DOWN,
		STOP
	}
}
