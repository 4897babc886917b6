/*
 * Tracks one agent's pursuit of an ExitGoal, steering toward the goal's allowed exit doors and
 * noting the exit door it actually crosses. d_crossedIntendedExitDoor is the only run-time state:
 * doorCrossed sets it, isReached tests it and end returns that door's edges after tagging the
 * agent EXITED. Steering is rebuilt from the goal's exit list on each request.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.PredefTag;
import inferno.data2.seekarea.EdgeSeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.io.Serializable;

public class ExitGoal$ExitGoalInstance implements ISeekGoalInstance, Serializable {
    static final long serialVersionUID = 1;

    private final ExitGoal d_goal;
    
    /** null if still searching */
    private ANode d_crossedIntendedExitDoor;
    
    /**
     * Previous progress note passed back into GoalUtil.getSeekProgress; transient, so it restarts
     * as null after serialization.
     */
    private transient IProgressNote d_prevProgress; 
    
    public ExitGoal$ExitGoalInstance(ExitGoal goal) {
        d_goal = goal;
        d_crossedIntendedExitDoor = null;
    }

    @Override
    public ISeekGoal getGoal() {
        return d_goal;
    }

    /**
     * A new behavior is built from the current exit list on each call, targeting any of the
     * allowed doors.
     */
    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
        GlobalDoorTarget exit = new GlobalDoorTarget(d_goal.getExits(kb));
        return SteerUtil.newSeekSteer(kb, agent,
                new LocallyQuickest(agent, new LocalTimeEstimate$QueueSizes(),
                        exit));
    }

    @Override
    public boolean isAlwaysTerminal() {
        return true;
    }

    /**
     * Precondition: isReached is true, since the seek area is built from the door actually
     * crossed.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent) {
        kb.tag(PredefTag.EXITED, agent);
        assert d_crossedIntendedExitDoor != null;
        return new EdgeSeekArea(d_crossedIntendedExitDoor.getDoorEdges());
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent) {
        return true;
    }

    /**
     * Before an exit is crossed, the area covers the door edges of every allowed exit.
     */
    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent) {
        return new EdgeSeekArea(d_goal.getEdges(kb));
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent) {
        return d_crossedIntendedExitDoor != null;
    }

    /**
     * A null queue or a door that is not an exit is ignored; when the goal's exits is null, any
     * exit door counts.
     */
    @Override
    public void doorCrossed(OccAgent agent, DoorQueue queue) {
        if (queue != null && queue.isExitDoor()) {
            //successful exit, if it is our exit/one of our exits
            if (d_goal.exits == null || d_goal.exits.contains(queue.getNode())) {
                d_crossedIntendedExitDoor = queue.getNode();
            }
        }
    }

    /**
     * Each call feeds the previous note back so progress is judged relative to the last check.
     */
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent) {
        d_prevProgress = GoalUtil.getSeekProgress(kb, agent, d_prevProgress);
        return d_prevProgress;
    }
}
