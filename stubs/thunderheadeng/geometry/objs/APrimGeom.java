// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Common behaviour of single primitives: one primitive of kind primKind(). */
public abstract class APrimGeom implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	/** The element values of a primitive that has none. */
	protected static final IPrimElements NO_ELEMENTS = IPrimElements.NONE;

	/** FACES, CURVES or POINTS. */
	protected abstract int primKind();

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		return this;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform)
	{
		return false;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public int getNumPrims(int primMask)
	{
		return (primMask & primKind()) != 0 ? 1 : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int primMask)
	{
		List<Byte> l = new ArrayList<>();
		if ((primMask & primKind()) != 0)
			l.add((byte) primKind());
		return l.iterator();
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> to)
	{
		to.add(this);
		return to;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c.positive)
			result.mark(new FoundPrimitive(0, this), c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INSIDE);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + getBoundingBox(new AABox());
	}

	// ---- shared picking helpers

	static boolean accepts(IElemSource<Boolean> primFilter, int ix)
	{
		if (primFilter == null)
			return true;
		Boolean b = primFilter.getPrimElement(Math.max(ix, 0));
		return b == null || b;
	}

	/** Part of segment a-b inside the hull, as {t0, t1}, or null. */
	static double[] clipToHull(ConvexHull hull, Point3d a, Point3d b)
	{
		double t0 = 0, t1 = 1;
		for (Plane3d pl : hull.getPlanes())
		{
			double da = pl.dot(a), db = pl.dot(b);
			if (da > 0 && db > 0)
				return null;
			if (da > 0)
				t0 = Math.max(t0, da / (da - db));
			else if (db > 0)
				t1 = Math.min(t1, da / (da - db));
			if (t0 > t1)
				return null;
		}
		return new double[] { t0, t1 };
	}

	/** The width of a pick ray: that of its ray test, else a hair. */
	static double pickRadius(ITest<AABox> test)
	{
		return test instanceof RayAABoxTest ? ((RayAABoxTest) test).eps : 1e-6;
	}

	/** Point pick: the ray passes within radius of p. */
	static void pickPoint(IIsectCollector col, IIsectFilter filter, Object ctx, Point3d p, GeomType type, int ix, Point3d org,
			Vector3d dir, double radius)
	{
		if (filter != null && !filter.acceptGeomType(ctx, type))
			return;
		double t = Inter3D.nearestTOnLine(org, dir, p);
		if (t < 0)
			return;
		if (Util3D.linePoint(org, dir, t).distance(p) <= radius)
			col.addNonFace(ctx, new Point3d(p), type, ix, IPrimElements.NONE);
	}

	/** Segment pick: the ray passes within radius of segment a-b. */
	static void pickSeg(IIsectCollector col, IIsectFilter filter, Object ctx, Point3d a, Point3d b, GeomType type, int ix,
			Point3d org, Vector3d dir, double radius)
	{
		if (filter != null && !filter.acceptGeomType(ctx, type))
			return;
		Point3d onLine = new Point3d(), onSeg = new Point3d();
		if (!Inter3D.lineLineSegProximity(onLine, onSeg, org, dir, a, b))
		{
			// parallel: take the nearer end
			onSeg.set(Inter3D.distSqToNearestPtOnLine(org, dir, a) <= Inter3D.distSqToNearestPtOnLine(org, dir, b) ? a : b);
			onLine.set(Inter3D.nearestPointOnLine(org, dir, onSeg));
		}
		if (Inter3D.nearestTOnLine(org, dir, onLine) < 0)
			return;
		if (onLine.distance(onSeg) <= radius)
			col.addNonFace(ctx, onSeg, type, ix, IPrimElements.NONE);
	}

	static boolean testRange(ITest<AABox> test, AABox bb)
	{
		return test == null || test.test(bb).positive;
	}

	@Override
	public void pickBox(Object ctx, IElemSource<Boolean> primFilter, IIsectFilter filter, ConvexHull hull, IBoxCollector hits)
			throws CancelObjectPicking
	{
		if (!accepts(primFilter, 0))
			return;
		if (!hull.containsAtLeastPart(getBoundingBox(new AABox())))
			return;
		pickBoxPrim(ctx, filter, hull, hits);
	}

	/** Reports this primitive if it touches the hull (bounds already overlap it). */
	protected abstract void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits)
			throws CancelObjectPicking;
}
