// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Objects;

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

/** Straight curve from p1 (t = 0) to p2 (t = 1). */
public class LineSeg extends APrimGeom implements ICurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	protected int primKind()
	{
		return CURVES;
	}

	@Override
	public Point3d evaluate(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean unit)
	{
		Vector3d v = orient == Orient.NEGATIVE ? Util3D.vector(p2, p1) : Util3D.vector(p1, p2);
		if (unit)
			Util3D.safeNormalize(v, 0);
		return v;
	}

	@Override
	public double length()
	{
		return p1.distance(p2);
	}

	public double lengthSq()
	{
		return p1.distanceSquared(p2);
	}

	/** Parameter of the projection of p on the line of the segment (not clamped). */
	public double getT(Point3d p)
	{
		return Util3D.tOnLineSeg(p1, p2, p);
	}

	@Override
	public Point3d project(Point3d p, double eps)
	{
		return Util3D.linesegPoint(p1, p2, Inter3D.nearestTOnLineSeg(p1, p2, p));
	}

	@Override
	public Mesh getSegments(double tolerance)
	{
		return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, Mesh.LINES);
	}

	@Override
	public LineSeg optimize(IPointOptimizer optimizer)
	{
		Point3d a = optimizer.getExisting(p1), b = optimizer.getExisting(p2);
		return a.equals(p1) && b.equals(p2) ? this : new LineSeg(a, b);
	}

	@Override
	public LineSeg transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		return new LineSeg(Util3D.xform(xform.getMatrix(), p1), Util3D.xform(xform.getMatrix(), p2));
	}

	public LineSeg reverse()
	{
		return new LineSeg(p2, p1);
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		return bb.add(p1).add(p2);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double length, ITest<AABox> test)
	{
		if (!accepts(primFilter, 0))
			return;
		pickSeg(collector, filter, ctx, p1, p2, GeomType.EDGE, 0, org, dir, pickRadius(test));
	}

	@Override
	protected void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits) throws CancelObjectPicking
	{
		if (clipToHull(hull, p1, p2) != null && (filter == null || filter.acceptGeomType(ctx, GeomType.EDGE)))
			hits.addNonFace(ctx, 0, IPrimElements.NONE);
	}

	/** @return true if s has the same ends (in either order when bidirectional). */
	public boolean equals(LineSeg s, boolean bidirectional)
	{
		if (s == null)
			return false;
		return (p1.equals(s.p1) && p2.equals(s.p2)) || (bidirectional && p1.equals(s.p2) && p2.equals(s.p1));
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LineSeg))
			return false;
		LineSeg s = (LineSeg) o;
		return s.p1.equals(p1) && s.p2.equals(p2);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(p1, p2);
	}
}
