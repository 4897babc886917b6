package inferno.sim;

import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.occsource.OccSource;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.util.AgentSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

public class CycleBreaker implements Serializable
{
    static final long serialVersionUID = 1;

    /** set by update(), returned by isCycleBreaker() */
    private Map<OccAgent, Breaker> d_cycleBreakers = Collections.emptyMap();

    private Map<OccAgent, List<OccAgent>> d_waiting = null;

    /**
    Updates which agents are to be instructed to break cycles of waiting agents via
    isCycleBreaker(). To avoid continuous swaps between agents to be designated as breaker,
    designates which agent in a cycle is to be the breaker and uses the previous frame's breakers
    when choosing the designee, as opposed to running a separate cycle-break optimization every
    frame.

    <p>
    A cycle consists of stuck agents, none of locally highest priority, each of which avoids the
    next one in the cycle. Of the agents in a cycle, only one is flagged as the cycle breaker.
    <p>
    The cached waiting map is discarded on every update.
     */
    public void update (KB a_kb, double a_deltaT, List<OccAgent> a_activePositioners)
    {
        // With collision handling off, the breakers and waiting map from the last handled update
        // are left as they are.
        if (!a_kb.getParams().handle_collisions)
        {
            return;
        }

        List<List<OccAgent>> cycles = detectNonMovingCycles(a_kb, a_activePositioners);

        /* Prep new map of cycle agents designated to stop; the old map is replaced afterwards */
        Map<OccAgent, Breaker> breakers = new LinkedIdentityHashMap<>();

        for (List<OccAgent> cycle : cycles)
        {
            // The previous frame's breakers are passed in so the same agent tends to keep the role
            // instead of flipping between agents every frame.
            resolveCycle(a_kb, a_deltaT, cycle, d_cycleBreakers, breakers);
        }

        // Replaces the whole map, so an agent not found in any cycle this frame loses its breaker
        // role.
        d_cycleBreakers = breakers;
        // Forces getWaitingOccs to rebuild the waiting map from the new frame's avoid targets.
        d_waiting = null;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // A waiting map not yet built stays null, so the next getWaitingOccs call builds it.
    }

    /**
     * Get all agents that are waiting on a given occupant. The map of waiting agents is built on
     * the first call after each update.
     *
     * @return List of agents waiting on the agent. The returned list instance
     * is not guaranteed to be mutable and should not be modified.
     */
    public synchronized List<OccAgent> getWaitingOccs(KB a_kb, OccAgent a_occ)
    {
        if (!a_kb.getParams().handle_collisions)
        {
            return Collections.emptyList();
        }

        if (d_waiting == null)
        {
            Map<OccAgent, List<OccAgent>> waiting = new IdentityHashMap<>();
            Function<OccAgent, List<OccAgent>> newList = k -> new ArrayList<>(5);
            for (OccAgent waiter : a_kb.getActiveAgents())
            {
                for (OccAgent occ : waiter.getAvoidOccs())
                {
                    if (occ != null)
                    {
                        // Inverts the avoid relation: each avoided occupant maps to every active
                        // agent avoiding it. Null avoid entries are skipped.
                        waiting.computeIfAbsent(occ, newList).add(waiter);
                    }
                }
            }
            d_waiting = waiting;
        }

        // The empty default is immutable, while the built lists are shared with every caller.
        return d_waiting.getOrDefault(a_occ, Collections.emptyList());
    }

    /** The returned cycles are in avoid dependency order: agent.avoid == next-agent */
    private static List<List<OccAgent>> detectNonMovingCycles (KB a_kb,
                                                               List<OccAgent> a_activePositioners)
    {
        Set<OccAgent> clean = new AgentSet(a_activePositioners.size());
        List<List<OccAgent>> result = new ArrayList<>();
        for (OccAgent occ : a_activePositioners)
        {
            List<OccAgent> cycle = detectCycle(a_kb, occ, clean);
            if (!cycle.isEmpty())
            {
                result.add(cycle);
            }
        }
        return result;
    }

