/*
 * Immediate goal instance whose end step applies the goal's tag or untag operation to the agent,
 * once for each tag, and returns no seek area.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

public class ChangeTagGoal$Instance implements IImmediateGoalInstance{
	static final long serialVersionUID = 1L;

	private ChangeTagGoal d_prop;

	public ChangeTagGoal$Instance(final ChangeTagGoal prop) {
		d_prop = prop;
	}

	@Override
	public IIdleGoal getGoal() {
		return d_prop;
	}

	@Override
	public ISeekArea end(KB kb, OccAgent agent) {
		for(Tag tag : d_prop.tags){
			d_prop.operator.func.accept(kb, tag, agent);
		}
		return null;
	}

}
