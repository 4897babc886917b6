// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** A point primitive. */
public class Point extends APrimGeom implements IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final Point3d loc;

	public Point(Point3d loc)
	{
		this.loc = new Point3d(loc);
	}

	/** One grip, which moves the point to where it is dragged. */
	@Override
	public void generateManipHandles(java.util.function.Consumer<? super IHandle> out)
	{
		out.accept(new IHandle()
		{
			private Point d_geom = Point.this;

			public IGeomNode getGeom() { return GeomNodeUtil.newNode(d_geom); }
			public Pair<SnapMode, IIsectFilter> getPickFilter() { return null; }
			public ISnapConstraint getConstraint(Point3d selectHitPt) { return null; }
			public void begin(Point3d pickLoc, ISnapConstraint constraint) { }
			public Object modify(Point3d loc) { return d_geom = new Point(loc); }
			public Object end() { return d_geom; }
		});
	}

	@Override
	protected int primKind()
	{
		return POINTS;
	}

	@Override
	public Point optimize(IPointOptimizer optimizer)
	{
		Point3d p = optimizer.getExisting(loc);
		return p == loc || p.equals(loc) ? this : new Point(p);
	}

	@Override
	public Point transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		Point3d p = new Point3d();
		xform.getMatrix().transform(loc, p);
		return new Point(p);
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		return bb.add(loc);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double length, ITest<AABox> test)
	{
		if (accepts(primFilter, 0))
			pickPoint(collector, filter, ctx, loc, GeomType.VERTEX, 0, org, dir, pickRadius(test));
	}

	@Override
	protected void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits) throws CancelObjectPicking
	{
		if (hull.classify(loc, 0).positive && (filter == null || filter.acceptGeomType(ctx, GeomType.VERTEX)))
			hits.addNonFace(ctx, 0, IPrimElements.NONE);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Point && ((Point) o).loc.equals(loc);
	}

	@Override
	public int hashCode()
	{
		return loc.hashCode();
	}
}