    /** Finds a cycle, if any, reachable from a_occ, ignoring any agents already in a_clean. */
    private static List<OccAgent> detectCycle (KB a_kb, OccAgent a_occ, Set<OccAgent> a_clean)
    {
        if (a_clean.contains(a_occ))
        {
            return Collections.emptyList();
        }

        OccAgent occ = a_occ;
        Set<OccAgent> visited = new AgentSet();
        visited.add(occ);

        // Follow the stop chain until it ends, reaches an already examined agent, or revisits an agent
        while (occ != null && a_clean.add(occ))
        {
            occ = getStopAgent(a_kb, occ);
            if (occ != null && !visited.add(occ))
            {
                // Only a repeat within this walk means a loop. The repeated agent lies on the loop
                // itself, so the agents that led into it stay out of the cycle.
                return getCycle(occ);
            }
        }

        return Collections.emptyList();
    }

    private static List<OccAgent> getCycle (OccAgent a_start)
    {
        List<OccAgent> result = new ArrayList<>();
        result.add(a_start);
        // Walks the avoid links until it returns to the start, so the list ends with the agent
        // whose avoid target is the first element. Each member's stop agent is its avoid target,
        // which guarantees this loop closes.
        for (OccAgent cur = a_start.getAvoidOcc(); cur != a_start; cur = cur.getAvoidOcc())
        {
            result.add(cur);
        }
        return result;
    }

    private static OccAgent getStopAgent (KB a_kb, OccAgent a_gent)
    {
        // Null ends the stop chain: agents that are moving, or are locally highest priority, can
        // never be part of a cycle.
        return a_gent.isStuck(a_kb) && !OccPriority.isLocallyHighest(a_gent.getPriority(a_kb)) ?
                a_gent.getAvoidOcc() :
                null;
    }

    /**
     * Identifies the cycle winner and populates a_newBreakers accordingly.
     *
     * @param a_kb Contains agent state
     * @param a_deltaT Delta sim time for this frame (unused)
     * @param a_cycle Non-moving agents in a cycle
     * @param a_oldBreakers Breakers from the previous frame
     * @param a_newBreakers Map to populate with the new breaker.
     */
    private static void resolveCycle (KB a_kb, double a_deltaT, List<OccAgent> a_cycle,
                                      Map<OccAgent, Breaker> a_oldBreakers,
                                      Map<OccAgent, Breaker> a_newBreakers)
    {
        // Relies on getCycle's order: the last agent avoids the first.
        assert !a_cycle.isEmpty() &&
               a_cycle.get(a_cycle.size() - 1).getAvoidOcc() == a_cycle.get(0);
        OccAgent winner = getCycleWinner(a_kb, a_cycle, a_oldBreakers);
        assert (winner != null);
        a_newBreakers.put(winner, new Breaker(winner.getPos(), new LinkedIdentityHashSet<>(a_cycle)));
    }

