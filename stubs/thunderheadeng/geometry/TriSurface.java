// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

/**
 * A set of triangles, each weighted by its area; totalWeight is the total area. Random points are
 * spread uniformly over the area.
 */
public class TriSurface implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<Point3d[]> d_tris = new ArrayList<>();
	private final List<Double> d_cumWeight = new ArrayList<>();
	public double totalWeight;

	public TriSurface()
	{
	}

	public void addTri(Point3d a, Point3d b, Point3d c)
	{
		double area = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length() / 2;
		if (area <= 0)
			return;
		d_tris.add(new Point3d[] { new Point3d(a), new Point3d(b), new Point3d(c) });
		totalWeight += area;
		d_cumWeight.add(totalWeight);
	}

	/** Adds triangles given as corner indices (three per triangle) into verts. */
	public void addTris(Point3d[] verts, int[] tris)
	{
		for (int i = 0; i + 2 < tris.length; i += 3)
			addTri(verts[tris[i]], verts[tris[i + 1]], verts[tris[i + 2]]);
	}

	public void addTris(TriSurface s)
	{
		for (Point3d[] t : s.d_tris)
			addTri(t[0], t[1], t[2]);
	}

	public boolean isEmpty()
	{
		return d_tris.isEmpty();
	}

	/** Points spread uniformly over the surface. */
	public Supplier<Point3d> getPointGenerator(Random rand)
	{
		return () -> {
			double w = rand.nextDouble() * totalWeight;
			int lo = 0, hi = d_cumWeight.size() - 1;
			while (lo < hi)
			{
				int mid = (lo + hi) >>> 1;
				if (d_cumWeight.get(mid) < w)
					lo = mid + 1;
				else
					hi = mid;
			}
			Point3d[] t = d_tris.get(lo);
			double r1 = Math.sqrt(rand.nextDouble()), r2 = rand.nextDouble();
			double a = 1 - r1, b = r1 * (1 - r2), c = r1 * r2;
			return new Point3d(a * t[0].x + b * t[1].x + c * t[2].x, a * t[0].y + b * t[1].y + c * t[2].y,
					a * t[0].z + b * t[1].z + c * t[2].z);
		};
	}
}
