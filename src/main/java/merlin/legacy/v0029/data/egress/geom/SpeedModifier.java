/*
 * On deserialization, swaps in the current SpeedModifier with the same type and the stored value
 * wrapped in a constant variant.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.egress.geom.SpeedModifier.Type;
import merlin.data.value.ConstVariant;

import thunderheadeng.units.UnitDouble;

public class SpeedModifier implements Serializable
{
	static final long serialVersionUID = 9023722890099195129L;
	
	public Type type;
	public UnitDouble value;

	private Object readResolve() throws ObjectStreamException
	{
		return (new merlin.data.egress.geom.SpeedModifier(type, new ConstVariant<>(value)));
	}


}
