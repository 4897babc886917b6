/*
 * Drives an agent that needs help. It stands still until an AssistedBy relation names a helper,
 * and then follows that helper at a fixed gap. While helped, each update checks whether the
 * current goal is reached, advancing to the next goal or finishing the agent, or whether an open
 * exit of the final goal lies close. Either outcome queues removal of both sides' assistance
 * relations and a replacement AI core. Animation tags read injured while assisted and upright once
 * done, and the finally block refreshes seek state, occupant target and stats on every path.
 */
package inferno.sim.ai;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.SplitEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.StandStill;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import inferno.sim.EngineOp$RemoveRelation;
import inferno.sim.EngineOp$SetAi;
import inferno.sim.IRelation$AssistedBy;
import inferno.sim.IRelation$Assisting;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;

public class ReqAssistedByAiCore extends AGoalAiCore {
    private static final long serialVersionUID = 1;

    /**
     * Shared standstill steering, used before a follow behavior exists and whenever no helper is
     * attached.
     */
    private final ISteeringBehavior d_wait = new StandStill();

    /**
     * Built when a helper first appears and ended once the AssistedBy relation is gone, so each
     * new helper gets a fresh behavior.
     */
    private ISteeringBehavior d_follow = null;

    private IGoalInstance d_goalInst;
    private ISeekArea d_currSeekArea;
    private OccTarget d_occTarget;

    private boolean d_seeking = false;

    @Override
    public boolean getHasMoreToDo(KB kb, OccAgent agent) {
        return true;
    }

