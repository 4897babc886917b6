/*
 * Steers one agent to a single occupancy target picked from a fixed list, moving through three
 * states: reserving a target, navigating to it, and idling in its area. Each seek-curve request
 * first runs update, which re-admits targets marked unreachable once pathing has changed since
 * their failure time, then advances the state machine. Every state change is followed by
 * updateSteering, which replaces the proxied base behavior. While reserving, the agent requests
 * reservations from the shared OccTargets registry, chosen by the distance and priority
 * preferences, and on a later update keeps whichever one it was granted. Path failures and
 * LostException mark targets unreachable, and steer records the chosen target on the occupant so
 * later picks can prefer it.
 */
package inferno.sim.steering;

import static java.lang.Math.min;

import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.OccTargets.ReservationType;
import inferno.data2.TriPoint;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.OccTargetGoal$DistancePref;
import inferno.data2.ai.OccTargetGoal$PriorityPref;
import inferno.data2.seekarea.IdleParams;
import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.MultiPointGoal;
import inferno.sim.path.PathGen.PointGoal;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.Steer$IPostOp;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.ProxySteeringBehavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * not thread safe, meant to be owned by a single agent
 */
public class OccTargetSteeringBehavior extends ProxySteeringBehavior {
    private static final long serialVersionUID = 1L;


    /**
     * Lower bound on how many reservations go out per retry when conflicts are spread over time.
     * It is read from the system property with a default of 1, and a zero or negative setting
     * becomes 1.
     */
    private static final int MIN_CONFLICT_COUNT = Math.max(1, //ensure >= 1
            theUtil.getSystemInt("OccTarget.MIN_CONFLICT_COUNT", 1));

    //constant

    private final OccTargetGoal$DistancePref distPref;
    /**
     * Together with distPref, this selects the strategy. RANDOM with NONE reserves one random
     * target; the other combinations narrow the candidates by priority and/or order them by path
     * distance.
     */
    private final OccTargetGoal$PriorityPref priorityPref;
    /**
     * Candidate targets in the order they were given. Priority grouping treats adjacent targets of
     * equal priority as one run, so this order decides which runs are visited first.
     */
    private final List<OccTarget> d_targets;
    /**
     * Idle parameters used once the agent stands in the chosen target's area.
     */
    private final IdleParams d_idleParams;
    /**
     * Idle parameters for idling in the current room while waiting for a reservation.
     */
    private final IdleParams d_idleParamsReserve;

    /**
     * Null until the first generateSeekCurve call, which sets RESERVING before update runs.
     */
    private State d_state;
    /**
     * Sim time of the last real state change. RESERVING uses it to measure how much of the
     * conflict-resolve window remains.
     */
    private double d_tStateChange;
    /**
     * Targets requested in the previous RESERVING pass. The next pass checks them for a grant and
     * then always empties the list.
     */
    private List<OccTarget> d_reservations = Collections.emptyList(); //never null
    /**
     * Number of targets to request in the next pass. Conflicts raise it, and it returns to 1 on
     * cancellation or in RANDOM/NONE mode.
     */
    private int d_reserveCounts = 1;
    /**
     * Set together with the move to NAVIGATING; cleared by cancelReservations on failure, which
     * also returns the state to RESERVING.
     */
    private OccTarget d_chosenTarget;

    /**
     * Maps each target whose path search failed to the sim time of the failure. Targets in this
     * map are excluded from candidates until pathing is modified after that time.
     */
    private Map<OccTarget, Double> d_unreachedTargetTimes = new LinkedIdentityHashMap<>();
    /**
     * Minimum of the map's values, or +infinity when the map is empty. This lets update skip the
     * per-entry scan when nothing is pending.
     */
    private double d_oldestUnreachedTime = Double.POSITIVE_INFINITY;


    /**
     * Starts with MaintainVel as the base. Real steering is installed on the first
     * generateSeekCurve call, when the state becomes RESERVING.
     */
    public OccTargetSteeringBehavior(KB kb, OccAgent agent, OccTargetGoal$DistancePref distPref, OccTargetGoal$PriorityPref priorityPref,
            List<OccTarget> targets, IdleParams idleParams, IdleParams idleParamsReserve) {
        super(new MaintainVel());

        this.distPref = distPref;
        this.priorityPref = priorityPref;
        this.d_targets = targets;
        this.d_idleParams = idleParams;
        this.d_idleParamsReserve = idleParamsReserve;

        // Placeholder until the first setState call records a real time.
        this.d_tStateChange = Double.MAX_VALUE;
    }


