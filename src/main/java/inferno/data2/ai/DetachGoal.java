/*
 * Immediate idle goal that removes the occupant as a client from assisted-evacuation teams as soon
 * as it begins. It then returns an instance that waits until the occupant's client module is
 * unoccupied.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public class DetachGoal implements IIdleGoal, Serializable{
	private static final long serialVersionUID = 1L;
	
	public static final DetachGoal DETACH_ALL = new DetachGoal(Collections.emptyList());

	public final Collection<AssistedEvacTeam> teams;

	public DetachGoal(Collection<AssistedEvacTeam> teams) {
		this.teams = teams;
	}

	@Override
	public boolean equals(Object obj) {
	    return obj == this || (obj instanceof DetachGoal && GoalUtil.setsEqual(teams, ((DetachGoal)obj).teams));
	}

	@Override
	public int hashCode() {
		return 0x9fa8d3 ^ GoalUtil.setHashCode(teams);
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(final KB kb, final OccAgent owner) {
	    // an empty team list means detaching from every team
	    final Collection<AssistedEvacTeam> teamsToLeave = teams.isEmpty() ? kb.getAssistedEvacTeams() : teams;
		// Removal happens inside begin, before the instance is created, so leaving the teams does
		// not depend on the instance ever being updated.
		for(AssistedEvacTeam a : teamsToLeave){
			a.removeClient(owner);
		}
		return new DetachGoal$Instance(this);
	}
}
