/*
 * Selected by AiUtil.newCore for an occupant whose behavior is empty. It holds no state, and every
 * query answers with a constant. getHasMoreToDo never reports completion, so the finish call in
 * update is what ends the agent.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.StandStill;

import java.io.Serializable;
import java.util.Optional;

/** {@link IAiCore} for an occupant that has no behavior; it stands still and finishes on update. */
public class EmptyAiCore implements IAiCore, Serializable {
    private static final long serialVersionUID = 1;

    @Override
    public ISteeringBehavior getSteering(OccAgent agent) {
        // A fresh StandStill is returned per call, so no steering state survives between calls.
        return new StandStill();
    }

    @Override
    public boolean getHasMoreToDo(KB kb, OccAgent agent) {
        return true;
    }

    /**
     * Nothing to prepare, since the core keeps no fields.
     */
    @Override
    public void init(KB kb, OccAgent agent) {
    }

    @Override
    public void preMove(KB kb, OccAgent agent, double dt) {
    }

    @Override
    public void update(Engine eng, KB kb, OccAgent agent) {
        agent.finish(kb);
    }

    @Override
    public void doorCrossed(double globalTime, OccAgent actor, DoorQueue queue) {

    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        // Reports progress even though the agent stands still, since it finishes on its first
        // update.
        return IProgressNote.PROGRESSING;
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent agent) {
        return false;
    }

    @Override
    public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent) {
        return Optional.empty();
    }

    @Override
    public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent) {
        return Optional.empty();
    }
}
