package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * A goal representing an occupant who is directly controlled. The occupant
 * does nothing on its own as it awaits further instructions.
 */
public class ControlledOccGoal implements IGoal, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Shared singleton. Its instances always report this object as their goal.
     */
    public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();

    /**
     * Protected, so outside code uses INSTANCE.
     */
    protected ControlledOccGoal() {}

    @Override
    public IGoalInstance begin(KB kb, OccAgent owner) {
	return new ControlledOccGoal$ControlledOccGoalInstance();
    }

    @Override
    public boolean isImmediate() {
	// Not immediate, so the goal stays active until its instance is reached.
	return false;
    }
}
