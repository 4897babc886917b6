/*
 * Turns a legacy initial state plus an array of timed events into a boolean variant over time
 * during deserialization; EgressBlockage also calls readResolve directly to reuse this conversion.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

/** legacy activation state, resolved into a boolean variant over time. */
public class EgressState implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public boolean initState;
	public EgressScript$TimeBasedEvent[] timing;



	protected Object readResolve() throws ObjectStreamException
	{
		@SuppressWarnings("unchecked")
		DiscreteVariant.Entry<Boolean>[] oldVariants = new DiscreteVariant.Entry[timing.length];
		for (int i=0; i < timing.length; i++)
		{
			EgressScript$TimeBasedEvent t = timing[i];
			// Activate events record true at their time; any other type, including deactivate,
			// records false, so each event becomes one time/state entry.
			Boolean isActive = t.type == EgressScript$EventType.BLOCKAGE_ACTIVATE;
			oldVariants[i] = new DiscreteVariant.Entry<>(t.time, isActive);
		}
		
		@SuppressWarnings("unchecked")
		IVariant<Boolean> variant = VariantUtil.newVariant(initState, oldVariants);
		return (variant);
	}
	

}
