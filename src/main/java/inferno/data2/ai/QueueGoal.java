/*
 * Seek goal of entering one QMetaQueue; the goal only names the queue, while each begin creates a
 * QueueGoal$Instance holding one occupant's queue state.
 */
package inferno.data2.ai;

import inferno.data2.QMetaQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;

public class QueueGoal implements ISeekGoal, Serializable {
	private static final long serialVersionUID = 1L;
	public final QMetaQueue qSrc;
	private final boolean useShortestPlanner = false;

	public QueueGoal(QMetaQueue qSrc) {
		this.qSrc = qSrc;
	}

	// - Standard methods.........................................................................

	@Override
	public int hashCode() {
		// Hash and equality depend only on the queue, so two goals for the same queue are
		// interchangeable.
		int hash = 0x663484DD;
		hash += Objects.hashCode(qSrc);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;

		// Requires the exact same class, so a subclass never equals a QueueGoal.
		if (!obj.getClass().equals(getClass()))
			return false;
		else
			return Objects.equals(qSrc, ((QueueGoal)obj).qSrc);
	}

	// - Overrides.............................................................................

	@Override
	public boolean isImmediate() {
		// Never immediate: the occupant has to walk and wait.
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB ibos, OccAgent agent) {
		return new QueueGoal$Instance(this, agent, ibos);
	}

}
