/*
 * When read from a stream, a legacy behavior is rebuilt as the current behavior. Its name and
 * initial delay are kept, and every member action is added to the new behavior in order.
 */
package merlin.legacy.v0116.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.Composite;
import merlin.data.egress.scripting.IBehaviorAction;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Legacy behavior of models before version 117: a plain composite of actions with an initial
 * delay. Replaced by the current {@link merlin.data.egress.scripting.Behavior} with the same
 * name, delay and actions.
 */
public class Behavior extends Composite<IBehaviorAction> {

	static final long serialVersionUID = 1L;

	private IDistributedVal<UnitDouble> d_initialDelay;

	/**
	 * Gives the composite an empty name. readResolve copies whatever getName returns at read time.
	 */
	public Behavior() {
		super("");
	}

	private Object readResolve() throws ObjectStreamException {
		// A delay missing from the stream is no delay, as for new behaviors.
		final IDistributedVal<UnitDouble> delay = d_initialDelay != null ? d_initialDelay
				: new ConstantCurve<UnitDouble>(new UnitDouble(0, SI.SECOND));
		// The legacy composite is discarded. Only its name, delay and actions survive in the new
		// object.
		final merlin.data.egress.scripting.Behavior b = new merlin.data.egress.scripting.Behavior(getName(), delay);
		// Actions are added in the order getMembers returns them, so the action sequence of the
		// behavior is preserved.
		for (final IBehaviorAction action : getMembers(IBehaviorAction.class)) {
			b.add(action);
		}
		return b;
	}
}
