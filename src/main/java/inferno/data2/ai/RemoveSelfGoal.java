/*
 * Singleton idle goal whose instances tag an occupant for removal; begin makes a fresh instance
 * each time, all pointing back to INSTANCE.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.io.Serializable;

@SuppressWarnings({"serial", "ClassHasNoToStringMethod"})
public class RemoveSelfGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;

	public static final RemoveSelfGoal INSTANCE = new RemoveSelfGoal();

	private RemoveSelfGoal() { }

	// Deserialization swaps in INSTANCE, so a single RemoveSelfGoal exists and identity
	// comparisons keep holding.
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	// - Overrides...............................................................................................................................................

	@Override
	public boolean isImmediate() {
		// Immediate: its instance acts in zero time.
		return true;
	}
	
	@Override
	public RemoveSelfGoal$RemoveOccGoalInstance begin(KB ibos, OccAgent agent) {
		return new RemoveSelfGoal$RemoveOccGoalInstance(this);
	}
}
