/*
 * Converts a deserialized legacy blockage into a newer blockage object. The old initial state and
 * timed events are first folded into a boolean activation variant through EgressState.readResolve.
 * That variant and the old speed factor are combined into the new speed modifier, while name, face
 * id and texture copy straight across.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.data.value.IVariant;

public class EgressBlockage extends NamedMerlinObj implements Serializable
{
	static final long serialVersionUID = 1L;

	private int d_faceId;
	private double d_speedFactor;  //factor multiplied to speed of traversing agents
	private boolean d_initState;
	private EgressScript$TimeBasedEvent[] d_timing;
	private Material d_texture;
	

	private Object readResolve() throws ObjectStreamException
	{
		EgressState legState = new EgressState();
		legState.initState = d_initState;
		legState.timing = d_timing;
		
		// The cast matches the IVariant<Boolean> that EgressState.readResolve builds.
		@SuppressWarnings("unchecked")
		IVariant<Boolean> activationVariant = 
			(IVariant<Boolean>)legState.readResolve();
			
		merlin.legacy.v0151.data.egress.geom.EgressBlockage np = 
			new merlin.legacy.v0151.data.egress.geom.EgressBlockage();
		np.setName(getName());
		np.d_faceId = d_faceId;
		np.d_speedModifier = merlin.legacy.v0151.data.egress.geom.
			EgressBlockage.convertLegacyFactor(d_speedFactor, activationVariant);
		np.d_texture = d_texture;
			
		return (np);
	}
	
}