    @Override
    public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
        // Before init, a new default point goal at the agent's location is begun on each call.
        return d_goalInst != null ? d_goalInst : AiUtil.getDefaultCurrGoal(agent);
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) {
        return d_seeking;
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return getCurrentGoalInstance(agent).getProgress(kb, agent);
    }

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) {
        if (d_follow == null) {
            return d_wait;
        }

        final IRelation$AssistedBy assistedBy = agent.getRelation(IRelation$AssistedBy.class);
        final OccAgent helper = assistedBy != null ? assistedBy.agentHelping : null;

        // A relation whose agentHelping is null keeps the agent waiting even after a follow
        // behavior exists.
        if (helper != null) {
            return d_follow;
        } else {
            return d_wait;
        }
    }

    @Override
    public void init(KB kb, OccAgent agent) {
        // Resumes at the goal index already stored on the agent.
        initGoal(kb, agent, agent.getGoalIx());
    }

    private void initGoal(KB kb, OccAgent agent, int startAt) {
        final Occupant occ = agent.getOcc();

        // startAt must index into the behavior's goal list.
        d_goalInst = occ.behavior.goals.get(startAt).begin(kb, agent);

        updateState(kb, agent);
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) {
    }

    @Override
    public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
        return d_currSeekArea;
    }

    @Override
    protected void updateState(KB kb, OccAgent agent) {
        // The base call refreshes the cached seeking flag; this override adds the seek area for
        // the new goal.
        super.updateState(kb, agent);
        d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, getCurrentGoalInstance(agent));
    }

    @Override
    public void update(Engine eng, KB kb, OccAgent agent) {
        final Occupant occ = agent.getOcc();
        // Injured tags are set on every update and are overwritten with upright ones below once
        // done.
        occ.animTagsIdling = CommonAnimTags.INJURED_SIT.tags;
        occ.animTagsMoving = CommonAnimTags.INJURED.tags;

        try {
            final IRelation$AssistedBy assistedBy = agent.getRelation(IRelation$AssistedBy.class);
            final OccAgent helper = assistedBy != null ? assistedBy.agentHelping : null;

            if (d_follow == null && helper != null) {
                assert d_follow == null;

                // Gap between centers: helper and agent radii of 0.25 each give 0.25 + 0.25 + 0.05
                // = 0.55.
                final double dist = helper.getOccupantRadius() + agent.getOccupantRadius() + 0.05;
                final ITpSource.OffsetTpSource src = new ITpSource.OffsetTpSource(helper, kb.getMesh(), agent, dist);
                final LocalTimeEstimate$QueueSizes est = new LocalTimeEstimate$QueueSizes();
                final PointTarget fin = new PointTarget(src);
                final LocallyQuickest move = new LocallyQuickest(agent, est, fin);
                d_follow = new MoveToGoal(kb, agent, move);
            } else if (d_follow != null && assistedBy == null){
                // Reached only when the relation itself is gone; a relation with a null helper
                // keeps the follow behavior.
                d_follow.done(kb, agent, false);
                d_follow = null;
            }

            if (helper == null) {
                // Returning here still runs the finally block.
                return;
            }

            boolean done = false;
            boolean hasHelper = false;
            final List<IGoal> goals = agent.getOcc().behavior.goals;
            final int currGoalIx = agent.getGoalIx();
            // The last goal in the behavior; the list must not be empty.
            final IGoal finalGoal = goals.get(goals.size() - 1);
            final IGoalInstance currGoal = getCurrentGoalInstance(agent);

            if (currGoal.isReached(kb, agent)) {
                done = true;
                hasHelper = true;

                currGoal.end(kb, agent);

                if (currGoalIx + 1 >= goals.size()) {
                    agent.finish(kb);
                } else {
                    // Read from the finishing instance before initGoal replaces it; false when no
                    // instance was stored.
                    final boolean instantaneous = d_goalInst != null ? !d_goalInst.wasImmediate() : false;

                    // initGoal takes the index explicitly, so it can run before setGoalIx records
                    // it.
                    initGoal(kb, agent, currGoalIx+1);
                    agent.setGoalIx(currGoalIx+1, instantaneous);
                }
            } else if (isExitCloseEnough(kb, finalGoal, agent)) {
                // Being close to an exit ends assistance without ending the current goal instance.
                done = true;
                hasHelper = true;
            }

            if (hasHelper && assistedBy != null) {
                // Operations are queued on the engine, so the relations remain until the engine
                // applies them.
                eng.pushOp(new EngineOp$RemoveRelation(agent, assistedBy));

                final IRelation assisting = assistedBy.agentHelping.getRelation(IRelation$Assisting.class);
                if (assisting != null) {
                    // The helper's Assisting relation is removed too, which releases both sides.
                    eng.pushOp(new EngineOp$RemoveRelation(assistedBy.agentHelping, assisting));
                    occ.animTagsMoving = occ.animTagsIdling = CommonAnimTags.DEFAULT_UPRIGHT.tags;
                }
            }

            if (done) {
                occ.animTagsMoving = occ.animTagsIdling = CommonAnimTags.DEFAULT_UPRIGHT.tags;
                // The new core comes from AiUtil.newCore, which chooses by whether the behavior is
                // empty.
                eng.pushOp(new EngineOp$SetAi(AiUtil::newCore, Collections.singletonList(agent)));
            }
        } finally {
            updateState(kb, agent);
            // Uses the goal instance as it stands after any advance above.
            d_occTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, getCurrentGoalInstance(agent));
            agent.updateStats(kb, eng.getCurrentDt());
        }
    }

    /**
     * Only an ExitGoal final goal can qualify; any other goal returns false.
     */
    public static boolean isExitCloseEnough(KB kb, IGoal rawFinalGoal, OccAgent agent) {
        if (rawFinalGoal instanceof ExitGoal) {
            // Shortened edges for the agent's geometry radius are fetched once and reused for
            // every exit.
            final SplitEdge[] finalShortened = kb.getMesh().getShortenedEdges(agent.getGeometryRadius());
            final ExitGoal goal = (ExitGoal) rawFinalGoal;

            for (ANode exit : goal.getExits(kb)) {
                if (exit.isClosed(kb, agent)) {
                    // Closed exits never count as close.
                    continue;
                }

                final double distInitLocToGoal = PathGen.newDoorGoal(exit).getMinDistance(finalShortened, agent.getPos());

                // The test is strictly under 2.0: a distance of 1.5 returns true, while 2.0 does
                // not.
                if (distInitLocToGoal < 2.0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void doorCrossed(double globalTime, OccAgent actor, DoorQueue queue) {
        // Forwarded to the goal, the wait behavior and, if present, the follow behavior.
        getCurrentGoalInstance(actor).doorCrossed(actor, queue);
        d_wait.doorCrossed(globalTime, actor, queue);
        if (d_follow != null) {
            d_follow.doorCrossed(globalTime, actor, queue);
        }
    }

    @Override
    public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
        return Optional.empty();
    }

    @Override
    public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
        return Optional.ofNullable(d_occTarget);
    }
}
