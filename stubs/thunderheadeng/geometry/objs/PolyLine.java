// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Curve through a list of points; t runs over the whole length from 0 to 1. */
public class PolyLine extends APrimGeom implements ICurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;

	public PolyLine(Point3d[] verts)
	{
		this.verts = new Point3d[verts.length];
		for (int i = 0; i < verts.length; i++)
			this.verts[i] = new Point3d(verts[i]);
	}

	public PolyLine(Collection<? extends Point3d> verts)
	{
		this(verts.toArray(new Point3d[0]));
	}

	@Override
	protected int primKind()
	{
		return CURVES;
	}

	@Override
	public double length()
	{
		double len = 0;
		for (int i = 1; i < verts.length; i++)
			len += verts[i - 1].distance(verts[i]);
		return len;
	}

	/** Segment index and local parameter of t. */
	private double[] locate(double t)
	{
		double total = length();
		if (verts.length < 2 || total == 0)
			return new double[] { 0, 0 };
		double d = t * total;
		for (int i = 1; i < verts.length; i++)
		{
			double l = verts[i - 1].distance(verts[i]);
			if (d <= l || i == verts.length - 1)
				return new double[] { i - 1, l == 0 ? 0 : d / l };
			d -= l;
		}
		return new double[] { verts.length - 2, 1 };
	}

	@Override
	public Point3d evaluate(double t)
	{
		if (verts.length == 1)
			return new Point3d(verts[0]);
		double[] r = locate(t);
		int i = (int) r[0];
		return Util3D.linesegPoint(verts[i], verts[i + 1], r[1]);
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean unit)
	{
		if (verts.length < 2)
			return new Vector3d();
		int i = (int) locate(t)[0];
		Vector3d v = orient == Orient.NEGATIVE ? Util3D.vector(verts[i + 1], verts[i]) : Util3D.vector(verts[i], verts[i + 1]);
		if (unit)
			Util3D.safeNormalize(v, 0);
		return v;
	}

	@Override
	public Point3d project(Point3d p, double eps)
	{
		double best = Double.POSITIVE_INFINITY;
		Point3d closest = new Point3d(verts[0]);
		for (int i = 1; i < verts.length; i++)
		{
			Point3d c = Util3D.linesegPoint(verts[i - 1], verts[i], Inter3D.nearestTOnLineSeg(verts[i - 1], verts[i], p));
			double d = c.distanceSquared(p);
			if (d < best)
			{
				best = d;
				closest = c;
			}
		}
		return closest;
	}

	@Override
	public Mesh getSegments(double tolerance)
	{
		int n = Math.max(0, verts.length - 1);
		int[] ix = new int[n * 2];
		for (int i = 0; i < n; i++)
		{
			ix[2 * i] = i;
			ix[2 * i + 1] = i + 1;
		}
		return new Mesh(verts, ix, Mesh.LINES);
	}

	public List<Point3d> getPoints()
	{
		return java.util.Arrays.asList(verts.clone());
	}

	@Override
	public PolyLine optimize(IPointOptimizer optimizer)
	{
		Point3d[] v = new Point3d[verts.length];
		for (int i = 0; i < v.length; i++)
			v[i] = optimizer.getExisting(verts[i]);
		return new PolyLine(v);
	}

	@Override
	public PolyLine transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		Point3d[] v = new Point3d[verts.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Util3D.xform(xform.getMatrix(), verts[i]);
		return new PolyLine(v);
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		return bb.add(verts);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double length, ITest<AABox> test)
	{
		if (!accepts(primFilter, 0))
			return;
		for (int i = 1; i < verts.length; i++)
			pickSeg(collector, filter, ctx, verts[i - 1], verts[i], GeomType.EDGE, 0, org, dir, pickRadius(test));
	}

	@Override
	protected void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits) throws CancelObjectPicking
	{
		if (filter != null && !filter.acceptGeomType(ctx, GeomType.EDGE))
			return;
		for (int i = 1; i < verts.length; i++)
			if (clipToHull(hull, verts[i - 1], verts[i]) != null)
			{
				hits.addNonFace(ctx, 0, IPrimElements.NONE);
				return;
			}
	}
}
