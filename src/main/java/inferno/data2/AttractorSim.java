/*
 * Models an attractor that can draw occupants, built either as a root from a Props bundle or at
 * runtime by createInstance, which copies the caller's properties into a new INSTANCE. The
 * occupant-facing path has two checks: isVisible decides by the awareness mode whether an occupant
 * can perceive it, and getProbabilityOfInfluence scales the current influence by that occupant's
 * susceptibility. getBounds gives the box AttractorLocator indexes, and compareCreateOrder sorts
 * runtime instances by creator, root and creation time. Location, influence, ID and results ID are
 * the only mutable state besides behavior.
 */
package inferno.data2;

import inferno.data2.ai.IEventTime;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

public class AttractorSim implements IAnimSrc, Serializable
{
    private static final long                  serialVersionUID = 1L;

    private int                                d_id;
    private long                               d_resultsId;
    public final AttractorSim                  rootAttractor;
    public final PlaceType                     type;
    public final OccAgent                      creator;
    private final double                       creationTime;
    public final boolean                       trackCreator;
    public final int                           rank;
    public final String                        name;
    private TriPoint                           d_location;
    public final double                        influenceRadius;
    public BehaviorSim                         behavior;
    public final Awareness                     awareness;
    public final int                           minAwarenessCount;
    public final double                        minAwarenessTime;
    public final Set<ANode>                    rooms;
    public final IEventTime                    reactTime;
    public final boolean                       forceConsiderationIfOccBecomesUnaware;
    public final boolean                       requiresCompletion;

    private final List<Pair<Double, Double>>   d_influenceCurve;
    public final InfluenceFrom                 influenceFrom;
    private double                             d_influence;
    public final boolean                       ignoreOccSuscp;

    public final Predicate<? super Occupant>   occFilter;

    /**
     * Builds a root attractor with no parent and no creator, a creation time of 0 and no creator
     * tracking, so rootAttractor refers to itself.
     */
    public AttractorSim(
        final Props props,
        final TriPoint pos)
    {
        this(null, null, 0, false, pos, props);
    }

    private AttractorSim(
        final AttractorSim parent,
        final OccAgent creator,
        final double creationTime,
        final boolean trackCreator,
        final TriPoint loc,
        final Props props)
    {
        // These checks run only with assertions enabled: tracking needs a creator, the influence
        // curve must be non-empty because createInstance reads its first point, and the filter
        // must have input-file info registered.
        assert (!trackCreator || creator != null);
        assert (!props.influence.isEmpty());
        assert (IOccFilter.InputFileInfo.get(props.occFilter).isPresent());

        // A null parent makes this attractor its own root, so getRootId then returns its own ID;
        // otherwise it refers to the attractor that createInstance was called on.
        rootAttractor = (parent == null ? this : parent);
        this.creator = creator;
        this.creationTime = creationTime;
        this.trackCreator = trackCreator;
        d_resultsId = props.resultsId;
        name = props.name;
        type = props.type;
        rank = props.rank;
        d_location = loc;
        behavior = props.behavior;
        awareness = props.awareness;
        minAwarenessCount = props.minAwarenessCount;
        minAwarenessTime = props.minAwarenessTime;
        forceConsiderationIfOccBecomesUnaware = props.forceConsiderationIfOccBecomesUnaware;
        influenceRadius = props.influenceRadius;
        rooms = props.rooms;
        reactTime = props.reactTime;
        requiresCompletion = props.requiresCompletion;
        // Influence starts at the given initial value and changes only through setInfluence, while
        // the curve is kept as the same list reference passed in Props.
        d_influence = props.initInfluence;
        d_influenceCurve = props.influence;
        ignoreOccSuscp = props.ignoreOccSusc;
        influenceFrom = props.influenceFrom;
        occFilter = props.occFilter;
    }

    public AABox getBounds()
    {
        // A new box is built on every call, so AttractorLocator.getFuzzyBounds can widen the
        // returned box in place without touching this attractor's state.
        return (new BoundingSphere(d_location.p, influenceRadius)).toAABox();
    }

    public int getId()
    {
        // The ID stays 0 until setId is called; neither constructor assigns it.
        return d_id;
    }

    public void setId(
        final int id)
    {
        d_id = id;
    }

    public long getResultsId()
    {
        return d_resultsId;
    }

    public void setResultsId(
        final long resultsId)
    {
        d_resultsId = resultsId;
    }

