/*
 * Seek goal that ties a passive agent to the active agent moving it. Each begin() builds a fresh
 * passive-mode steering from that active agent and wraps it in a new instance.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.inverse.PassiveModeSteering;

import java.io.Serializable;

public class PassiveModeGoal implements ISeekGoal, Serializable {
	private static final long serialVersionUID = 1L;
	private OccAgent activeAgent;

	public PassiveModeGoal(OccAgent activeAgent, KB kb) {
		this.activeAgent = activeAgent;
	}

	@Override
	public PassiveModeGoal$PassiveModeGoalInstance begin(KB kb, OccAgent agent) {
		return new PassiveModeGoal$PassiveModeGoalInstance(this, new PassiveModeSteering(activeAgent), activeAgent, kb);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

}
