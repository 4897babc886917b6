/*
 * Immediate goal instance that, when ended, draws one behavior from the goal's urn with a
 * time-based random source and pushes it onto the agent's behavior stack.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.BehaviorSim$BehaviorInProgress;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Random;

public class ChangeBehaviorGoal$Instance implements IImmediateGoalInstance {
    private static final long serialVersionUID = 1l;

    private ChangeBehaviorGoal d_goal;

    public ChangeBehaviorGoal$Instance(ChangeBehaviorGoal goal) {
        d_goal = goal;
    }

    @Override
    public IIdleGoal getGoal() { return d_goal; }

    @Override
    public ISeekArea end(KB kb, OccAgent agent) {
        // The constant goes with the occupant into the time-based random source as its seed
        // argument.
        Random rnd = kb.getTimeBasedRandom(agent.getOcc(), 12058180617034l);
        BehaviorSim newBehavior = d_goal.d_behaviors.getValue(rnd);
        // A null draw leaves the stack untouched, so the agent keeps its current behavior.
        if (newBehavior != null) {
            agent.getOcc().behaviorStack.push(new BehaviorSim$BehaviorInProgress(
                newBehavior,
                -1
            ));
        }

        return null;
    }
}
