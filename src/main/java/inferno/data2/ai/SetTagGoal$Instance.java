/*
 * Instance of SetTagGoal whose only work happens in end. There it asks the KB to replace the
 * occupant's clearable tags with the goal's tags.
 */
package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

public class SetTagGoal$Instance implements IImmediateGoalInstance
{
    static final long serialVersionUID = 1L;
    private SetTagGoal changeTagGoal;

    public SetTagGoal$Instance(SetTagGoal changeTagGoal) {
        this.changeTagGoal = changeTagGoal;
    }

    @Override
    public IIdleGoal getGoal() {
        return this.changeTagGoal;
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent) {
        // The goal's own set is passed as held, with no copy made here.
        kb.replaceClearableTags(agent.getOcc(), this.changeTagGoal.tags);
        return null;
    }
}
