/*
 * Seek-goal instance for an agent moved passively by an active agent, using the steering supplied
 * when the goal began. It asks for new steering on every check and always reports progress. The
 * goal is reached when the client module no longer has the agent attached, or when the agent's
 * current assist goal instance says to detach from the active agent. end clears the occupant's
 * passive and formation-leader fields, detaches the agent, and returns its current area as a
 * point.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.PassiveModeSteering;

public class PassiveModeGoal$PassiveModeGoalInstance implements ISeekGoalInstance {
	static final long serialVersionUID = 1L;

	private final PassiveModeGoal goal;
	private PassiveModeSteering passiveModeSteering;
	private final OccAgent activeAgent;
	private final AssistedEvacClientAgent clientAgent;

	public PassiveModeGoal$PassiveModeGoalInstance(PassiveModeGoal goal, PassiveModeSteering steering, OccAgent activeAgent, KB kb) {
		this.goal = goal;
		this.passiveModeSteering = steering;
		this.activeAgent = activeAgent;
		// The client module is read once here, from the active agent. All later attach and detach
		// checks go through it.
		clientAgent = activeAgent.getAssistedEvacClientModule().get();
	}


	@Override
	public ISeekArea getSeekArea(KB kb, OccAgent agent) {
		return PassiveModeGoal$PassiveModeSeekArea.INSTANCE;
	}

	@Override
	public ISeekGoal getGoal() {
		return goal;
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
		return passiveModeSteering;
	}

	@Override
	public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
		return true;
	}

	@Override
	public ISeekArea end(KB kb, OccAgent agent) {
		agent.getOcc().isPassive = false;
		agent.getOcc().formationLeader = null;
		clientAgent.detachAgent(agent);
		return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		return false;
	}

	@Override
	public boolean isReached(KB kb, OccAgent agent) {
		if (!clientAgent.isAttached(agent)) {
			return true;
		}
		IGoalInstance cur
		 = agent.getCurrentGoalInstance(kb);
		if(cur instanceof AssistOccupantsGoal.Instance) {
			return ((AssistOccupantsGoal.Instance)cur).shouldDetach(activeAgent);
		}
		else {
			// Any current goal other than an assist goal trips the assert and otherwise counts as
			// reached.
			assert (false);
			return true;
		}
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue queue) {

	}
	@Override
	public void preMove(KB kb, OccAgent agent, double dt) {
		passiveModeSteering.preMove(kb, agent, dt);
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		return IProgressNote.PROGRESSING;
	}

}