    public int getRootId()
    {
        // For a root this is its own ID; for an instance it is the ID of the attractor it was
        // created from.
        return rootAttractor.getId();
    }

    public TriPoint getLocation()
    {
        return d_location;
    }

    public void setLocation(
        final TriPoint location)
    {
        d_location = location;
    }

    public double getInfluence()
    {
        return d_influence;
    }

    public void setInfluence(
        final double influence)
    {
        d_influence = influence;
    }

    public List<Pair<Double, Double>> getInfluenceCurve()
    {
        return d_influenceCurve;
    }

    public double getProbabilityOfInfluence(
        final Occupant occ,
        final boolean allowModifyDuringTick)
    {
        // The filter is checked first, so rejected occupants get 0 without their susceptibility
        // ever being queried.
        if (!occFilter.test(occ))
        {
            // occupant rejected by the filter
            return 0;
        }
        // When ignoreOccSuscp is set, 1.0 is passed to the occupant; otherwise NaN is passed and
        // the occupant's method decides the value. For example, influence 0.5 and a returned
        // susceptibility of 0.4 give 0.2.
        final double occSusc = (ignoreOccSuscp ? 1.0 : Double.NaN);
        return d_influence * occ.getAttractorSusceptibility(allowModifyDuringTick, this, occSusc);
    }

    /**
     * Returns whether this attractor is visible by the given occupant, based on its
     * awareness type.
     * 
     * @param kb
     * @param occ
     *            the occupant
     * @return visible or not for that occ
     */
    public boolean isVisible(
        final KB kb,
        final inferno.data2.Occupant occ)
    {
        boolean rv;

        switch (awareness)
        {
            case GLOBAL:
                // Global attractors are visible to every occupant regardless of position.
                rv = true;
                break;
            // Squared distances are compared so no square root is needed: with radius 3 and an
            // occupant 2.5 away, 6.25 <= 9 passes. Because the test is negated, a NaN distance
            // also returns false.
            case LINE_OF_SIGHT:
                // must be within the influence radius and not obstructed
                if (!(occ.loc.distanceSquared(d_location.p) <= influenceRadius * influenceRadius))
                {
                    return false;
                }
                // Visible only if the mesh reports no obstruction between the occupant's tri and
                // location and the attractor's tri and point.
                rv = !kb.getMesh().isPathObstructed(
                        occ.tri, occ.loc, d_location.tri, d_location.p, 0.0, Filters.acceptAll());
                break;
            case ROOMS:
                // The occupant must currently be in one of the configured rooms.
                rv = rooms.contains(occ.curNode);
                break;
            case ROOM_ONLY:
                // Compares by identity the occupant's current node with the node of the tri
                // holding the attractor.
                rv = occ.curNode == d_location.tri.node;
                break;
            // Unreachable for the four declared constants; returns false after the assertion.
            default:
                assert (false);
                return false;
        }
        return rv;
    }

    /**
     * Creates a runtime INSTANCE whose parent is this attractor, sharing its results ID, rank,
     * behavior, awareness settings, rooms, reaction time, filter and influence curve list. Its
     * starting influence is the value (v2) of the first curve point, not this attractor's current
     * influence. The new attractor's ID is 0 until setId is called.
     */
    public AttractorSim createInstance(
        final OccAgent creator,
        final TriPoint loc,
        final boolean trackCreator,
        final double creationTime)
    {
        return new AttractorSim(
                this,
                creator,
                creationTime,
                trackCreator,
                loc,
                new Props(
                        d_resultsId,
                        name,
                        PlaceType.INSTANCE,
                        rank,
                        behavior,
                        requiresCompletion,
                        awareness,
                        minAwarenessCount,
                        minAwarenessTime,
                        forceConsiderationIfOccBecomesUnaware,
                        influenceRadius,
                        d_influenceCurve.get(0).v2,
                        d_influenceCurve,
                        influenceFrom,
                        ignoreOccSuscp,
                        rooms,
                        reactTime,
                        occFilter));
    }

    public boolean isInstance()
    {
        return (type == PlaceType.INSTANCE);
    }

    public boolean isTemplate()
    {
        return (type == PlaceType.TEMPLATE);
    }

