/*
 * Stands in for a serialized legacy props builder: on deserialization, readResolve replays every
 * stored entry, in order, into a new PropsBuilder and returns its finalized props in place of this
 * object.
 */
package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;

public class IPropsSrc$Builder implements Serializable
{
	static final long serialVersionUID = 1L;
	
	
	private ArrayList<IPropsSrc$Builder$RangeEntry> d_ranges;
	private ArrayList<Object> d_props;  //IPrimProps or RangeEntry
	
	
	private Object readResolve() throws ObjectStreamException
	{
		PropsBuilder pb = new PropsBuilder();
		for (int i=0; i < d_props.size(); i++)
		{
			Object o = d_props.get(i);
			if (o instanceof IPropsSrc$Builder$RangeEntry)
			{
				IPropsSrc$Builder$RangeEntry re = (IPropsSrc$Builder$RangeEntry) o;
				// Range bounds are inclusive, so gmin 3 and gmax 7 add these props for 5 entries.
				pb.add(re.props, re.gmax-re.gmin + 1);
			}
			else
			{
				assert (o instanceof IPrimProps);
				pb.add((IPrimProps)o);
			}
		}
		return (pb.finalizeProps());
	}
	
}
