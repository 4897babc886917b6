/*
 * Keeps an agent idling in the goal's wait mode until the agent's assisted-evacuation client
 * module reports that it is fully occupied. The instance cannot be interrupted, has no end time
 * and reports no progress, so isReached alone ends the wait.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.IdleParams;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

public class WaitForAssistanceGoal$Instance implements IIdleGoalInstance {

    static final long serialVersionUID = 1L;

    private WaitForAssistanceGoal waitForAssistanceGoal;

    public WaitForAssistanceGoal$Instance(WaitForAssistanceGoal waitForAssistanceGoal) {
        this.waitForAssistanceGoal = waitForAssistanceGoal;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent) {
        // An agent without the module is never reached, so it keeps waiting.
        return agent.getAssistedEvacClientModule().isPresent() ? agent.getAssistedEvacClientModule().get().isFullyOccupied() : false;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
        // The goal's WaitMode is mapped to idle parameters through IdleParams.from, whereas
        // WaitGoalInstance uses GoalUtil.toIdleParams for the same purpose.
        return SteerUtil.newIdleSteer(kb, agent, IdleParams.from(this.waitForAssistanceGoal.waitMode));
    }

    @Override
    public void doorCrossed(OccAgent agent, DoorQueue door)
    {
    }

    @Override
    public IIdleGoal getGoal() {
        return this.waitForAssistanceGoal;
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent) {
        return false;
    }

    @Override
    public double getEndTime(KB kb)
    {
        // The wait has no scheduled end, and completion comes only from isReached.
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
        return IProgressNote.NOT_PROGRESSING;
    }
}
