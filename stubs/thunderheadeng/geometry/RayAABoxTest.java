// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test for boxes that the ray origin + t * dir, 0 <= t <= maxDist, passes through. */
public class RayAABoxTest implements ITest<AABox>
{
	public final Point3d origin;
	public final Vector3d dir;
	public final double maxDist;
	public final double eps;

	public RayAABoxTest(Point3d origin, Vector3d dir, double maxDist, double eps)
	{
		this.origin = new Point3d(origin);
		this.dir = new Vector3d(dir);
		this.maxDist = maxDist;
		this.eps = eps;
	}

	@Override
	public Containment test(AABox b)
	{
		if (b == null || !b.isValid())
			return Containment.OUTSIDE;
		double[] r = Inter3D.lineAABoxIsect(origin, dir, b.getMin(), b.getMax(), eps);
		if (r == null || r[1] < 0)
			return Containment.OUTSIDE;
		double len = dir.length();
		if (len > 0 && r[0] * len > maxDist)
			return Containment.OUTSIDE;
		return Containment.INTERSECTS;
	}
}