    /**
     * @param a_cycle The set of stuck agents forming the cycle.
     * @param a_oldBreakers Breakers from the last frame, each remembering its position at the time
     * it was designated, for the purpose of determining which of the current deadlock agents moved.
     */
    private static OccAgent getCycleWinner (KB a_kb,
                                            List<OccAgent> a_cycle,
                                            Map<OccAgent, Breaker> a_oldBreakers)
    {
        assert !a_cycle.isEmpty();

        // Only agents whose raised-priority period began before the current sim time may be chosen
        // here.
        Predicate<OccAgent> isPastRaise = occ ->
                InvSteerUtil.getSteerMeta(occ).tRaisedPriorityBegin < a_kb.getCurrentSimTime();

        // Prefer a previous breaker that has moved since it was designated. If several did,
        // restrict the candidates to them; if none did, look at agents around subgoals.
        {
            List<OccAgent> postRaiseMovedWinners = Collections.emptyList();
            for (OccAgent gent : a_cycle)
            {
                if (!isPastRaise.test(gent))
                {
                    continue;
                }
                Breaker breaker = a_oldBreakers.get(gent);
                // A breaker counts as moved when any coordinate differs by more than 1e-6 from its
                // position at designation.
                if (breaker != null && !gent.getPos().epsilonEquals(breaker.lastLoc, .000001))
                {
                    if (postRaiseMovedWinners.isEmpty())
                    {
                        postRaiseMovedWinners = new ArrayList<>();
                    }
                    postRaiseMovedWinners.add(gent);
                }
            }
            if (postRaiseMovedWinners.size() == 1)
            {
                return postRaiseMovedWinners.get(0);
            }
            else if (!postRaiseMovedWinners.isEmpty())
            {
                // Several moved breakers: the later ranking is restricted to them.
                a_cycle = postRaiseMovedWinners;
            }
            else
            {
                /* if the agents end in an inter-subgoal cycle, choose the agent most likely to skip
                   into the queue. */
                List<OccAgent> atSubgoalWinners = null;
                for (OccAgent gent : a_cycle)
                {
                    OccAgent ignoreStopper = gent.getAvoidOcc();

                    // Keeps a stopper only if it is past its raise, the agent behind it is leaving
                    // or seeking goal space with respect to it, and the stopper itself is doing
                    // neither with respect to its own avoid target.
                    if (!isPastRaise.test(ignoreStopper) ||
                        (!InvSteerUtil.isLeavingGoalSpace(a_kb, gent, ignoreStopper) &&
                         !InvSteerUtil.isSeekingGoalSpace(a_kb, gent, ignoreStopper)) ||
                        InvSteerUtil.isLeavingGoalSpace(a_kb, ignoreStopper, ignoreStopper.getAvoidOcc()) ||
                        InvSteerUtil.isSeekingGoalSpace(a_kb, ignoreStopper, ignoreStopper.getAvoidOcc()))
                    {
                        continue;
                    }

                    if (atSubgoalWinners == null)
                    {
                        atSubgoalWinners = new ArrayList<>();
                    }
                    // The stopper is collected, not the agent waiting on it.
                    atSubgoalWinners.add(ignoreStopper);
                }
                if (atSubgoalWinners != null)
                {
                    if (atSubgoalWinners.size() == 1)
                    {
                        return atSubgoalWinners.get(0);
                    }
                    else
                    {
                        a_cycle = atSubgoalWinners;
                    }
                }
            }
        }

        /* else, pick agent most likely to be able to quickly step into its seek curve. */
        {
            // collect candidates
            List<OccAgent> guaranteeIsections = new ArrayList<>();
            double guaranteeIsectDistSquared = Double.MAX_VALUE;
            List<OccAgent> towardStoppers = new ArrayList<>();
            double towardStopperHeading = Double.MAX_VALUE;

            /* Choose agent least expensive to resolve deadlock */
            for (int i = 0; i < a_cycle.size(); ++i)
            {
                OccAgent agent = a_cycle.get(i);

                if (!isPastRaise.test(agent))
                {
                    continue;
                }

                OccAgent stopper = a_cycle.get((i + 1) % a_cycle.size());
                Point3d[] ptPair = isectSeekCurves(agent, stopper);
                if (ptPair != null)
                {
                    double distSquared = agent.getPos().distanceSquared(ptPair[0]);
                    // Keeps every agent tied at the smallest distance to the tangent intersection.
                    // A strictly smaller distance discards the earlier ties.
                    if (distSquared <= guaranteeIsectDistSquared)
                    {
                        if (distSquared < guaranteeIsectDistSquared)
                        {
                            guaranteeIsections.clear();
                        }
                        guaranteeIsections.add(agent);
                        guaranteeIsectDistSquared = distSquared;
                    }
                }

                /* if no agent yet has a seek curve guaranteed to isect with its stopper's, rank
                   agents by how their current heading relates to the direction of their stopper. */
                else if (guaranteeIsections.isEmpty())
                {
                    Vector3d normTan = getNormalizedPathTan(agent);

                    if (normTan != null)
                    {
                        Vector3d stopperIndicator = Util3D.vectorN(agent.getPos(), stopper.getPos());
                        // Dot of two unit vectors, from -1 (heading straight away from the
                        // stopper) to 1 (straight at it). The smallest value wins, with ties kept.
                        double heading = normTan.dot(stopperIndicator);

                        if (heading <= towardStopperHeading)
                        {
                            if (heading != towardStopperHeading)
                            {
                                towardStoppers.clear();
                            }
                            towardStoppers.add(agent);
                            towardStopperHeading = heading;
                        }
                    }
                }
            }

            List<OccAgent> preferred =
                    !towardStoppers.isEmpty() ?
                    towardStoppers :
                    a_cycle;
            // Precedence: intersection candidates, then heading candidates, then all remaining
            // candidates.
            preferred =
                    !guaranteeIsections.isEmpty() ?
                    guaranteeIsections :
                    preferred;
            assert (!preferred.isEmpty());

            if (preferred.size() == 1)
            {
                return preferred.get(0);
            }

            /* Pick the overall highest-priority agent (lowest priority value, then lowest id) if
               the candidate set includes multiple peers. */
            double highestPriority = Integer.MAX_VALUE;
            OccAgent highestAgent = null;
            for (OccAgent agent : preferred)
            {
                Occupant occ = agent.getOcc();

                // A lower priority value ranks higher. Equal values fall back to the lower
                // occupant id.
                if (occ.priority < highestPriority ||
                    (highestAgent != null && occ.priority == highestPriority &&
                     occ.id < highestAgent.getOcc().id))
                {
                    highestPriority = occ.priority;
                    highestAgent = agent;
                }
            }
            assert (highestAgent != null);
            return highestAgent;
        }
    }

