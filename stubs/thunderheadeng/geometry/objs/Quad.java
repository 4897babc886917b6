// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Four-cornered flat face p0, p1, p2, p3. */
public class Quad extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p0;
	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;

	public Quad(Point3d p0, Point3d p1, Point3d p2, Point3d p3)
	{
		this.p0 = new Point3d(p0);
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
		this.p3 = new Point3d(p3);
	}

	public Point3d getPoint(int i)
	{
		return i == 0 ? p0 : i == 1 ? p1 : i == 2 ? p2 : p3;
	}

	@Override
	protected Point3d[][] loops()
	{
		return new Point3d[][] { { p0, p1, p2, p3 } };
	}

	@Override
	protected APolygon newLike(Point3d[][] loops)
	{
		return new Quad(loops[0][0], loops[0][1], loops[0][2], loops[0][3]);
	}

	@Override
	public Quad transform(TransformInfo xform, int flags)
	{
		return (Quad) super.transform(xform, flags);
	}
}
