/*
 * Parks a goal-less agent on a wait-forever goal. init begins that goal, ends any earlier
 * steering, builds steering from the goal and computes the seek area once; later calls only read
 * those cached values. On each step, preMove checks whether the occupant's look-at target has
 * become invalid, and update then clears it, recomputes the occupant target in use and updates
 * stats. Until init runs, the goal, steering and seek area are null.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.WaitForeverGoal;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/** {@link IAiCore} for an agent that is without a goal. */
public class LostAiCore implements IGoalAiCore, Serializable {
    private static final long serialVersionUID = 1;

    private IGoalInstance d_goalInstance;
    private ISteeringBehavior d_steer;
    private ISeekArea d_seekArea;
    private OccTarget d_occTarget;
    /**
     * Set in preMove and acted on in the following update.
     */
    private boolean d_lookAtInvalid = false;

    @Override
    public IGoalInstance getCurrentGoalInstance(OccAgent agent) {
        return d_goalInstance;
    }

    @Override
    public Collection<ISeekArea> getSeekHistory() {
        // With an empty history and isSeeking false, the inherited getPreviousSeekArea always
        // returns the initial seek area.
        return Collections.emptyList();
    }

    @Override
    public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent) {
        return d_seekArea;
    }

    @Override
    public boolean getHasMoreToDo(KB kb, OccAgent agent) {
        return true;
    }

    @Override
    public void init(KB kb, OccAgent agent) {
        d_goalInstance = WaitForeverGoal.INSTANCE.begin(kb, agent);
        // A repeated init ends the old steering before replacing it.
        if (d_steer != null) {
            d_steer.done(kb, agent, false);
        }
        d_steer = d_goalInstance.generateSteeringBehavior(kb, agent);
        // With no history, this is the goal's seek area or, if that is null, the agent's current
        // area as a point.
        d_seekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, d_goalInstance);
    }

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) {
        return d_steer;
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) {
        return false;
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) {
        final Occupant occ = agent.getOcc();
        // Invalid only when a supplier exists and it no longer treats the source as a target.
        d_lookAtInvalid = occ.lookAtSupplier != null && !occ.lookAtSupplier.isTarget(kb, agent, occ.lookAtSource);
    }

    @Override
    public void update(Engine eng, KB kb, OccAgent agent) {
        // Recomputed on every update from the agent's current position.
        d_occTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, d_goalInstance);

        final Occupant occ = agent.getOcc();
        if (d_lookAtInvalid) {
            occ.lookAtSupplier = null;
            occ.lookAtSource = null;
        }

        agent.updateStats(kb, eng.getCurrentDt());
    }

    @Override
    public void doorCrossed(double globalTime, OccAgent actor, DoorQueue queue) {
        d_goalInstance.doorCrossed(actor, queue);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        return d_goalInstance.getProgress(kb, agent);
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
