// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for boxes that the segment p1-p2 passes through. */
public class LineSegRTreeTest implements ITest<AABox>
{
	public final Point3d p1;
	public final Point3d p2;
	public final double eps;

	public LineSegRTreeTest(Point3d p1, Point3d p2)
	{
		this(p1, p2, 1e-9);
	}

	public LineSegRTreeTest(Point3d p1, Point3d p2, double eps)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
		this.eps = eps;
	}

	@Override
	public Containment test(AABox b)
	{
		if (b == null || !b.isValid())
			return Containment.OUTSIDE;
		double[] r = Inter3D.lineAABoxIsect(p1, Util3D.vector(p1, p2), b.getMin(), b.getMax(), eps);
		if (r == null || r[1] < 0 || r[0] > 1)
			return Containment.OUTSIDE;
		return Containment.INTERSECTS;
	}
}
