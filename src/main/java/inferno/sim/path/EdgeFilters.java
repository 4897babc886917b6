/*
 * Builds edge predicates for mesh path search, where true means the edge may be crossed. Each
 * reject singleton accepts every edge outside one class (boundaries, doors, one-way, elevator,
 * exit, closed, permanently closed, dangerous). Each filter method ORs such a rejecter with a
 * second filter, so edges outside the class pass and edges inside it pass only when the second
 * filter accepts them. toEdgeFilter turns predicates on door nodes into edge predicates. Stateless
 * predicates are singletons restored by readResolve, and stateful ones define equals and hashCode
 * on their fields.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ITimeEstimate;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class EdgeFilters extends Filters
{
    public static Predicate<WingedEdge> rejectAllBoundaries()
    {
        return RejectAllBoundaries.INSTANCE;
    }

    /**
     * Non-door edges pass; a door edge passes only when doorFilter accepts its node.
     */
    public static Predicate<WingedEdge> filterDoors(Predicate<ANode> doorFilter)
    {
        return Predicates.or
        (
            rejectAllDoors(),
            toEdgeFilter(doorFilter)
        );
    }

    public static Predicate<WingedEdge> rejectAllDoors()
    {
        return RejectAllDoors.INSTANCE;
    }

    /**
     * One-way doors pass only when edgeFilter accepts them; every other edge passes.
     */
    public static Predicate<WingedEdge> filterOnewayDoors(Predicate<WingedEdge> edgeFilter)
    {
        return Predicates.or
        (
            rejectAllOnewayDoors (),
            edgeFilter
        );
    }

    public static Predicate<WingedEdge> rejectAllOnewayDoors()
    {
        return RejectAllOnewayDoors.INSTANCE;
    }

    /**
     * Elevator doors pass only when edgeFilter accepts them; every other edge passes.
     */
    public static Predicate<WingedEdge> filterElevatorDoors(Predicate<WingedEdge> edgeFilter)
    {
        return Predicates.or
        (
            rejectAllElevatorDoors (),
            edgeFilter
        );
    }

    public static Predicate<WingedEdge> rejectAllElevatorDoors()
    {
        return RejectAllElevatorDoors.INSTANCE;
    }

    /**
     * A new instance per call, bound to the given kb for flow-rate lookups.
     */
    public static Predicate<WingedEdge> rejectAllFlowrateDoors(KB kb)
    {
        return new RejectAllFlowrateDoors(kb);
    }

    /**
     * Without remote exits only elevator doors are restricted; with them, any edge reporting
     * itself dangerous must also pass edgeFilter.
     */
    public static Predicate<WingedEdge> filterDangerous(Predicate<WingedEdge> edgeFilter, boolean includeRemoteExit)
    {
        return !includeRemoteExit
                ? filterElevatorDoors(edgeFilter)
                : Predicates.or
                    (
                        rejectAllDangerous(true),
                        edgeFilter
                    );
    }

    public static Predicate<WingedEdge> acceptRoomEdges (ANode d_node)
    {
        return new AcceptRoomEdges(d_node);
    }

    /**
     * With includeRemoteExit false the rejecter covers elevator doors rather than dangerous edges.
     */
    public static Predicate<WingedEdge> rejectAllDangerous(boolean includeRemoteExit)
    {
        return !includeRemoteExit
                ? rejectAllElevatorDoors()
                : RejectAllDangerous.INSTANCE;
    }

    public static boolean isDangerous(WingedEdge edge)
    {
        return edge.isDangerous();
    }

    public static Predicate<WingedEdge> rejectPermanentlyClosedDoors()
    {
        return RejectPermanentlyClosedDoors.INSTANCE;
    }

    /**
     * Allow doors that the door filter allows, and every door that is not
     * permanently closed.
     */
    public static Predicate<WingedEdge> filterPermanentlyClosedDoors(Predicate<ANode> doorFilter)
    {
        return Predicates.or
        (
            rejectPermanentlyClosedDoors(),
            toEdgeFilter(doorFilter)
        );
    }

    /**
     * Non-door edges and open doors pass; physically closed doors pass only when doorFilter
     * accepts their node.
     */
    public static Predicate<WingedEdge> filterClosedDoors(Predicate<ANode> doorFilter)
    {
        return Predicates.or
        (
            rejectAllClosedDoors(),
            toEdgeFilter(doorFilter)
        );
    }

    public static Predicate<WingedEdge> rejectAllClosedDoors()
    {
        return RejectAllClosedDoors.INSTANCE;
    }

    /**
     * Accept every edge that is not an exit; exits are accepted only when the
     * door filter accepts them.
     */
    public static Predicate<WingedEdge> filterExits(Predicate<ANode> doorFilter)
    {
        return Predicates.or
        (
            rejectAllExits(),
            toEdgeFilter(doorFilter)
        );
    }

    public static Predicate<WingedEdge> rejectAllExits()
    {
        return RejectAllExits.INSTANCE;
    }

    private static final Predicate<WingedEdge> toEdgeFilter(Predicate<ANode> doorFilter)
    {
        // Constant door filters map to constant edge filters, so no NodeToEdgeFilter wrapper is
        // built for them.
        if (Predicates.alwaysTrue(doorFilter))
        {
            return Predicates.alwaysTrue();
        }
        else if (Predicates.alwaysFalse(doorFilter))
        {
            return Predicates.alwaysFalse();
        }
        else
        {
            return new NodeToEdgeFilter(doorFilter);
        }
    }

    /**
     * The map goes from each elevator to the door nodes it may be used at; elevators not in the
     * map are not restricted.
     */
    public static Predicate<WingedEdge> restrictElevatorUseToFloor(Map<Elevator, Set<ANode>> elevatorRestrictions)
    {
        return new ElevatorRestrictionFilter(elevatorRestrictions);
    }

    static class ElevatorRestrictionFilter extends APredicate<WingedEdge>
    {
        private static final long serialVersionUID = 1L;

        final Map elevatorRestrictions;

        ElevatorRestrictionFilter(Map restrictions)
        {
            this.elevatorRestrictions = restrictions;
        }

        @Override
        public boolean test(WingedEdge e)
        {
            // no restrictions?
            if (elevatorRestrictions.isEmpty())
            {
                return true;
            }

            // not an elevator door?
            if (!e.isElevatorDoor())
            {
                return true;
            }

            // no elevator passed?
            ANode door = e.getDoorNode();
            // The map entry of the elevator whose level this door opens onto.
            Elevator elevator = null;
            // Linear scan comparing each key by identity with the elevator of the level this door
            // opens onto.
            for (Iterator eit = elevatorRestrictions.entrySet().iterator(); eit.hasNext();)
            {
                Map.Entry pair = (Map.Entry) eit.next();
                if (pair.getKey() == door.getConnectedElevatorLevel().get().getElevator())
                {
                    elevator = (Elevator) pair.getKey();
                    break;
                }
            }
            ElevatorLevel currentFloor = door.getConnectedElevatorLevel().get();

            // Elevators with no entry in the map are unrestricted.
            if (elevator == null)
            {
                return true;
            }

            ElevatorLevel elevatorTargetLevel = elevator.getTargetLevel();

            // does the elevator go to the destination floor?
            if ((elevatorTargetLevel == currentFloor) || (elevator.isDoubleDeck() && (elevator.getUpperLevelFor(elevator.getTravelingNode().getElevatorLevel()) == currentFloor)))
            {
                return true;
            }

            // is the elevator restricted?
            if (elevatorRestrictions.containsKey(elevator))
            {
                // is the destination floor allowed?
                return ((Set) this.elevatorRestrictions.get (elevator)).contains (door);
            }
            return true;

        }
    }

    public static class AcceptPartiallyTraversedDoors extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private IFormationLeaderAgent leaderAgent;

        public AcceptPartiallyTraversedDoors(IFormationLeaderAgent leaderAgent)
        {
            this.leaderAgent = leaderAgent;
        }

        @Override
        public int hashCode ()
        {
            // Hash and equality both depend on the leader agent, the latter by identity, so
            // filters for the same leader compare equal.
            return 0x008f33fe ^ (leaderAgent.hashCode ());
        }

        @Override
        public boolean equals (Object o)
        {
            return o == this
                || (o instanceof AcceptPartiallyTraversedDoors
                    && (((AcceptPartiallyTraversedDoors) o).leaderAgent == leaderAgent));
        }
        /**
         * Only allow doors that have been partially traversed (see DoorQueue) AND
         * can be traversed immediately.
         */
        @Override
        public boolean test(WingedEdge odge)
        {
            // Non-door edges are always rejected.
            if (!odge.isDoor())
            {
                return false;
            }
            DoorQueue doorQueue = odge.getDoorQueue();
            // The leader agent decides from the door's queue whether the door is a free pass.
            return leaderAgent.isFreePassDoor(doorQueue);
        }
    }

    static class AcceptRoomEdges extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private final ANode d_room;

        public AcceptRoomEdges(ANode d_room)
        {
            this.d_room = d_room;
        }

        @Override
        public boolean test(WingedEdge o)
        {
            // Accepts an edge when the room is either node on its two sides, compared by identity.
            return o.getNode1() == d_room
                || o.getNode2() == d_room;
        }

        @Override
        public int hashCode ()
        {
            // Objects.hashCode gives 0 for a null room instead of throwing.
            return 0x1623f3fe ^ (Objects.hashCode (d_room));
        }

        @Override
        public boolean equals (Object o)
        {
            return o == this
                    || (o instanceof AcceptRoomEdges
                            && (((AcceptRoomEdges) o).d_room == d_room));
        }
    }

    static class NodeToEdgeFilter extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private final Predicate<ANode> doorFilter;

        public NodeToEdgeFilter(Predicate<ANode> docuBFilter)
        {
            this.doorFilter = docuBFilter;
        }

        @Override
        public boolean test(WingedEdge odge)
        {
            // The edge's node is tested whether or not the edge is a door; in the filter
            // combinations above, non-door edges already pass through the rejecter.
            return doorFilter.test(odge.data.node);
        }

        @Override
        public int hashCode ()
        {
            return 0x32948fde ^ (doorFilter.hashCode ());
        }

        @Override
        public boolean equals (Object o)
        {
            // Equality follows the wrapped filter's equals, so wrappers of equal door filters
            // compare equal.
            return o == this
                    || (o instanceof NodeToEdgeFilter
                            && (((NodeToEdgeFilter) o).doorFilter.equals (doorFilter)));
        }
    }

    static class RejectAllBoundaries extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllBoundaries() { }

        static RejectAllBoundaries INSTANCE = new RejectAllBoundaries();

        @Override
        public boolean test(WingedEdge o)
        {
            // Boundary edges are rejected; every other edge passes.
            return !o.isBoundary();
        }

        /**
         * Deserialization returns the shared instance, so the singleton stays unique.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectAllClosedDoors extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllClosedDoors() { }

        static RejectAllClosedDoors INSTANCE = new RejectAllClosedDoors();

        @Override
        public boolean test(WingedEdge o)
        {
            // Non-door edges pass; a door passes unless its node is physically closed.
            return !o.isDoor() || (!o.data.node.isPhysicallyClosed());
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectAllDangerous extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllDangerous() { }

        static final RejectAllDangerous INSTANCE = new RejectAllDangerous();

        @Override
        public boolean test(WingedEdge o)
        {
            // Delegates to the edge's own isDangerous.
            return !EdgeFilters.isDangerous(o);
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectAllDoors extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllDoors() { }

        static RejectAllDoors INSTANCE = new RejectAllDoors();

        @Override
        public boolean test(WingedEdge o)
        {
            // Rejects any door edge, whatever its state.
            return !o.isDoor();
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectAllElevatorDoors extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllElevatorDoors() { }

        static final RejectAllElevatorDoors INSTANCE = new RejectAllElevatorDoors();

        @Override
        public boolean test(WingedEdge o)
        {
            // Only elevator doors are rejected.
            return !o.isElevatorDoor();
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectAllExits extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllExits() { }

        static RejectAllExits INSTANCE = new RejectAllExits();

        @Override
        public boolean test(WingedEdge o)
        {
            // Only exit edges are rejected.
            return !o.isExit();
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectAllFlowrateDoors extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private final KB kb;

        public RejectAllFlowrateDoors(KB kb)
        {
            this.kb = kb;
        }

        @Override
        public boolean test(WingedEdge odge)
        {
            // Non-door edges pass; a door passes only when its queue's final flow rate is not
            // finite under kb.
            return !odge.isDoor()
                    || (!odge.getDoorQueue()
                            .getFinalFlowrate(kb)
                            .isFinite(kb));
        }

        @Override
        public int hashCode ()
        {
            // The identity hash matches equals, which compares kb by reference.
            return 0x007f33fe ^ (System.identityHashCode(kb));
        }

        @Override
        public boolean equals (Object o)
        {
            return o == this
                    || (o instanceof RejectAllFlowrateDoors
                            && (((RejectAllFlowrateDoors) o).kb == kb));
        }
    }

    static class RejectAllOnewayDoors extends APredicate<WingedEdge>
    {
        static final long serialVersionUID = 1L;

        private RejectAllOnewayDoors() { }

        static RejectAllOnewayDoors INSTANCE = new RejectAllOnewayDoors();

        @Override
        public boolean test(WingedEdge o)
        {
            // Only one-way doors are rejected.
            return !o.isOnewayDoor();
        }

        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }
    }

    static class RejectPermanentlyClosedDoors extends APredicate<WingedEdge>
    {
        private RejectPermanentlyClosedDoors(){};

        public static final RejectPermanentlyClosedDoors INSTANCE = new RejectPermanentlyClosedDoors ();

        static final long serialVersionUID = 1L;

        @Override
        public boolean test(WingedEdge edge)
        {
            // Non-door edges pass; a door is rejected only when its next-open estimate is the
            // FOREVER instance, compared by reference.
            return !edge.isDoor() || edge.data.node.getNextOpenTimeEst () != ITimeEstimate.FOREVER;
        }

        private Object readResolve()
        throws ObjectStreamException
        {
            return RejectPermanentlyClosedDoors.INSTANCE;
        }
    }
}
