/*
 * A non-immediate idle goal in which an occupant waits for assisted-evacuation teams. begin builds
 * one AssistInfo for the agent, which holds an AttachToAgentGoal and a PassiveModeGoal. It
 * registers that info with every team in the set and returns an instance that idles until the
 * agent's client module is full. Equality and hashing use the wait mode and the team set.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

public class WaitForAssistanceGoal implements IIdleGoal, Serializable {

    static final long serialVersionUID = 37965232822695345L;

    public final WaitMode waitMode;
    /**
     * With the varargs constructor this is a LinkedIdentityHashSet, so teams are distinct by
     * reference rather than by equals.
     */
    public final Set<AssistedEvacTeam> teams;

    public WaitForAssistanceGoal(WaitMode waitMode, AssistedEvacTeam... teams) {
        this(waitMode, Sets.fromArrayLIHS(teams));
    }

    public WaitForAssistanceGoal(WaitMode waitMode, Collection<AssistedEvacTeam> teams) {
        this.waitMode = waitMode;
        // A Set argument is kept as the same object, uncopied. Any other collection is copied into
        // a LinkedIdentityHashSet, which drops repeated references.
        this.teams = teams instanceof Set<?> ? (Set<AssistedEvacTeam>) teams : new LinkedIdentityHashSet<>(teams);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (
                o instanceof WaitForAssistanceGoal &&
                ((WaitForAssistanceGoal)o).waitMode == this.waitMode &&
                ((WaitForAssistanceGoal)o).teams.equals(this.teams));
    }

    @Override
    public int hashCode() {
        return 0x1f332fe ^ Objects.hash(teams, waitMode);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        // One info object is shared by all teams, so each team receives the same attach and pickup
        // goals for this agent.
        AssistedEvacTeam$AssistInfo info = this.getInfo(kb, agent);
        for (AssistedEvacTeam team : this.teams) {
            team.addClient(info);
        }
        return new WaitForAssistanceGoal$Instance(this);
    }

    private AssistedEvacTeam$AssistInfo getInfo(KB kb, OccAgent self) {
        // Both goals are constructed around the waiting agent itself.
        AttachToAgentGoal moveToTeam = new AttachToAgentGoal(self, kb);
        PassiveModeGoal myPickup = new PassiveModeGoal(self, kb);

        return new AssistedEvacTeam$AssistInfo(self, moveToTeam, myPickup);
    }
}