    /**
     * Both attractors must have a non-null creator, since creator IDs are read directly; the root
     * constructor leaves creator null.
     */
    public static int compareCreateOrder(
        final AttractorSim a,
        final AttractorSim b)
    {
        // order is: creator ID, root attractor ID, create timestamp

        int c;

        c = Integer.compare(a.creator.getId(), b.creator.getId());
        if (c != 0)
        {
            return c;
        }
        c = Integer.compare(a.getRootId(), b.getRootId());
        if (c != 0)
        {
            return c;
        }
        // The last tie-breaker uses Double.compare, so instances with equal creation times compare
        // as 0.
        c = Double.compare(a.creationTime, b.creationTime);
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The string form is the attractor's name.
        return name;
    }

    /**
     * Represents the awareness level of an {@link AttractorSim}.
     * 
     */
    public enum Awareness
    {
        /**
         * Each constant selects one branch of isVisible: radius plus unobstructed path, same node
         * as the attractor's tri, membership in the room set, or always visible.
         */
        LINE_OF_SIGHT,
        ROOM_ONLY,
        ROOMS,
        GLOBAL
    }

    /**
     * Indicates from when an {@link AttractorSim}'s influence curve is measured.
     * 
     */
    public enum InfluenceFrom
    {
        ATTRACTOR_CREATION,
        SIMULATION_START
    }

    /**
     * The type of the {@link AttractorSim}
     *
     */
    public enum PlaceType
    {
        /**
         * The attractor is placed at the start of the simulation.
         */
        PLACED(true, true),
        /**
         * The attractor is not placed at start of the simulation. Rather it is used as a
         * property template for future attractor instances that are placed at runtime.
         */
        TEMPLATE(true, false),
        /**
         * An attractor that was created at runtime.
         */
        INSTANCE(false, true);

        /**
         * PLACED is both root and placed, TEMPLATE is root but not placed, and INSTANCE is placed
         * but not root; createInstance always produces INSTANCE.
         */
        public final boolean isRoot;
        public final boolean isPlaced;

        private PlaceType(
            final boolean isRoot,
            final boolean isPlaced)
        {
            this.isRoot = isRoot;
            this.isPlaced = isPlaced;
        }
    }

    /**
     * Bundles every constructor input for AttractorSim; its fields are final, but the list, set
     * and predicate are held as the references passed in.
     */
    public static class Props
    {
        public final long                        resultsId;
        public final String                      name;
        public final PlaceType                   type;
        public final int                         rank;
        public final BehaviorSim                 behavior;
        public final boolean                     requiresCompletion;
        public final Awareness                   awareness;
        public final int                         minAwarenessCount;
        public final double                      minAwarenessTime;
        public final boolean                     forceConsiderationIfOccBecomesUnaware;
        public final double                      influenceRadius;
        /**
         * Starting influence for a new attractor; createInstance fills it from the first point of
         * the influence curve.
         */
        public final double                      initInfluence;
        /**
         * Influence curve as pairs whose second value createInstance reads as the initial
         * influence; it must hold at least one pair.
         */
        public final List<Pair<Double, Double>>  influence;
        public final InfluenceFrom               influenceFrom;
        public final boolean                     ignoreOccSusc;
        public final Set<ANode>                  rooms;
        public final IEventTime                  reactTime;
        public final Predicate<? super Occupant> occFilter;

        public Props(
            final long resultsId,
            final String name,
            final PlaceType type,
            final int rank,
            final BehaviorSim behavior,
            final boolean requiresCompletion,
            final Awareness awareness,
            final int minAwarenessCount,
            final double minAwarenessTime,
            final boolean forceConsiderationIfOccBecomesUnaware,
            final double influenceRadius,
            final double initInfluence,
            final List<Pair<Double, Double>> influence,
            final InfluenceFrom influenceFrom,
            final boolean ignoreOccSusc,
            final Set<ANode> rooms,
            final IEventTime reactTime,
            final Predicate<? super Occupant> occFilter)
        {
            this.resultsId = resultsId;
            this.name = name;
            this.type = type;
            this.rank = rank;
            this.behavior = behavior;
            this.requiresCompletion = requiresCompletion;
            this.awareness = awareness;
            this.minAwarenessCount = minAwarenessCount;
            this.minAwarenessTime = minAwarenessTime;
            this.forceConsiderationIfOccBecomesUnaware = forceConsiderationIfOccBecomesUnaware;
            this.influenceRadius = influenceRadius;
            this.initInfluence = initInfluence;
            this.influence = influence;
            this.influenceFrom = influenceFrom;
            this.ignoreOccSusc = ignoreOccSusc;
            this.rooms = rooms;
            this.reactTime = reactTime;
            this.occFilter = occFilter;
        }
    }
}
