package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Goal attaches the agent to a reserved spot on the AssistedEvacClientAgent
 * module of goToAgent.
 */
public class AttachToAgentGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1l;

    public final OccAgent goToAgent;

    public AttachToAgentGoal(OccAgent goToAgent, KB kb) {
        this.goToAgent = goToAgent;
    }

    /**
     * Not immediate, because the instance moves the agent over several steps before it ends.
     */
    @Override
    public boolean isImmediate() { return false; }

    @Override
    public AttachToAgentGoal$AttachToAgentGoalInstance begin(KB kb, OccAgent agent) {
        // goToAgent must have an assisted evac client module when this is called.
        return new AttachToAgentGoal$AttachToAgentGoalInstance(this, goToAgent, kb, agent);
    }
}
