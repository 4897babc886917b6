/*
 * A global steering target that is reached by getting through any usable door of a fixed, ordered
 * set of rooms. It never yields local targets; its work is in getDistFromLocalTarget, which builds
 * a triangle filter, asks the agent for a door-to-goal path filter, turns that filter into an edge
 * goal over the target rooms' doors, and hands the search to the knowledge base's path estimates.
 * The triangle filter and the last goal are held in transient fields: the goal is rebuilt whenever
 * the path filter differs or invalidate has cleared it. When no door passes the filter, the
 * InvalidGoal sentinel short-circuits to a no-path answer.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.CompletedFuture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/** Path filtering isn't dynamically updated. */
public class RoomTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Equality and hashing depend only on this set; each room appears once, compared by identity
	 * when the set was built here.
	 */
	public final Set<ANode> targetRooms;
	
	/** Note: the collection is required to be ordered. */
	public RoomTarget(final Collection<? extends ANode> list) {
		// A Set argument is stored as given, not copied; any other collection is copied in order,
		// dropping repeated nodes.
		assert Util.isOrdered(list);
		targetRooms = list instanceof Set ? (Set<ANode>)list : new LinkedIdentityHashSet<ANode>(list);
	}
	
	/** For caching... */
	private transient CachedValue<Predicate<Tri>> d_triFilter = new CachedValue<Predicate<Tri>>();
	
	/**
	 * Transient fields are skipped by default deserialization, so the cache would be null after
	 * loading without this reset.
	 */
	private void readObject(final ObjectInputStream is) throws ClassNotFoundException, IOException {
		is.defaultReadObject();
		d_triFilter = new CachedValue<Predicate<Tri>>();
	}
	
	@Override
	public boolean equals(final Object o) {
		return o == this || o instanceof RoomTarget && ((RoomTarget)o).targetRooms.equals(targetRooms);
	}
	
	@Override
	public int hashCode() {
		return 0xdf32fee3 ^ targetRooms.hashCode();
	}
	
	@Override
	public boolean isStatic(final KB kb) {
		return true;
	}
	
	@Override
	public int update(final KB kb, final OccAgent agent) {
		return 0;
	}
	
	@Override
	public void invalidate() {
		// Clearing both forces the next getGoal call to rebuild the goal from the current doors
		// and filter.
		d_prevGoal = null;
		d_prevPathFilter = null;
	}
	
	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(
			final KB kb, final OccAgent agent, final ANode body) {
		return Collections.emptyList();
	}
	
	@Override
	public boolean isLocalTarget(final ILocalTarget target) {
		return false;
	}
	
	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(
			final KB kb, final OccAgent agent, final LocalDoorTarget ld, final ANode body
	)	{
		// The supplier always rejects closed triangles and adds elevator rejections only when at
		// least one target room is a transport node.
		final Predicate<PathChange> pathFilter = agent.generatePathFilter(kb, d_triFilter.get(() -> {
			Predicate<Tri> triFilter = TriFilters.rejectClosed();
			if (targetRooms.stream().anyMatch(n -> n.isTransportNode())) {
				// Reject pickup nodes of the target elevators' levels, unless they are targets themselves
				final Set<Elevator> elevators = new IdentityHashSet<Elevator>();
				final Set<ANode> reject = new LinkedIdentityHashSet<ANode>();
				for (final ANode room : targetRooms) {
					final ElevatorLevel tLevel = room.getElevatorLevel();
					// The elevators set makes each elevator's levels scanned once even when
					// several target rooms belong to it. For example, if the target is the level-2
					// pickup node of an elevator serving three levels, the level-1 and level-3
					// pickup nodes are rejected.
					if (tLevel != null && elevators.add(tLevel.getElevator())) {
						for (final ElevatorLevel level : tLevel.getElevator().getLevels()) {
							if (!targetRooms.contains(level.pickupNode)) {
								reject.add(level.pickupNode);
							}
						}
					}
				}
				// With no nodes to reject the plain closed-triangle filter is kept, avoiding an
				// extra predicate layer.
				if (!reject.isEmpty()) {
					final Predicate<Tri> rejectNode = TriFilters.filterNodes(Filters.reject(reject));
					triFilter = Predicates.and(triFilter, rejectNode);
				}
			}
			return triFilter;
		}), EdgeFilters.acceptAll(), PathFilterType.DOOR_TO_GOAL);
		final PathGen.IPathGoal goal = getGoal(pathFilter);
		// Skips the estimator entirely, returning an already completed future that reports no path
		// from this door.
		if (goal instanceof InvalidGoal) {
			return new CompletedFuture<Estimate.DoorToGoalValue>(Estimate.DoorToGoalValue.noPath(ld.door, goal));
		}
		return kb.getPathEstimates().doorToGoalDistance(ld.door, goal, body, pathFilter);
	}
	
	// Cached goal and the path filter it was made for
	private transient PathGen.IPathGoal d_prevGoal;
	private transient Predicate<PathChange> d_prevPathFilter;
	
	protected PathGen.IPathGoal getGoal(final Predicate<PathChange> pathFilter) {
		// Goals are reused as long as the new filter is equal to the one the cached goal was built
		// with; the first call and any call after invalidate always rebuild.
		if (d_prevGoal == null || !Objects.equals(pathFilter, d_prevPathFilter)) {
			d_prevGoal = makeGoal(pathFilter);
			d_prevPathFilter = pathFilter;
		}
		return d_prevGoal;
	}
	
	protected PathGen.IPathGoal makeGoal(final Predicate<PathChange> pathFilter) {
		final Set<WingedEdge> doors = new LinkedIdentityHashSet<WingedEdge>();
		for (final ANode room : targetRooms) {
			for (final WingedEdge door : room.getDoorEdges()) {
				// Exit doors and edges whose two sides lie in the same node cannot lead into the
				// room, so they never become goal edges.
				if (!door.isExit() && door.getNode1() != door.getNode2()) {
					// Chooses the triangle on the target room's side, so the filter judges the
					// crossing as seen from inside that room.
					final Tri t = door.t1.node == room ? door.t1 : door.t2;
					if (pathFilter.test(new PathChange(t, door))) {
						doors.add(door);
					}
				}
			}
		}
		// Every door was filtered out, so the sentinel is returned and callers treat the target as
		// unreachable.
		if (doors.isEmpty()) {
			return InvalidGoal.INSTANCE;
		}
		return PathGen.newEdgeGoal(doors);
	}
}
