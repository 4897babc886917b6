/*
 * Final-field record tying a client agent to the AttachToAgentGoal and PassiveModeGoal made for
 * it; AssistedEvacTeam keeps one per client, keyed by that agent.
 */
package inferno.data2.ai;

import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Helper class representing assistance
 */

public class AssistedEvacTeam$AssistInfo implements Serializable {
    private static final long serialVersionUID = 1l;

    public final OccAgent agent;
    public final AttachToAgentGoal attach;
    public final PassiveModeGoal passive;

    public AssistedEvacTeam$AssistInfo(OccAgent agent, AttachToAgentGoal attach, PassiveModeGoal passive) {
        this.agent = agent;
        this.attach = attach;
        this.passive = passive;
    }
}
