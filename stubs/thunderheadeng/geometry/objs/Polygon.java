// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** General flat polygon with holes. */
public class Polygon extends APolygon
{
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	public Polygon(Point3d[][] loops)
	{
		d_loops = new Point3d[loops.length][];
		for (int l = 0; l < loops.length; l++)
		{
			d_loops[l] = new Point3d[loops[l].length];
			for (int i = 0; i < loops[l].length; i++)
				d_loops[l][i] = new Point3d(loops[l][i]);
		}
	}

	@Override
	protected Point3d[][] loops()
	{
		return d_loops;
	}
}
