// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Several geometries as one. Primitives are numbered faces first (child by child), then curves,
 * then points.
 */
public class GeomGroup implements IGeom
{
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children)
	{
		this.children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	public GeomGroup(IGeom... children)
	{
		this(java.util.Arrays.asList(children));
	}

	/** A group of the same kind with the given children. */
	protected IGeom newLike(List<IGeom> kids)
	{
		return new GeomGroup(kids);
	}

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		List<IGeom> k = new ArrayList<>();
		for (IGeom g : children)
			k.add(g.optimize(optimizer));
		return newLike(k);
	}

	@Override
	public boolean isShell()
	{
		for (IGeom g : children)
			if (!g.isShell())
				return false;
		return true;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform)
	{
		return children.size() == 1 && children.get(0).isAxisAlignedBlock(xform);
	}

	@Override
	public IDOF getDOF()
	{
		java.util.Set<IDOF> s = new java.util.LinkedHashSet<>();
		for (IGeom g : children)
			s.add(g.getDOF());
		return s.isEmpty() ? IDOF.FREE : IDOF.group(s);
	}

	@Override
	public IDOF getRetainingDOF()
	{
		java.util.Set<IDOF> s = new java.util.LinkedHashSet<>();
		for (IGeom g : children)
			s.add(g.getRetainingDOF());
		return s.isEmpty() ? IDOF.FREE : IDOF.group(s);
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		List<IGeom> k = new ArrayList<>();
		for (IGeom g : children)
			k.add(g.transform(xform, flags));
		return newLike(k);
	}

	@Override
	public int getNumPrims(int primMask)
	{
		int n = 0;
		for (IGeom g : children)
			n += g.getNumPrims(primMask);
		return n;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int primMask)
	{
		List<Byte> l = new ArrayList<>();
		for (int kind : new int[] { FACES, CURVES, POINTS })
			if ((primMask & kind) != 0)
				for (IGeom g : children)
					g.iteratePrimTypes(kind).forEachRemaining(l::add);
		return l.iterator();
	}

	/** Index of the first primitive of child c of the given kind. */
	private int offset(int child, int kind)
	{
		int n = 0;
		for (int k : new int[] { FACES, CURVES, POINTS })
		{
			if (k == kind)
			{
				for (int i = 0; i < child; i++)
					n += children.get(i).getNumPrims(k);
				return n;
			}
			n += getNumPrims(k);
		}
		return n;
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> to)
	{
		to.addAll(children);
		return to;
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		for (IGeom g : children)
			g.getBoundingBox(bb);
		return bb;
	}

	@Override
	public void pickBox(Object ctx, IElemSource<Boolean> primFilter, IIsectFilter filter, ConvexHull hull, IBoxCollector hits)
			throws CancelObjectPicking
	{
		for (int c = 0; c < children.size(); c++)
		{
			final int faceOff = offset(c, FACES), otherOff = offset(c, CURVES);
			children.get(c).pickBox(ctx, null, filter, hull, new IBoxCollector()
			{
				@Override
				public void addNonFace(Object item, int geomId, IPrimElements elems) throws CancelObjectPicking
				{
					if (APrimGeom.accepts(primFilter, geomId + otherOff))
						hits.addNonFace(item, geomId + otherOff, elems);
				}

				@Override
				public void addFace(Object item, int faceIx, java.util.function.Supplier<thunderheadeng.util.Pair<Point3d, Vector3d>> np,
						IPrimElements elems) throws CancelObjectPicking
				{
					if (APrimGeom.accepts(primFilter, faceIx + faceOff))
						hits.addFace(item, faceIx + faceOff, np, elems);
				}
			});
		}
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double radius, ITest<AABox> test)
	{
		for (int c = 0; c < children.size(); c++)
		{
			IGeom g = children.get(c);
			if (test != null && !test.test(g.getBoundingBox(new AABox())).positive)
				continue;
			final int faceOff = offset(c, FACES), otherOff = offset(c, CURVES);
			g.pickPoints(new IIsectCollector()
			{
				@Override
				public void validate()
				{
					collector.validate();
				}

				@Override
				public void addFace(Object x, Point3d pnt, int iface, java.util.function.Supplier<IFace> face,
						java.util.function.Supplier<Vector3d> normal, IPrimElements elems)
				{
					if (APrimGeom.accepts(primFilter, iface + faceOff))
						collector.addFace(x, pnt, iface + faceOff, face, normal, elems);
				}

				@Override
				public void addNonFace(Object x, Point3d pnt, GeomType type, int index, IPrimElements elems)
				{
					int ix = type.fromFace ? index + faceOff : index + otherOff;
					if (APrimGeom.accepts(primFilter, ix))
						collector.addNonFace(x, pnt, type, ix, elems);
				}

				@Override
				public void addInfinite(Object x, Point3d pnt, GeomType type, IPrimitive prim)
				{
					collector.addInfinite(x, pnt, type, prim);
				}
			}, filter, ctx, null, org, dir, radius, test);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		for (int c = 0; c < children.size(); c++)
		{
			final int off = offset(c, FACES);
			children.get(c).find(test, (FoundPrimitive fp, thunderheadeng.geometry.search.Containment cn) -> result
					.mark(new FoundPrimitive(fp.index < 0 ? -1 : fp.index + off, fp.prim), cn));
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (IGeom g : children)
			g.getAll(result);
	}
}
