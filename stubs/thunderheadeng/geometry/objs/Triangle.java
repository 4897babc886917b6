// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Triangle p1, p2, p3 (front side counter-clockwise). */
public class Triangle extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
		this.p3 = new Point3d(p3);
	}

	public Point3d getPoint(int i)
	{
		return i == 0 ? p1 : i == 1 ? p2 : p3;
	}

	@Override
	protected Point3d[][] loops()
	{
		return new Point3d[][] { { p1, p2, p3 } };
	}

	@Override
	protected APolygon newLike(Point3d[][] loops)
	{
		return new Triangle(loops[0][0], loops[0][1], loops[0][2]);
	}

	@Override
	public Triangle transform(TransformInfo xform, int flags)
	{
		return (Triangle) super.transform(xform, flags);
	}
}
