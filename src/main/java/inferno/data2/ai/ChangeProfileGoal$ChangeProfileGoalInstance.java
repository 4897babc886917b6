/*
 * Builds the steering step for one run of a ChangeProfileGoal. It samples a target profile, and if
 * that profile is neither marked no-change nor already the occupant's parent profile, it keeps the
 * current velocity and applies the profile afterwards through a ChangeProfileOp. Otherwise it
 * falls back to the interface's default behavior.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.util.Random;

public class ChangeProfileGoal$ChangeProfileGoalInstance implements IImmediateGoalInstance{
	static final long serialVersionUID = 1L;
	
	private ChangeProfileGoal d_goal;
	
	public ChangeProfileGoal$ChangeProfileGoalInstance(final ChangeProfileGoal goal) {
		d_goal = goal;
	}
	
	@Override
	public IIdleGoal getGoal() {
		return d_goal;
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent actor) {
		Occupant occ = actor.getOcc();
		// The random source comes from the KB and is keyed on this occupant and a fixed constant.
		final Random rand = kb.getTimeBasedRandom(occ, 734314857091L);
		final OccProfileSim profile = d_goal.getSampledProfile(rand);
		if(profile.getProperty(OccProfileSim.PROP_NO_CHANGE)
				|| profile == occ.parentProfile){
			return IImmediateGoalInstance.super.generateSteeringBehavior(kb, actor);
		}
		
		
		return new PostOpSteeringBehavior(new MaintainVel(), new ChangeProfileGoal$ChangeProfileOp(profile, d_goal.d_propFilter));
	}
	

}
