// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis aligned box. A reset box holds nothing (min above max) and grows with add. As a search test
 * it tells how another box lies relative to it.
 */
public class AABox implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Point3d d_min = new Point3d();
	private final Point3d d_max = new Point3d();

	public AABox()
	{
		reset();
	}

	public AABox(Tuple3d p)
	{
		set(p, p);
	}

	public AABox(Tuple3d a, Tuple3d b)
	{
		reset();
		add(a);
		add(b);
	}

	public AABox(Tuple3d[] pts)
	{
		reset();
		add(pts);
	}

	public AABox(Collection<? extends Tuple3d> pts)
	{
		reset();
		for (Tuple3d p : pts)
			add(p);
	}

	public AABox(AABox b)
	{
		set(b);
	}

	public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
	{
		set(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** Empties the box. */
	public AABox reset()
	{
		d_min.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
		d_max.set(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		return this;
	}

	public AABox set(AABox b)
	{
		d_min.set(b.d_min);
		d_max.set(b.d_max);
		return this;
	}

	public AABox set(Tuple3d min, Tuple3d max)
	{
		d_min.set(min);
		d_max.set(max);
		return this;
	}

	public AABox set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
	{
		d_min.set(minX, minY, minZ);
		d_max.set(maxX, maxY, maxZ);
		return this;
	}

	public AABox add(Tuple3d p)
	{
		if (p.x < d_min.x) d_min.x = p.x;
		if (p.y < d_min.y) d_min.y = p.y;
		if (p.z < d_min.z) d_min.z = p.z;
		if (p.x > d_max.x) d_max.x = p.x;
		if (p.y > d_max.y) d_max.y = p.y;
		if (p.z > d_max.z) d_max.z = p.z;
		return this;
	}

	public AABox add(double x, double y, double z)
	{
		return add(new Point3d(x, y, z));
	}

	public AABox add(Tuple3d[] pts)
	{
		for (Tuple3d p : pts)
			add(p);
		return this;
	}

	public AABox add(Collection<? extends Tuple3d> pts)
	{
		for (Tuple3d p : pts)
			add(p);
		return this;
	}

	/** Grows this box to hold b; an invalid b adds nothing. */
	public AABox add(AABox b)
	{
		if (b == null || !b.isValid())
			return this;
		add(b.d_min);
		add(b.d_max);
		return this;
	}

	public boolean isValid()
	{
		return d_min.x <= d_max.x && d_min.y <= d_max.y && d_min.z <= d_max.z;
	}

	public boolean isInfinite()
	{
		return Double.isInfinite(d_min.x) || Double.isInfinite(d_min.y) || Double.isInfinite(d_min.z)
				|| Double.isInfinite(d_max.x) || Double.isInfinite(d_max.y) || Double.isInfinite(d_max.z);
	}

	public Point3d getMin()
	{
		return d_min;
	}

	public Point3d getMax()
	{
		return d_max;
	}

	public double getMinX()
	{
		return d_min.x;
	}

	public double getMinY()
	{
		return d_min.y;
	}

	public double getMinZ()
	{
		return d_min.z;
	}

	public double getMaxX()
	{
		return d_max.x;
	}

	public double getMaxY()
	{
		return d_max.y;
	}

	public double getMaxZ()
	{
		return d_max.z;
	}

	/** Extent along x. */
	public double getWidth()
	{
		return d_max.x - d_min.x;
	}

	/** Extent along y. */
	public double getDepth()
	{
		return d_max.y - d_min.y;
	}

	/** Extent along z. */
	public double getHeight()
	{
		return d_max.z - d_min.z;
	}

	public Point3d getCenter()
	{
		return new Point3d((d_min.x + d_max.x) / 2, (d_min.y + d_max.y) / 2, (d_min.z + d_max.z) / 2);
	}

	/** Volume, each side taken at least minSide long. */
	public double volume(double minSide)
	{
		return Math.max(getWidth(), minSide) * Math.max(getDepth(), minSide) * Math.max(getHeight(), minSide);
	}

	/** @return a new box scaled by s about the centre. */
	public AABox scale(double s)
	{
		Point3d c = getCenter();
		double hx = getWidth() * s / 2, hy = getDepth() * s / 2, hz = getHeight() * s / 2;
		return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
	}

	/** @return a new box grown by d on every side. */
	public AABox expand(double d)
	{
		return new AABox(d_min.x - d, d_min.y - d, d_min.z - d, d_max.x + d, d_max.y + d, d_max.z + d);
	}

	public boolean contains(Tuple3d p)
	{
		return contains(p, 0);
	}

	public boolean contains(Tuple3d p, double eps)
	{
		return p.x >= d_min.x - eps && p.x <= d_max.x + eps && p.y >= d_min.y - eps && p.y <= d_max.y + eps
				&& p.z >= d_min.z - eps && p.z <= d_max.z + eps;
	}

	public boolean contains(AABox b, double eps)
	{
		return b.isValid() && contains(b.d_min, eps) && contains(b.d_max, eps);
	}

	public boolean intersects(AABox b)
	{
		return intersects(b, 0);
	}

	public boolean intersects(AABox b, double eps)
	{
		if (b == null || !isValid() || !b.isValid())
			return false;
		return b.d_min.x <= d_max.x + eps && b.d_max.x >= d_min.x - eps && b.d_min.y <= d_max.y + eps
				&& b.d_max.y >= d_min.y - eps && b.d_min.z <= d_max.z + eps && b.d_max.z >= d_min.z - eps;
	}

	/** How b lies relative to this box. */
	@Override
	public Containment test(AABox b)
	{
		return test(b, 0);
	}

	public Containment test(AABox b, double eps)
	{
		if (!intersects(b, eps))
			return Containment.OUTSIDE;
		if (contains(b, eps))
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	/** test for a candidate of unknown static type (a box). */
	public Containment test(Object b, double eps)
	{
		return test((AABox) b, eps);
	}

	/** The eight corners; bit 0 picks x, bit 1 y, bit 2 z (0 = min, 1 = max). */
	public Point3d[] getVerts()
	{
		Point3d[] v = new Point3d[8];
		for (int i = 0; i < 8; i++)
			v[i] = new Point3d((i & 1) == 0 ? d_min.x : d_max.x, (i & 2) == 0 ? d_min.y : d_max.y,
					(i & 4) == 0 ? d_min.z : d_max.z);
		return v;
	}

	/** The six sides as quads, each wound counter-clockwise seen from outside. */
	public Point3d[][] getFaces()
	{
		Point3d[] v = getVerts();
		int[][] ix = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
		Point3d[][] f = new Point3d[6][];
		for (int i = 0; i < 6; i++)
			f[i] = new Point3d[] { new Point3d(v[ix[i][0]]), new Point3d(v[ix[i][1]]), new Point3d(v[ix[i][2]]),
					new Point3d(v[ix[i][3]]) };
		return f;
	}

	/** Corner with min x, min y, min z, written to p. */
	public Point3d mmm(Point3d p)
	{
		p.set(d_min.x, d_min.y, d_min.z);
		return p;
	}

	/** Corner with max x, min y, min z, written to p. */
	public Point3d Mmm(Point3d p)
	{
		p.set(d_max.x, d_min.y, d_min.z);
		return p;
	}

	/** Corner with max x, max y, min z, written to p. */
	public Point3d MMm(Point3d p)
	{
		p.set(d_max.x, d_max.y, d_min.z);
		return p;
	}

	/** Corner with min x, max y, min z, written to p. */
	public Point3d mMm(Point3d p)
	{
		p.set(d_min.x, d_max.y, d_min.z);
		return p;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AABox))
			return false;
		AABox b = (AABox) o;
		return d_min.equals(b.d_min) && d_max.equals(b.d_max);
	}

	@Override
	public int hashCode()
	{
		return d_min.hashCode() * 31 + d_max.hashCode();
	}

	@Override
	public String toString()
	{
		return "AABox[" + d_min + " - " + d_max + "]";
	}
}
