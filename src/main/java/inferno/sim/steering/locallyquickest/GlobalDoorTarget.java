/*
 * Represents a goal of passing through any one door in a fixed set of door nodes. The class never
 * changes that set after construction, so update and invalidate do nothing and isStatic always
 * returns true. getLocalTargets selects the set's doors that belong to the agent's current node
 * and wraps each one as a LocalDoorTarget. getDistFromLocalTarget asks the knowledge base's path
 * estimates for a door-to-goal distance toward a door goal that is built lazily from the same set.
 * Equality and the hash code depend only on the door set.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/*                                                                              
 * This class represents a set of doors that the agent is trying to get through 
 */
public class GlobalDoorTarget implements IGlobalTarget, Serializable {
	private static final long serialVersionUID = 1L;
	
	/** Door nodes that the agent wants access to */
	public final Set<ANode> doors;
	/**
	 * Built on first use by getGoal; being transient, it is rebuilt from doors after
	 * deserialization.
	 */
	private transient PathGen.IPathGoal d_goal;

	public GlobalDoorTarget(Collection<ANode> d) {
		assert Util.isOrdered(d);
		assert !d.isEmpty();
		// A Set argument is kept as given, so the caller's set is shared rather than copied; any
		// other collection is copied into a LinkedIdentityHashSet.
		this.doors = d instanceof Set ? (Set<ANode>)d : new LinkedIdentityHashSet<ANode>(d);
	}
	
	@Override public void invalidate() {}
	
	@Override public boolean isStatic(KB kb) { return true; }

	@Override
	public int update(KB kb, OccAgent a) { return 0; }

	@Override public boolean equals(Object obj) {
		return obj == this || obj instanceof GlobalDoorTarget && ((GlobalDoorTarget)obj).doors.equals(doors);
	}
	@Override public int hashCode() {
		// Uses only doors, matching equals, so equal targets always hash alike.
		return 0x0f323fa3 ^ doors.hashCode();
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent a, LocalDoorTarget t, ANode targetDoor) {
		// Closed triangles are excluded from the door-to-goal estimate; the agent merges this
		// filter into its own filter for the DOOR_TO_GOAL path type.
		Predicate<Tri> filter = TriFilters.rejectClosed();
		return kb.getPathEstimates().doorToGoalDistance(t.door, getGoal(), targetDoor, a.generatePathFilter(kb, filter, EdgeFilters.acceptAll(), PathFilterType.DOOR_TO_GOAL));
	}
	
	protected PathGen.IPathGoal getGoal() { 
		if (d_goal == null)
			d_goal = PathGen.newDoorGoal(doors); 
		return d_goal;
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent a, ANode currentNode) {
		// The shared empty list avoids an allocation when no door matches, and a real list is
		// created only on the first match, so callers must not add to the result.
		Collection<LocalDoorTarget> l = Collections.EMPTY_LIST;
		for(ANode d : doors)
			if (currentNode.getDoors().contains(d)) {
				if (l.isEmpty()) l = new ArrayList<LocalDoorTarget>();
				l.add(new LocalDoorTarget(d));
			}
		return l;
	}

	@Override public boolean isLocalTarget(ILocalTarget t) { return t instanceof LocalDoorTarget && doors.contains(((LocalDoorTarget)t).door); }

	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for(ANode d : doors) {
			// A length above 1 means at least one name follows the bracket, so the separator goes
			// only before the second and later names; doors A and B give "[A, B]".
			if (sb.length() > 1) sb.append(", ");
			sb.append(d.name);
		}
		sb.append(']');
		return sb.toString();
	}	
}
