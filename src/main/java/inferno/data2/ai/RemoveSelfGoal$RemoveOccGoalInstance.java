/*
 * Immediate goal instance that tags its occupant REMOVED when the goal ends, then returns the
 * interface's default end result.
 */
package inferno.data2.ai;

import inferno.data2.PredefTag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/** Tag occupant as requiring removal. */
public class RemoveSelfGoal$RemoveOccGoalInstance implements IImmediateGoalInstance, Serializable {
	static final long serialVersionUID = 1L;

	// - Data...........

	private final RemoveSelfGoal d_goal;

	// - Construction...

	public RemoveSelfGoal$RemoveOccGoalInstance(RemoveSelfGoal goal) {
		d_goal = goal;
	}

	// - Overrides..................................................................................................

	@Override
	public IIdleGoal getGoal() {
		return d_goal;
	}

	@Override
	public ISeekArea end(KB ibos, OccAgent agent) {
		// Tagging happens here, so the occupant is marked only once the goal finishes, before the
		// default ending runs.
		ibos.tag(PredefTag.REMOVED, agent);
		return IImmediateGoalInstance.super.end(ibos, agent);
	}

	@Override
	public boolean isAlwaysTerminal() {
		// Terminal at once, so end is reached without any steering time.
		return true; // Terminal in 0 time.
	}
}
