/*
 * Goal instance for a directly controlled occupant. It steers with ControlledOccGoal$Controls,
 * cannot be interrupted and always reports progress. It counts as reached once the occupant
 * crosses an exit door, and it then ends with a seek area over that exit's door edges.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.EdgeSeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;

import thunderheadeng.util.Pair;

public class ControlledOccGoal$ControlledOccGoalInstance implements IGoalInstance, Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Holds the node of the last exit door crossed, and stays null until such a crossing happens.
     */
    private ANode d_crossedExit = null;

    protected ControlledOccGoal$ControlledOccGoalInstance() {}

    @Override
    public IGoal getGoal() {
	return ControlledOccGoal.INSTANCE;
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent owner) {
	return false;
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent) {
	return new EdgeSeekArea(d_crossedExit.getDoorEdges());
    }

    @Override
    public boolean isReached(KB kb, OccAgent actor) {
	return d_crossedExit != null;
    }

    @Override
    public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent owner) {
	return null;
    }

    @Override
    public void doorCrossed(OccAgent actor, DoorQueue queue) {
	// A later crossing through a non-exit door, or a null queue, sets this back to null, so only
	// the most recent crossing decides whether the goal is reached.
	d_crossedExit = (queue != null && queue.isExitDoor()) ? queue.getNode() : null;
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent actor) {
	return IProgressNote.PROGRESSING;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent owner) {
	return new ControlledOccGoal$Controls(owner);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent actor) {
	return IGoalInstance.getCurrentAreaAsPoint(kb, actor);
    }

    /**
     * Interrupting hands back the occupant's current area as a point, with no saved state.
     */
    @Override
    public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent actor) {
	return new Pair<>(IGoalInstance.getCurrentAreaAsPoint(kb, actor), null);
    }
}
