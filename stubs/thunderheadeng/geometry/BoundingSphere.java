// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Sphere; as a search test it tells how boxes lie relative to it. */
public class BoundingSphere implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final double radius;

	public BoundingSphere(Point3d center, double radius)
	{
		this.center = new Point3d(center);
		this.radius = radius;
	}

	public boolean contains(Point3d p)
	{
		return p.distanceSquared(center) <= radius * radius;
	}

	public AABox toAABox()
	{
		return getBounds();
	}

	public AABox getBounds()
	{
		return new AABox(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius,
				center.z + radius);
	}

	@Override
	public Containment test(AABox b)
	{
		if (b == null || !b.isValid())
			return Containment.OUTSIDE;
		return Inter3D.testSphereAABB(center, radius, b.getMin(), b.getMax());
	}
}
