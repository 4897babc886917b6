/*
 * Legacy serialized form of a props array; readResolve substitutes a FlattenedProps built from the
 * stored array, so readers receive that type.
 */
package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public class IPropsSrc$Flattened implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private IPrimProps[] d_props;
	
	
	private Object readResolve() throws ObjectStreamException
	{
		return (new FlattenedProps(d_props));
	}
	
}
