/*
 * Runs one agent's attempt at a DynamicTargetGoal as a state machine: SEARCHING asks the goal's
 * supplier for a target, SEEKING steers toward it, and the goal ends as FINISHED_REACHED or
 * FINISHED_NOT_REACHED. preMove makes the transitions each step. It, resume, processLost and
 * startSearch leave pending results in d_nextSteering and d_nextUpdateSeekArea.
 * generateSteeringBehavior and update each hand their pending value out once and then clear it.
 * isReached, end, getIdleInfo, getSeekArea and getProgress only read the current state and target.
 */
package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class DynamicTargetGoal$Instance implements ISeekGoalInstance {
    private static final long serialVersionUID = 1L;
    
    public final DynamicTargetGoal goal;
    
    /**
     * Every new instance starts searching; with d_tNextChooseTarget set to the current time in the
     * constructor, the first preMove asks the supplier immediately.
     */
    private DynamicTargetGoal$Instance$State d_state = DynamicTargetGoal$Instance$State.SEARCHING;
    
    /** d_state == SEARCHING, next time to choose target */
    private double d_tNextChooseTarget;
    
    /** If tracking, the supplied target, else its TriPoint */
    private ITpSource d_currTarget = null;
    
    /** Next steering behavior */
    private ISteeringBehavior d_nextSteering = null;
    
    /** Next area to update */
    private ISeekArea d_nextUpdateSeekArea = null;
    
    /**
     * Cached between getProgress calls and passed back into GoalUtil.getSeekProgress; being
     * transient it is not serialized and starts again as null afterwards.
     */
    private transient IProgressNote d_progressNote = null;

    /**
     * The agent begins idling in its current room while no target is known, so a steering behavior
     * is pending from the start.
     */
    public DynamicTargetGoal$Instance(DynamicTargetGoal goal, KB kb, OccAgent agent) {
        this.goal = goal;
        this.d_nextSteering = createIdleSteer(kb, agent);
        this.d_tNextChooseTarget = kb.getCurrentSimTime();
    }
    
    @Override
    public ISeekGoal getGoal() {
        return goal;
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent) {
        return true;
    }

    /**
     * The saved state is this instance itself, which resume asserts; the area is the agent's
     * current room only when isSeeking reports true, otherwise null.
     */
    @Override
    public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
        //can assume canInterrupt==true
        
        ISeekArea area = null;
        if (isSeeking(kb, agent)) {
            area = IGoalInstance.getCurrentAreaAsRoom(kb, agent);
        }
        
        return new Pair<>(area, this);
    }

    /**
     * Steering is rebuilt because the agent may have moved during the interruption: idle steering
     * in the current room for every state but SEEKING, which restarts pursuit of the same target.
     * Always reports success.
     */
    @Override
    public boolean resume(KB kb, OccAgent agent,
            Object o) {
        
        //NB: refers to this, not some copy
        assert o == this;
        
        switch (d_state) {
        case SEARCHING:
        case FINISHED_REACHED:
        case FINISHED_NOT_REACHED:
            d_nextSteering = createIdleSteer(kb, agent);
            break;
            
        case SEEKING:
            pursueTarget(kb, agent);
            break;
        }
        
        return true;
    }

    /**
     * Only valid while SEEKING with a target. SKIP ends the goal unsuccessfully, RESTART drops the
     * target and searches afresh, and WAIT leaves the state unchanged here.
     */
    @Override
    public void processLost(KB kb, OccAgent agent) {
        assert d_state == DynamicTargetGoal$Instance$State.SEEKING;
        assert d_currTarget != null;
        
        switch (goal.targetUnreachable) {
        case SKIP:
            d_state = DynamicTargetGoal$Instance$State.FINISHED_NOT_REACHED;
            break;
            
        case RESTART:
            startSearch(kb, agent, null);
            break;
            
        case WAIT: //wait implemented elsewhere
        }
    }
    
    /**
     * A non-null unreachableTarget puts SEARCHING into wait mode, where preMove only polls
     * isTarget for that target. Null makes the next preMove ask the supplier, since the choose
     * time is set to now. Both cases queue idle steering and the current room as the next update
     * area.
     */
    private void startSearch(KB kb, OccAgent agent, ITpSource unreachableTarget) {
        d_state = DynamicTargetGoal$Instance$State.SEARCHING;
        d_tNextChooseTarget = kb.getCurrentSimTime();
        d_currTarget = unreachableTarget;
        d_nextSteering = createIdleSteer(kb, agent);
        d_nextUpdateSeekArea = IGoalInstance.getCurrentAreaAsRoom(kb, agent);
    }

    /**
     * Hands over the pending behavior and clears it, so needsNewSteeringBehavior turns false until
     * a state change queues another; callers are expected to call it only when one is pending.
     */
    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        assert d_nextSteering != null;
        if (d_nextSteering == null) {
            update(kb, agent);
            assert d_nextSteering != null;
        }
        
        ISteeringBehavior steer = d_nextSteering;
        d_nextSteering = null;
        return steer;
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
        return d_nextSteering != null;
    }
    
    /**
     * Idle steering comes from the room the agent currently stands in, so it must be recomputed
     * whenever the agent may have changed rooms.
     */
    private static ISteeringBehavior createIdleSteer(KB kb, OccAgent agent) {
        RoomSeekArea seekArea = IGoalInstance.getCurrentAreaAsRoom(kb, agent);
        return seekArea.getIdleSteer(kb, agent, new IdleParams(true, true));
    }

    /**
     * With tracking, d_currTarget is the supplier's own source, so the PointTarget follows it as
     * it moves; without tracking it is the TriPoint captured when the target was found.
     */
    private void pursueTarget(KB kb, OccAgent agent) {
        d_state = DynamicTargetGoal$Instance$State.SEEKING;
        PointTarget pt = new PointTarget(d_currTarget);
        d_nextSteering = SteerUtil.newSeekSteer(kb, agent,
                new LocallyQuickest(agent, new LocalTimeEstimate$QueueSizes(), pt));
    }

    /**
     * Advances the state machine once per step; a transition only queues steering or an area,
     * which the caller collects afterwards.
     */
    @Override
    public void preMove(KB kb, OccAgent agent, double dt) {
        switch (d_state) {
        case SEARCHING:
            // A null target means ask the supplier once the current time reaches
            // d_tNextChooseTarget, compared with a 1e-06 tolerance. A non-null target means wait
            // mode entered through startSearch.
            if (d_currTarget == null) {
                //want to search
                if (theUtil.ge(kb.getCurrentSimTime(), d_tNextChooseTarget,
                        1e-06)) {
                    //time to search
                    d_currTarget = goal.targetSupplier.get(kb, agent);
                    if (d_currTarget != null) {
                        //found target
                        if (!goal.tracking.isTracking) {
                            //not tracking so keep only the current location
                            d_currTarget = d_currTarget.getTriPoint();
                        }
                        
                        // Moves to SEEKING and queues locally-quickest steering toward the target.
                        pursueTarget(kb, agent);
                    } else {
                        //did not find target
                        switch (goal.targetNotFound) {
                        // Giving up at once ends the goal as not reached, and isReached then
                        // reports done.
                        case SKIP:
                            d_state = DynamicTargetGoal$Instance$State.FINISHED_NOT_REACHED;
                            break;
                            
                        case WAIT:
                            //keep waiting only if more targets may appear
                            if (goal.targetSupplier.getHasMoreTargets(kb, agent)) {
                                // Schedules the next supplier query; for example, at time 10 with
                                // dynamictarget_search_dt 2 the supplier is asked again at 12, and
                                // d_currTarget stays null meanwhile.
                                d_tNextChooseTarget = kb.getCurrentSimTime() + 
                                        kb.getParams().dynamictarget_search_dt;
                            } else {
                                //nothing to wait for
                                d_state = DynamicTargetGoal$Instance$State.FINISHED_NOT_REACHED;
                            }
                            break;
                        }
                    }
                }
            } else {
                //wait mode searching for target that is not currently found
                if (goal.targetSupplier.isTarget(kb, agent, d_currTarget)) {
                    //found target
                    pursueTarget(kb, agent);
                }
            }
            break;
            
        case SEEKING:
            assert d_currTarget != null;
            
            TriPoint tpAgent = agent.getLoc();
            TriPoint tpTarget = d_currTarget.getTriPoint();
            
            // Arrival needs a non-continuous tracking mode, a squared distance within arrivalDist
            // squared and an unobstructed straight path on the mesh. For example, with arrivalDist
            // 0.5 and the agent 0.4 away, 0.16 ≤ 0.25 counts as arrival if nothing blocks the
            // line. Continuous tracking never finishes here.
            if (!goal.tracking.continuous && 
                    theUtil.le(tpAgent.p.distanceSquared(tpTarget.p),
                            goal.arrivalDist * goal.arrivalDist, 1e-06)
                    && !kb.getMesh().isPathObstructed(tpAgent, tpTarget,
                            0., Predicates.alwaysTrue())) {
                //arrived at target
                d_state = DynamicTargetGoal$Instance$State.FINISHED_REACHED;
            } else {
                //not at target yet
                if (goal.tracking.isTracking) {
                    //tracking so target may have become no longer target
                    if (!goal.targetSupplier.isTarget(kb, agent, d_currTarget)) {
                        //lost target
                        Runnable skip = () -> {
                            // Shared by SKIP and by WAIT when the target will not return: ends
                            // unsuccessfully, queueing idle steering and the current room.
                            d_state = DynamicTargetGoal$Instance$State.FINISHED_NOT_REACHED;
                            d_nextSteering = createIdleSteer(kb, agent);
                            d_nextUpdateSeekArea = IGoalInstance.getCurrentAreaAsRoom(kb, agent);
                        };
                        
                        // The unreachable policy is applied only to tracked targets; a fixed
                        // TriPoint is never rechecked against the supplier.
                        switch (goal.targetUnreachable) {
                        case SKIP:
                            skip.run();
                            break;
                            
                        case WAIT:
                            //may return to target
                            //NB: only applies if tracking, because otherwise
                            //we won't bother waiting for missing target
                            if (goal.targetSupplier.getIsFutureTarget(kb, agent,
                                    d_currTarget)) {
                                //target will come back, start searching
                                startSearch(kb, agent, d_currTarget);
                            } else {
                                //no target, skip
                                skip.run();
                            }
                            break;
                            
                        // Forgets the lost target entirely, so the next preMove asks the supplier
                        // for a new one.
                        case RESTART:
                            startSearch(kb, agent, null);
                            break;
                        }
                    }
                }
            }
            break;
            
        // Terminal states ignore further steps; the caller is expected to stop once isReached is
        // true.
        case FINISHED_REACHED:
        case FINISHED_NOT_REACHED:
            //do nothing
            break;
        }
    }
    
    /**
     * Returns the area queued by the last transition once, then null until another transition
     * queues one.
     */
    @Override
    public ISeekArea update(KB kb, OccAgent agent) {
        ISeekArea area = d_nextUpdateSeekArea;
        d_nextUpdateSeekArea = null;
        return area;
    }

    /**
     * True for both finished states, so a failed goal also counts as done; end tells success from
     * failure.
     */
    @Override
    public boolean isReached(KB kb, OccAgent agent) {
        return d_state.done;
    }

    /**
     * Only a reached goal leaves an area, a point around the target's current location with
     * arrivalDist as the radius argument; a goal that was not reached yields null.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent) {
        if (d_state == DynamicTargetGoal$Instance$State.FINISHED_REACHED) {
            //reached goal
            assert d_currTarget != null;
            TriPoint tp = d_currTarget.getTriPoint();
            return new PointSeekArea(tp, goal.arrivalDist, 0);
        } else {
            //goal not completed successfully
            return null;
        }
    }

    @Override
    public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent) {
        switch (d_state) {
        case SEEKING:
        case FINISHED_REACHED:
            //never idle while seeking
            return null;
            
        case SEARCHING:
            //always idle while searching,
            //we sit in one room waiting for target
            return new IGoalInstance.IdleInfo(Double.POSITIVE_INFINITY);
        
        case FINISHED_NOT_REACHED:
            //will not do anything else
            return new IGoalInstance.IdleInfo(kb.getCurrentSimTime());
            
        // All four constants are handled above, so this branch runs only if the enum gains a
        // value.
        default:
            assert false;
            return  ISeekGoalInstance.super.getIdleInfo(kb, agent);
        }
    }

    /**
     * Matches end: while or after seeking, the area is the point around the target's current
     * location.
     */
    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent) {
        switch (d_state) {
        case SEARCHING:
        case FINISHED_NOT_REACHED:
            //is in room searching for next target right now, nothing else
            return null;
            
        case SEEKING:
        case FINISHED_REACHED:
            assert d_currTarget != null;
            TriPoint tp = d_currTarget.getTriPoint();
            return new PointSeekArea(tp, goal.arrivalDist, 0);
            
        default:
            assert false;
            //an unknown state, no info
            return null;
        }
    }
    
    /**
     * Only SEEKING measures movement, reusing the previous note so GoalUtil can compare against
     * it.
     */
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        switch (d_state) {
        case SEARCHING:
            //waiting in a room for a target, not progressing
            return IProgressNote.NOT_PROGRESSING;
            
        case SEEKING:
            d_progressNote = GoalUtil.getSeekProgress(kb, agent, d_progressNote);
            return d_progressNote;
            
        case FINISHED_REACHED:
        case FINISHED_NOT_REACHED:
            //has partaken in goal achievement
            return IProgressNote.PROGRESSING;
            
        default:
            assert false;
            return IProgressNote.NOT_PROGRESSING;
        }
    }

    /**
     * Door crossings play no part in this goal; arrival is judged by distance in preMove.
     */
    @Override
    public void doorCrossed(OccAgent agent, DoorQueue queue) {
        //ignore
    }
}
