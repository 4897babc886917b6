/*
 * Legacy serialized form of one props value; readResolve substitutes a UniformProps wrapping it,
 * so readers receive that type instead.
 */
package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;

public class IPropsSrc$Uniform implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private IPrimProps d_props;
	

	private Object readResolve() throws ObjectStreamException
	{
		return (new UniformProps(d_props));
	}	
}