    public State getState() {
        return d_state;
    }


    public OccTarget getCurrentTarget() {
        return d_chosenTarget;
    }


    /**
     * Cancels every reservation this agent holds. Passing done=true leaves the chosen target and
     * the state untouched, since the behavior is ending rather than retrying.
     */
    @Override
    public void done(KB kb, OccAgent agent, boolean keepSteeringState) {
        super.done(kb, agent, keepSteeringState);
        cancelReservations(kb, agent, true);
    }


    /**
     * Initializes lazily on the first call, advances state through update, then delegates to the
     * current base. If the base throws LostException, the chosen target is marked unreachable and
     * everything is cancelled, which puts the agent back in RESERVING, before the exception is
     * rethrown.
     */
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        if (d_state == null) {
            setState(kb, State.RESERVING);
            updateSteering(kb, agent);
        }

        update(kb, agent);

        try {
            return super.generateSeekCurve(kb, agent);

        } catch (LostException ex) {
            if (d_chosenTarget != null) {
                addUnreachableTarget(kb, d_chosenTarget);
            }
            cancelReservations(kb, agent, false);
            throw ex;
        }
    }


    /**
     * True only when the agent has a group and that group currently holds more than one member; a
     * group of one does not count.
     */
    private static boolean isInGroup(KB kb, OccAgent agent) {
        return agent.getGroup().filter(g -> g.getCurrentSize() > 1).isPresent();
    }


    private void update(KB kb, OccAgent agent) {
        if (isInGroup(kb, agent)) {
            //skip when the agent shares a group with other members
            return;
        }


        List<OccTarget> targets = d_targets;
        OccTarget oldChosenTarget = d_chosenTarget;


        //(re)verify unreachable targets
        if (!Double.isInfinite(d_oldestUnreachedTime) && agent.isPathingModifiedSince(kb, d_oldestUnreachedTime)) {
            // Set only when an entry was removed, so the oldest time is recomputed only then.
            // Example: entries at t=10 and t=20 with pathing modified at t=15 drop the t=10 entry,
            // and the oldest time becomes 20.
            boolean accepted = false;
            for (Iterator<Entry<OccTarget, Double>> iter = d_unreachedTargetTimes.entrySet().iterator();
                    iter.hasNext(); ) {
                double tFail = iter.next().getValue();
                if (agent.isPathingModifiedSince(kb, tFail)) {
                    //clear out old data
                    accepted = true;
                    iter.remove();
                }
            }

            if (accepted) {
                // With the map emptied this yields +infinity, which disables the scan above until
                // a new failure is recorded.
                d_oldestUnreachedTime = d_unreachedTargetTimes.values().stream().mapToDouble(v -> v).min()
                        .orElse(Double.POSITIVE_INFINITY);
            }
        }


        //*** main work
        switch (d_state) {
            case RESERVING:
                // RESERVING holds no chosen target; the chosen target is only set on leaving this
                // state.
                assert oldChosenTarget == null;

                // A non-empty list means reservations were requested on an earlier pass, and the
                // registry may have granted one since then.
                if (!d_reservations.isEmpty()) {
                    //1) see if we got a reservation. select it as the target and cancel everybody else's
                    for (OccTarget ot : d_reservations) {
                        // Takes the first granted target in request order. For NEAREST, that order
                        // is ascending path distance.
                        if (ot.isReserved(agent)) {
                            oldChosenTarget = ot;
                            break;
                        }
                    }

                    //2) if we have a new target, cancel everybody else's reservations
                    if (oldChosenTarget != null) {
                        // Releases the other requests, so that targets this agent no longer needs
                        // are freed for other agents.
                        OccTargets occtargets = kb.getOccTargets();
                        for (OccTarget ot : d_reservations) {
                            if (ot != oldChosenTarget) {
                                occtargets.cancelReservation(kb, agent, ot);
                            }
                        }

                    } else if (distPref == OccTargetGoal$DistancePref.RANDOM && priorityPref == OccTargetGoal$PriorityPref.NONE) {
                        // Random mode with no priority preference never escalates and always asks
                        // for a single target.
                        d_reserveCounts = 1;

                    } else {
                        //3) if everyone's already looking for a target (> 1 conflict on all their choices), spread the
                        // number of reservations over the remaining retries
                        int minConflictCount =
                                d_reservations.stream().mapToInt(OccTarget::getNumReserveConflicts).max().getAsInt();
                        // Picks how many targets to request next so that, within the
                        // conflict-resolve window, the agent eventually asks for all of them.
                        // Example: resolve time 2 s, dt 0.5 s, entered RESERVING at t=10, now
                        // t=11, count 5. Then dtWait is 1, numRetries is 2, and the request count
                        // is max(1, ceil(5/2)) = 3.
                        assert minConflictCount >= 1;
                        if (minConflictCount <= 1) {
                            d_reserveCounts = 1;

                        } else {
                            //agent should make other conflicts resolve over the next agent.params.occtarget_conflict_resolve_time
                            double dtWait = d_tStateChange + kb.getParams().occtarget_conflict_resolve_time
                                    - kb.getCurrentSimTime();
                            // Clamped at zero, so once the window has passed numRetries is 0 and
                            // the full conflict count is requested at once.
                            double numRetries = Math.ceil(Math.max(0, dtWait) / kb.getDt());

                            d_reserveCounts = numRetries == 0
                                    ? minConflictCount
                                    : Math.max(MIN_CONFLICT_COUNT, (int) Math.ceil(minConflictCount / numRetries));
                        }
                    }

                    // The previous batch is consumed whether or not a grant was found, so the code
                    // below can issue a fresh batch.
                    d_reservations = Collections.emptyList();
                }
                assert d_reservations.isEmpty();


                if (oldChosenTarget == null) {
                    //make new reservations
                    OccTarget bestRandom = pickReservationFromExisting(kb, agent);
                    // A target already reserved for this agent is adopted directly, without
                    // issuing a new request.
                    if (bestRandom != null) {
                        oldChosenTarget = bestRandom;
                        //reservation accepted

                    } else {
                        // Candidates are the targets reserved by no one and not marked
                        // unreachable.
                        List<OccTarget> candidates = targets.stream()
                                .filter(ot -> !ot.isReserved() && !d_unreachedTargetTimes.containsKey(ot))
                                .collect(Collectors.toList());
                        // With only one option, its path is checked and it is requested
                        // immediately.
                        if (candidates.size() == 1) {
                            //try reserving for sure
                            d_reservations = makeSingleReservation(kb, agent, candidates.get(0));

                        } else if (!candidates.isEmpty()) {
                            //multiple possibilities

                            List<OccTarget> toConsider = candidates;

                            //cull list further if prioritizing
                            if (priorityPref == OccTargetGoal$PriorityPref.HIGHER) {
                                // For HIGHER, the runs are visited starting from the end of the
                                // target list.
                                toConsider = theUtil.reverse(toConsider);
                            }

                            // Defines the runs: adjacent targets with exactly equal priority form
                            // one group.
                            BiPredicate<OccTarget, OccTarget> priorityPred =
                                    (a, b) -> a.priority == b.priority;

                            switch (distPref) {
                                case RANDOM:
                                    switch (priorityPref) {
                                        case NONE:
                                            //just pick one random from all available within curr
                                            //NOTE: "toConsider" is misnamed here, as we didn't actually "cull" targets based on priority.
                                            d_reservations = makeRandomReservation(kb, agent, toConsider, 1);
                                            break;

                                        case HIGHER:
                                        case LOWER:
                                            //multiple reservations on random within priority
                                            int toChoose = min(d_reserveCounts, toConsider.size());

                                            // Fills the quota run by run. Example: priorities
                                            // [3,3,2,2,2] with a count of 3 reserves both 3s, then
                                            // 1 random target from the 2s. Fewer come back if some
                                            // paths fail.
                                            int i = 0;
                                            List<OccTarget> reservations = new ArrayList<>(toChoose);
                                            while (toChoose > 0) {
                                                // Size of the equal-priority run starting at i.
                                                int samePriCount = theUtil.getUniformCount(toConsider.subList(i, toConsider.size()), priorityPred);
                                                List<OccTarget> topConsider = toConsider.subList(i, i + samePriCount);

                                                //choose a subset of random on equal priority
                                                int samePriToEvaluate = min(samePriCount, toChoose);
                                                List<OccTarget> reserved = makeRandomReservation(kb, agent, topConsider, samePriToEvaluate);
                                                reservations.addAll(reserved);

                                                //go on to the next priority
                                                toChoose -= samePriToEvaluate;
                                                i += samePriCount; //go next priority
                                            }

                                            d_reservations = reservations;
                                            break;


                                        default:
                                            break;
                                    }
                                    break;

                                case NEAREST:
                                    switch (priorityPref) {
                                        // No culling: every candidate is considered.
                                        case NONE:
                                            //all get a shot at reserving all of them
                                            //just take what's in the culled list. the "makeReservationsToNearest" will do the following:
                                            // - evaluate closeness to each
                                            // - prioritize closeness
                                            // - try to reserve that subset
                                            break;

                                        case HIGHER:
                                        case LOWER:
                                            //take just the top priorities until we have enough to consider
                                            int i = 0;
                                            // Takes whole runs until at least d_reserveCounts
                                            // targets are included. Example: priorities [5,5,5,1]
                                            // with a count of 2 keeps the three 5s.
                                            while (i < d_reserveCounts && i < toConsider.size()) {
                                                int samePriCount = theUtil
                                                        .getUniformCount(toConsider.subList(i, toConsider.size()), priorityPred);
                                                assert samePriCount != 0;
                                                i += samePriCount;
                                            }
                                            toConsider = toConsider.subList(0, i);
                                            break;

                                    }
                                    // Searches for the nearest candidates by path length and
                                    // requests them in ascending distance order.
                                    d_reservations = makeReservationsToNearest(kb, agent, toConsider, d_reserveCounts);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }


                //state change
                if (oldChosenTarget != d_chosenTarget) {
                    // State and steering change only when the choice changed, which here means a
                    // target was just obtained.
                    d_chosenTarget = oldChosenTarget;
                    setState(kb, d_chosenTarget != null ? State.NAVIGATING : State.RESERVING);
                    updateSteering(kb, agent);
                }
                break;


            case NAVIGATING:
                // Arrival requires both overlap with the target's seek area and an unobstructed
                // straight segment to the target's location. Either check alone does not switch
                // the agent to idling.
                OccTarget target = d_chosenTarget;
                //arrived?
                if (target.asSeekArea().intersects(kb, agent.getShape(), agent.getPos()) &&
                        !kb.getMesh()
                                .isPathObstructed(agent.getLoc(), target.location, 0, EdgeFilters.acceptAll())) {
                    //yes
                    setState(kb, State.IDLING);
                    updateSteering(kb, agent);
                }
                break;


            case IDLING:
                //nothing to do. just keep at it
                break;
        }
    }


    /**
     * Replaces the base behavior for the current state and must follow every state change.
     * RESERVING idles in the current room, NAVIGATING seeks the target's location with
     * LocallyQuickest and fresh queue sizes, and IDLING idles inside the target's area.
     */
    private void updateSteering(KB kb, OccAgent agent) {
        switch (d_state) {
            case RESERVING:
                setBase(kb, agent,
                        IGoalInstance.getCurrentAreaAsRoom(kb, agent).getIdleSteer(kb, agent, d_idleParamsReserve),
                        false);
                break;

            case NAVIGATING:
                PointTarget goal = new PointTarget(d_chosenTarget.location);
                LocalTimeEstimate$QueueSizes queues = new LocalTimeEstimate$QueueSizes();
                LocallyQuickest seeker = new LocallyQuickest(agent, queues, goal);
                setBase(kb, agent, SteerUtil.newSeekSteer(kb, agent, seeker), false);
                break;

            case IDLING:
                setBase(kb, agent, d_chosenTarget.asSeekArea().getIdleSteer(kb, agent, d_idleParams), false);
        }
    }


    private void addUnreachableTarget(KB kb, OccTarget target) {
        // Stamps the failure with the current sim time.
        addUnreachableTarget(kb.getCurrentSimTime(), target);
    }


    private void addUnreachableTarget(double tUnreachable, OccTarget target) {
        // A later failure for the same target overwrites its time, but the cached minimum is only
        // lowered here; it is raised again only by the recompute in update.
        d_unreachedTargetTimes.put(target, tUnreachable);
        d_oldestUnreachedTime = Math.min(tUnreachable, d_oldestUnreachedTime);
    }


    /**
     * Drops every reservation this agent holds in the registry and resets the local batch and the
     * request count. With done=false and a chosen target, it also cancels that target and returns
     * to RESERVING with room-idle steering; this is the path taken after LostException.
     */
    private void cancelReservations(KB kb, OccAgent agent, boolean done) {
        kb.getOccTargets().cancelReservations(kb, agent, false, true);
        d_reservations = Collections.emptyList();
        d_reserveCounts = 1;

        if (!done && d_chosenTarget != null) {
            //failed. reset
            kb.getOccTargets().cancelReservation(kb, agent, d_chosenTarget);
            d_chosenTarget = null;
            //reset since we must be in navigation state
            setState(kb, State.RESERVING);
            updateSteering(kb, agent);
        }
    }


    private void setState(KB kb, State newState) {
        // Repeated calls with the same state keep d_tStateChange unchanged, so the conflict window
        // is measured from the real entry time.
        if (newState == d_state) {
            return;
        }

        d_state = newState;
        d_tStateChange = kb.getCurrentSimTime();
    }


    /**
     * Point-to-point path filter that rejects closed triangles. All path searches here use it.
     */
    private static Predicate<PathChange> getPathFilter(KB kb, OccAgent agent) {
        return agent.generatePathFilter(kb, TriFilters.rejectClosed(), Predicates.alwaysTrue(),
                PathFilterType.POINT_TO_POINT);
    }


    /**
     * Returns a target already reserved for this agent that is in this behavior's list and not
     * marked unreachable, or null if there is none. With several, it keeps the most recently
     * chosen one if its path still works; otherwise it narrows to the preferred priority and then
     * picks the nearest by path, or a random one.
     */
    private OccTarget pickReservationFromExisting(KB kb, OccAgent agent) {
        List<OccTarget> reserved = kb.getOccTargets().getReservations(agent);
        if (reserved.isEmpty()) {
            return null;
        }

        // Identity set, so membership matches these exact target objects rather than equal ones.
        IdentityHashSet<OccTarget> loTargets = new IdentityHashSet<>(d_targets);
        List<OccTarget> candidates = reserved.stream()
                .filter(ot -> loTargets.contains(ot)
                        //skip targets recently found unreachable
                        && !d_unreachedTargetTimes.containsKey(ot))
                .collect(Collectors.toCollection(ArrayList::new));
        if (candidates.isEmpty()) {
            //reserved targets not applicable
            return null;

        } else if (candidates.size() == 1) {
            return candidates.get(0);


        } else {
            //cull
            OccTarget recentBest = agent.getOcc().mostRecentOccTarget;
            // The most recent target is only reconsidered while it is still reserved for this
            // agent.
            if (recentBest != null && recentBest.isReserved(agent) && candidates.contains(recentBest)) {
                //this is the one we most recently chose. see if we should keep trying for it

                //path check
                List<OccTarget> reservations = makeSingleReservation(kb, agent, recentBest);
                if (reservations.isEmpty()) {
                    //failed to keep reservation. don't include it in random choice
                    candidates.remove(recentBest);

                } else {
                    //use most recent
                    return recentBest;
                }
            }

            // Sorting is needed because the registry's reservation order carries no priority
            // grouping.
            if (priorityPref != OccTargetGoal$PriorityPref.NONE) {
                //sort preferred priority first
                Comparator<OccTarget> c = null;
                switch (priorityPref) {
                    case HIGHER:
                        c = (ot, other) -> {
                            return Double.compare(other.priority, ot.priority);
                        };
                        break;
                    case LOWER:
                        c = (ot, other) -> {
                            return Double.compare(ot.priority, other.priority);
                        };
                        break;
                    case NONE:
                        assert false;
                }
                assert c != null;
                Collections.sort(candidates, c);

                //now drop down to the same priority as the top
                int firstLowerPriIdx = theUtil.getUniformCount(theUtil.map(candidates, ot -> ot.priority));
                assert firstLowerPriIdx != 0;
                candidates = candidates.subList(0, firstLowerPriIdx);
            }


            switch (distPref) {
                case NEAREST:
                    //choose nearest
                    Pair<OccTarget, Double> nearest =
                            getDist(kb, agent, new MultiPointGoal(theUtil.map(candidates, ot -> ot.location)),
                                    getPathFilter(kb, agent), candidates);
                    return nearest != null ? nearest.v1 : null;

                case RANDOM:
                    // A random pick is path-checked and re-requested. If the search fails, the
                    // next shuffled candidate is tried.
                    List<OccTarget> reservations = makeRandomReservation(kb, agent, candidates, 1);
                    return !reservations.isEmpty() ? reservations.get(0) : null;

                default:
                    assert false;
                    return null;
            }
        }
    }


    /**
     * @param goal    point goal or multi-point goal
     * @param filter  path filter
     * @param targets all targets that were used to generate the goal
     * @return target->pathDist, null on failure
     */
    private Pair<OccTarget, Double> getDist(KB kb, OccAgent agent, IPathGoal goal, Predicate<PathChange> filter,
            Collection<OccTarget> targets) {
        // One path search from the agent's current triangle and position to the goal, using the
        // agent's geometry radius and no length limit.
        IPathResult result = PathGen
                .getPath(kb.getMesh(), agent.getOcc().tri, null, null, agent.getPos(), goal, agent.getGeometryRadius(),
                        Double.MAX_VALUE, filter, null);

        if (result.isSuccessful()) {
            //validate
            List<TriPoint> points = result.getPoints();
            assert !points.isEmpty();
            // The last path point is where the search ended. It is matched back to a target by
            // location within 1e-6.
            TriPoint closest = points.get(points.size() - 1);

            for (OccTarget ot : targets) {
                TriPoint actionPt = ot.location;
                if (actionPt.tolEquals(closest, 1e-6)) {
                    return new Pair<>(ot, result.getLength());
                }
            }
            assert false;

        } else {
            // On failure, every target behind the goal is marked unreachable. For a multi-point
            // goal, that means all of them at once.
            double tFail = kb.getCurrentSimTime();
            for (OccTarget ot : targets) {
                addUnreachableTarget(tFail, ot);
            }
        }

        return null;
    }


    // --------------------
    // reservations


    /**
     * @return target if reserved
     */
    private List<OccTarget> makeSingleReservation(KB kb, OccAgent agent, OccTarget target) {
        // Path-checks the target and requests it with the path length as its distance. Returns an
        // empty list if the target is unreachable.
        PointGoal goal = new PointGoal(target.location);
        Pair<OccTarget, Double> dist =
                getDist(kb, agent, goal, getPathFilter(kb, agent), Collections.singletonList(target));
        if (dist != null) {
            assert dist.v1 == target;
            kb.getOccTargets().requestReservation(kb, agent, target, dist.v2, ReservationType.SINGLE);
            return Collections.singletonList(target);
        }

        return Collections.emptyList();
    }


    /**
     * @param targets selected targets. just used to reserve returned ones
     * @return reserved targets (cancel reservations not included!)
     */
    private List<OccTarget> makeRandomReservation(KB kb, OccAgent agent, List<OccTarget> targets, int randomCount) {
        // Asking for more targets than exist is capped at the list size.
        randomCount = min(randomCount, targets.size());
        if (randomCount == 0) {
            return Collections.emptyList();

        } else if (randomCount == targets.size()) {
            //reserve in sequence for all. pointless to randomize since they'll all be reserved in the end
            ArrayList<OccTarget> reserved = new ArrayList<>(targets.size());
            // Each target is path-checked individually; failed ones are simply left out of the
            // result.
            for (OccTarget ot : targets) {
                reserved.addAll(makeSingleReservation(kb, agent, ot));
            }
            return reserved;
        }

        // Random source obtained from kb for this occupant; both the single pick and the shuffle
        // below draw from it.
        Random rand = kb.getTimeBasedRandom(agent.getOcc(), 125590255966963L);

        List<OccTarget> shuffleTargets; //don't shuffle original list cause someone else might want it

        //try 1 at a time
        if (randomCount == 1) {
            // Tries one uniform pick first and returns as soon as it succeeds.
            OccTarget random = targets.get(rand.nextInt(targets.size()));
            List<OccTarget> reserved = makeSingleReservation(kb, agent, random);
            if (!reserved.isEmpty()) {
                //on success return. no need to return lexicographically ordered list
                return reserved;
            }

            //random_to_try->success failed
            // - prepare for multiples below
            shuffleTargets = new ArrayList<>(targets.size() - 1);
            // The failed pick is left out so it is not tried twice.
            for (OccTarget ot : targets) {
                if (ot == random) {
                    //already tried
                    continue;
                }
                shuffleTargets.add(ot);
            }

        } else {
            // Copied so that shuffling does not reorder the caller's list.
            shuffleTargets = new ArrayList<>(targets);
        }

        //reserve however many we have left
        Collections.shuffle(shuffleTargets, rand);
        List<OccTarget> reserved = new ArrayList<>(randomCount);
        // Stops once randomCount requests succeed or the list runs out. Example: randomCount 2
        // with shuffled [A,B,C] and A unreachable tries A, then B, then C.
        for (int i = 0; i < shuffleTargets.size() && reserved.size() < randomCount; i++) {
            OccTarget ot = shuffleTargets.get(i);
            reserved.addAll(makeSingleReservation(kb, agent, ot));
        }

        return reserved.isEmpty() ? Collections.emptyList() : reserved;
    }


    /**
     * The number collected is the smaller of the list size and d_reserveCounts. Each round finds
     * the nearest remaining target, then all found targets are requested in ascending
     * path-distance order.
     */
    private List<OccTarget> makeReservationsToNearest(KB kb, OccAgent agent, List<OccTarget> targets, int count) {
        count = min(targets.size(), d_reserveCounts);
        Set<OccTarget> usable = new LinkedIdentityHashSet<>(targets);
        // When every target is wanted, each one is searched alone so a blocked target can be
        // dropped. Otherwise a multi-point search is used, and any failure aborts with nothing
        // requested.
        boolean isSingle = targets.size() == count;
        Predicate<PathChange> filter = getPathFilter(kb, agent);

        OccTargets reserver = kb.getOccTargets();
        // Example: 3 targets and a count of 2. The multi-point search yields X, then a search over
        // the remaining two yields Y; both are then sorted by distance.
        List<Pair<OccTarget, Double>> dists = new ArrayList<>(count);

        while (!usable.isEmpty() && dists.size() < count) {
            IPathGoal goal;
            Set<OccTarget> use;
            if (isSingle) {
                //use just the top one. this allows us to determine whether it's path blocked
                OccTarget first = usable.iterator().next();
                goal = new PointGoal(first.location);
                use = Collections.singleton(first);

            } else {
                use = usable;
                goal = new MultiPointGoal(theUtil.map(use, ot -> ot.location));
            }

            Pair<OccTarget, Double> dist = getDist(kb, agent, goal, filter, use);

            if (dist == null) {
                if (isSingle) {
                    //try again
                    usable.removeAll(use);
                    continue;

                } else {
                    //cancel all and return
                    return Collections.emptyList();
                }
            }

            //reserve and continue
            OccTarget ot = dist.v1;
            dists.add(new Pair<>(ot, dist.v2));
            // Removed so the next multi-point search finds the next-nearest target.
            usable.remove(ot);
        }

        if (dists.isEmpty()) {
            return Collections.emptyList();

        } else {
            //order by path distance
            Collections.sort(dists, (a, b) -> Double.compare(a.v2, b.v2));

            //reserve
            dists.forEach(a -> reserver.requestReservation(kb, agent, a.v1, a.v2, ReservationType.SINGLE));

            return new ArrayList<>(theUtil.map(dists, a -> a.v1));
        }
    }


    // --------------------


    @Override
    public Steer steer(KB kb, OccAgent agent, SeekCurve curve) {
        // The post-op is attached only while a target is chosen, so the last choice stays recorded
        // after a reset.
        Steer steer = super.steer(kb, agent, curve);

        //reset occ most recent
        if (d_chosenTarget != null) {
            steer = steer.applyPostOp(new SetMostRecentTargetOp(d_chosenTarget));
        }

        return steer;
    }


    /**
     * Post-op that, when applied, writes the target into the occupant's mostRecentOccTarget.
     * pickReservationFromExisting reads that field to prefer the same target.
     */
    private static class SetMostRecentTargetOp implements Steer$IPostOp {
        private static final long serialVersionUID = 1L;

        public final OccTarget target;


        public SetMostRecentTargetOp(OccTarget target) {
            this.target = target;
        }


        @Override
        public void accept(KB kb, OccAgent agent) {
            agent.getOcc().mostRecentOccTarget = target;
        }
    }


    /**
     * RESERVING moves to NAVIGATING once a target is obtained, and NAVIGATING moves to IDLING on
     * arrival. Any state returns to RESERVING only through cancelReservations after a lost path.
     */
    public static enum State {
        //waiting to reserve a target nav goal (all unavailable, in conflict, or all unreachable)
        RESERVING,
        //navigating to the chosen target
        NAVIGATING,
        //idling in the chosen target's area
        IDLING
    }
}
