// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Convex region given by planes whose normals point outwards: a point is inside when
 * plane.dot(p) <= 0 for every plane. No planes means everything is inside.
 */
public class ConvexHull implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** Where a point lies relative to the hull; positive for INSIDE and ON_BOUNDARY. */
	public enum PointClassify
	{
		INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);

		public final boolean positive;

		PointClassify(boolean positive)
		{
			this.positive = positive;
		}
	}

	/** A hull that holds nothing. */
	public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d[] { new Plane3d(0, 0, 0, 1) });

	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d[] planes)
	{
		d_planes = new Plane3d[planes.length];
		for (int i = 0; i < planes.length; i++)
			d_planes[i] = new Plane3d(planes[i]);
	}

	public ConvexHull(Collection<? extends Plane3d> planes)
	{
		this(planes.toArray(new Plane3d[0]));
	}

	public Plane3d[] getPlanes()
	{
		return d_planes.clone();
	}

	/** @return true if the hull has no planes and so holds everything. */
	public boolean acceptsAll()
	{
		return d_planes.length == 0;
	}

	public PointClassify classify(Point3d p, double eps)
	{
		boolean on = false;
		for (Plane3d pl : d_planes)
		{
			double d = pl.dot(p);
			if (d > eps)
				return PointClassify.OUTSIDE;
			if (d >= -eps)
				on = true;
		}
		return on ? PointClassify.ON_BOUNDARY : PointClassify.INSIDE;
	}

	@Override
	public Containment test(AABox box)
	{
		return test(box, 0);
	}

	/** OUTSIDE when the box lies wholly outside one plane, INSIDE when inside all of them. */
	public Containment test(AABox box, double eps)
	{
		if (box == null || !box.isValid())
			return Containment.OUTSIDE;
		Point3d[] verts = box.getVerts();
		boolean allIn = true;
		for (Plane3d pl : d_planes)
		{
			int out = 0;
			for (Point3d v : verts)
			{
				if (pl.dot(v) > eps)
					out++;
			}
			if (out == verts.length)
				return Containment.OUTSIDE;
			if (out > 0)
				allIn = false;
		}
		return allIn ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/** test for a candidate of unknown static type (a box). */
	public Containment test(Object box, double eps)
	{
		return test((AABox) box, eps);
	}

	/** @return true if p lies in the hull (boundary included). */
	public boolean contains(Point3d p)
	{
		return classify(p, 0).positive;
	}

	/** @return true unless the box lies wholly outside the hull. */
	public boolean containsAtLeastPart(AABox box)
	{
		return test(box, 0) != Containment.OUTSIDE;
	}

	@Override
	public String toString()
	{
		return "ConvexHull" + Arrays.toString(d_planes);
	}
}
