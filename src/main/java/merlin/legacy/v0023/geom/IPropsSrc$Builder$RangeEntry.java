package merlin.legacy.v0023.geom;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IPrimProps;

public class IPropsSrc$Builder$RangeEntry implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public IPrimProps props;
	/**
	 * Both bounds are inclusive, so gmin 3 and gmax 5 cover three items.
	 */
	public int lix, gmin, gmax;  //local index and global min and max
	
}