    /**
     * Checks if the seek curve T=0 tangent lines isect ahead of both agents within the allowed
     * error, via Inter3D.lineLineProximityT.
     *
     * @return Nearest points on the two tangent lines, in argument order. Null if there is no isect.
     */
    private static Point3d[] isectSeekCurves (OccAgent a_occ1, OccAgent a_occ2)
    {
        Vector3d occTan = getNormalizedPathTan(a_occ1);
        if (occTan == null)
        {
            // curve has zero span
            return null;
        }

        Vector3d stopperTan = getNormalizedPathTan(a_occ2);
        if (stopperTan == null)
        {
            // curve has zero span
            return null;
        }

        final double minT = .000001;
        // Both tangents are unit length, so the returned parameters are distances along each
        // tangent line.
        double[] tanTs = Inter3D.lineLineProximityT(a_occ1.getPos(), occTan, a_occ2.getPos(), stopperTan, minT);

        // A parameter at or below zero puts the proximity point behind that agent, so it does not
        // count.
        if (tanTs == null || tanTs[0] <= 0 || tanTs[1] <= 0)
        {
            // No proximity found, or it lies behind one of the agents.
            return null;
        }
        else
        {
            return new Point3d[] {
                Util3D.linePoint(a_occ1.getPos(), occTan, tanTs[0]),
                Util3D.linePoint(a_occ2.getPos(), stopperTan, tanTs[1])
            };
        }
    }

    /** Null if there is no seek curve or the curve has no span. */
    private static Vector3d getNormalizedPathTan (OccAgent a_gent)
    {
        IParametric3D seekCurve = a_gent.getSeekCurve();
        if (seekCurve == null)
        {
            return null;
        }
        Vector3d occTan = seekCurve.getTangent(0.);
        double occMagSq = occTan.lengthSquared();
        // A zero-length tangent cannot be normalized, since that would divide by zero.
        if (occMagSq == 0)
        {
            return null;
        }
        occTan.scale(1./Math.sqrt(occMagSq));
        return occTan;
    }

    public static double getUpdateInterval (Collection<OccAgent> a_occs,
                                            Collection<OccSource> a_srcs)
    {
        // A one-element array lets the lambda update the running minimum.
        final double[] min = {Double.MAX_VALUE};
        DoubleConsumer takeMin = d -> min[0] = Math.min(d, min[0]);

        for (OccAgent occ : a_occs)
        {
            takeMin.accept(occ.getOcc().persistTime);
        }

        for (OccSource src : a_srcs)
        {
            // Future source profiles are included, so agents spawned later also bound the
            // interval.
            src.getFutureProfileValues(OccProfileSim.PROP_PERSIST_TIME, curve ->
                takeMin.accept(curve.getMin().get(SI.SECOND)));
        }

        /* Half the smallest persist time, but don't wait longer than half a second. */
        min[0] = Math.min(.5, min[0] / 2.);
        return min[0];
    }

    /**
     * Whether the agent is designated to break a cycle of mutually stopped agents.
     */
    public boolean isCycleBreaker (OccAgent a_occ)
    {
        return d_cycleBreakers.containsKey(a_occ);
    }

    public Set<OccAgent> getCycleToBreak (OccAgent a_occ)
    {
        return d_cycleBreakers.getOrDefault(a_occ, s_emptyBreaker).cycle;
    }

    /**
     * Shared by all non-breakers so getCycleToBreak returns an empty set instead of null.
     */
    private final static Breaker s_emptyBreaker = new Breaker(new Point3d(), Collections.emptySet());

    static class Breaker implements Serializable
    {
        private static final long serialVersionUID = 3932081141449972243L;

        /* Position of the breaker agent when it was designated, used on the next update to
         determine whether this agent has moved since. */
        public final Point3d lastLoc;

        /** The cycle at the time this breaker was designated. */
        public final Set<OccAgent> cycle;

        public Breaker (Point3d lastLoc, Set<OccAgent> cycle)
        {
            this.lastLoc = lastLoc;
            this.cycle = cycle;
        }
    }
}
