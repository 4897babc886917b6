/*
 * Keeps an agent in place as an injured occupant: steering is a fixed StandStill instance, and the
 * core never seeks, always reports progress and more to do, and holds no attractor or occupant
 * target. Each update sets the occupant's idle and moving animation tags to injured ones and
 * refreshes the agent's stats for the engine's current step.
 */
package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.CommonAnimTags;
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

public class SevereInjuryAiCore implements IAiCore, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Door crossings are forwarded to this same object, so the behaviour returned by getSteering
     * is also the one that receives them.
     */
    private ISteeringBehavior d_steer = new StandStill();
    @Override
    public boolean getHasMoreToDo(KB kb, OccAgent me) {
        // With no completion condition, the agent stays active for the whole run.
        return true;
    }

    @Override
    public void init(KB kb, OccAgent me) {
    }

    @Override
    public ISteeringBehavior getSteering(OccAgent me) {
        return d_steer;
    }

    @Override
    public boolean isSeeking(KB kb, OccAgent me) {
        return false;
    }

    @Override
    public void doorCrossed(double currentSimTime,
            OccAgent me, DoorQueue doorQueue) {
        d_steer.doorCrossed(currentSimTime, me, doorQueue);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent me) {
        return IProgressNote.PROGRESSING;
    }

    @Override
    public void preMove(KB kb, OccAgent me, double dt) {
    }

    @Override
    public void update(Engine engine, KB kb, OccAgent agent) {
        // Both tag fields are reassigned on every update, because init leaves the occupant
        // unchanged.
        agent.getOcc().animTagsIdling = CommonAnimTags.INJURED_LAY.tags;
        agent.getOcc().animTagsMoving = CommonAnimTags.INJURED.tags;
        agent.updateStats(kb, engine.getCurrentDt());
    }

    @Override
    public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent me) {
        return Optional.empty();
    }

    @Override
    public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent me) {
        return Optional.empty();
    }
}
