/*
 * Immediate instance of a SetOccPropGoal: the agent keeps its current velocity while a
 * ChangePropOp applies the property change after steering.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

@SuppressWarnings("serial")
public class SetOccPropGoal$Instance<T> implements IImmediateGoalInstance {
	
	private static final long serialVersionUID = 1L;

	private SetOccPropGoal<T> setOccPropGoal;
	
	public SetOccPropGoal$Instance(SetOccPropGoal<T> setOccPropGoal) {
		super();
		this.setOccPropGoal = setOccPropGoal;
	}
	
	@Override
	public IIdleGoal getGoal() {
		return setOccPropGoal;
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
		// A new op on each call, every one sharing this instance's goal.
		final SetOccPropGoal$ChangePropOp<T> changePropOp = new SetOccPropGoal$ChangePropOp<>(setOccPropGoal);
		return new PostOpSteeringBehavior(new MaintainVel(), changePropOp);
	}

}
