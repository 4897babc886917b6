/*
 * Holds a set of nodes that an occupant may not use, or may use exclusively, and turns it into
 * door, triangle and path-change predicates for routing. The reject flag chooses which of the two
 * readings of the node set applies. When elevatorsFromBehavior is set and the current goal is an
 * ElevatorGoal, the door and triangle filters also let through the elevators that goal names.
 * Restrictions from several sources are merged in place with add, and equals and hashCode compare
 * the same three fields.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoal;
import inferno.elevator.ElevatorGoal;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.NodeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class OccProfileSim$CompRestrictions
        implements Serializable {

    static final long serialVersionUID = 1L;

    public Set<ANode> nodes;

    public boolean reject; //false, means include only nodes in list

    public boolean elevatorsFromBehavior;

    public OccProfileSim$CompRestrictions(Set<ANode> nodes, boolean rejectNodes,
            boolean elevatorsFromBehavior) {
        this.nodes = nodes;
        this.reject = rejectNodes;
        this.elevatorsFromBehavior = elevatorsFromBehavior;
    }

    /**
     * Default is reject mode with an empty set, so no node is listed as excluded.
     */
    public OccProfileSim$CompRestrictions() {
        nodes = new HashSet<>();
        reject = true;
        elevatorsFromBehavior = false;
    }

    public Predicate<WingedEdge> getRestrictedDoorsFilter(IGoal currGoal) {
        Predicate<ANode> p = reject ? Filters.reject(nodes) : Filters.accept(nodes);
        // Widens the node filter with an OR, so the goal's elevator doors pass even when the node
        // list would exclude them.
        if (elevatorsFromBehavior && currGoal instanceof ElevatorGoal) {
            p = Predicates.or(p, NodeFilters.acceptElevatorDoors(
                    ((ElevatorGoal) currGoal).getElevatorFilter()));
        }
        return EdgeFilters.filterDoors(p);
    }

    public Predicate<Tri> getRestrictedCompsFilter(IGoal currGoal) {
        Predicate<ANode> p = reject ? Filters.reject(nodes) : Filters.accept(nodes);
        if (elevatorsFromBehavior && currGoal instanceof ElevatorGoal) {
            p = Predicates.or(p, NodeFilters.acceptElevators(
                    ((ElevatorGoal) currGoal).getElevatorFilter()));
        }
        return TriFilters.filterNodes(p);
    }

    /**
     * Yields rejectAll unless elevator access comes from behavior and the goal is not an
     * ElevatorGoal; only in that case does it give escapeElevator.
     */
    public Predicate<PathChange> getRestrictedPathFilter(IGoal currGoal) {
        return (!elevatorsFromBehavior || (currGoal instanceof ElevatorGoal))
                ? Filters.rejectAll() : PathFilters.escapeElevator();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OccProfileSim$CompRestrictions)) {
            return false;
        }
        return (reject == ((OccProfileSim$CompRestrictions) o).reject
                && elevatorsFromBehavior == ((OccProfileSim$CompRestrictions) o).elevatorsFromBehavior
                && nodes.equals(((OccProfileSim$CompRestrictions) o).nodes));
    }

    /**
     * Combines the same three fields that equals compares, so equal restrictions hash alike.
     */
    @Override
    public int hashCode() {
        return nodes.hashCode() + (reject ? 1 : 0)
                + (elevatorsFromBehavior ? 10 : 0);
    }

    /**
     * Merges r into this object in place, and a null r changes nothing. When the modes are equal,
     * the node sets are unioned. When the modes differ, the result is always include mode: an
     * include list drops r's rejected nodes, while a reject list becomes r's include list minus
     * its own nodes. For example, reject {A} plus include {A, B} gives include {B}.
     */
    public void add(OccProfileSim$CompRestrictions r) {
        if (r == null) {
            return;
        }
        if (reject == r.reject) {
            nodes.addAll(r.nodes);

        } else {
            if (!reject) {
                nodes.removeAll(r.nodes);
            }
            else {
                Set<ANode> nodes2 = new HashSet<>(r.nodes);
                nodes2.removeAll(nodes);
                nodes = nodes2;
            }
            reject = false;
        }
        // Elevator access granted by either side is kept.
        elevatorsFromBehavior |= r.elevatorsFromBehavior;
    }
}
