// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Flat polygon without holes. */
public class NGon extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;

	public NGon(Point3d... verts)
	{
		this.verts = new Point3d[verts.length];
		for (int i = 0; i < verts.length; i++)
			this.verts[i] = new Point3d(verts[i]);
	}

	@Override
	protected Point3d[][] loops()
	{
		return new Point3d[][] { verts };
	}
}
