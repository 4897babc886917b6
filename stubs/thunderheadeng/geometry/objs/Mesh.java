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
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Indexed primitives sharing a vertex array. primtype: 0 points, 1 line segments, 2 triangles,
 * 3 quads; each primitive uses primtype + 1 indices.
 */
public class Mesh implements IGeom
{
	private static final long serialVersionUID = 1L;

	public static final byte POINTS_TYPE = 0, LINES = 1, TRIANGLES = 2, QUADS = 3;

	public final Point3d[] vertices;
	public final int[] indices;
	public final byte primtype;

	public Mesh(Point3d[] vertices, int[] indices, byte primtype)
	{
		this.vertices = vertices;
		this.indices = indices;
		this.primtype = primtype;
	}

	public int getNumVertsPerPrim()
	{
		return primtype + 1;
	}

	/** Number of primitives in the mesh. */
	public int size()
	{
		return indices.length / getNumVertsPerPrim();
	}

	/** A copy without primitives that use missing vertices or repeat a vertex. */
	public Mesh fix()
	{
		int n = getNumVertsPerPrim();
		java.util.List<Integer> keep = new ArrayList<>();
		for (int i = 0; i + n <= indices.length; i += n)
		{
			boolean ok = true;
			for (int k = 0; k < n && ok; k++)
			{
				int v = indices[i + k];
				if (v < 0 || v >= vertices.length || vertices[v] == null)
					ok = false;
				for (int j = 0; j < k && ok; j++)
					if (vertices[indices[i + j]].equals(vertices[v]))
						ok = false;
			}
			if (ok)
				for (int k = 0; k < n; k++)
					keep.add(indices[i + k]);
		}
		int[] ix = new int[keep.size()];
		for (int i = 0; i < ix.length; i++)
			ix[i] = keep.get(i);
		return new Mesh(vertices, ix, primtype);
	}

	private int kind()
	{
		return primtype == POINTS_TYPE ? POINTS : primtype == LINES ? CURVES : FACES;
	}

	/** Primitive i as a geometry object. */
	public IPrimitive getPrim(int i)
	{
		int n = getNumVertsPerPrim();
		Point3d[] p = new Point3d[n];
		for (int k = 0; k < n; k++)
			p[k] = vertices[indices[i * n + k]];
		switch (primtype)
		{
		case POINTS_TYPE:
			return new Point(p[0]);
		case LINES:
			return new LineSeg(p[0], p[1]);
		case TRIANGLES:
			return new Triangle(p[0], p[1], p[2]);
		default:
			return new Quad(p[0], p[1], p[2], p[3]);
		}
	}

	@Override
	public Mesh optimize(IPointOptimizer optimizer)
	{
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++)
			v[i] = optimizer.getExisting(vertices[i]);
		return new Mesh(v, indices, primtype);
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
	public Mesh transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		Point3d[] v = new Point3d[vertices.length];
		for (int i = 0; i < v.length; i++)
			v[i] = Util3D.xform(xform.getMatrix(), vertices[i]);
		int[] ix = indices;
		if (primtype >= TRIANGLES && xform.getMatrix().determinant() < 0)
		{
			// mirrored: reverse each face so that its front stays the front
			int n = getNumVertsPerPrim();
			ix = new int[indices.length];
			for (int i = 0; i < indices.length; i += n)
				for (int k = 0; k < n; k++)
					ix[i + k] = indices[i + n - 1 - k];
		}
		return new Mesh(v, ix, primtype);
	}

	@Override
	public int getNumPrims(int primMask)
	{
		return (primMask & kind()) != 0 ? size() : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int primMask)
	{
		List<Byte> l = new ArrayList<>();
		for (int i = 0; i < getNumPrims(primMask); i++)
			l.add((byte) kind());
		return l.iterator();
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> to)
	{
		for (int i = 0; i < size(); i++)
			to.add(getPrim(i));
		return to;
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		for (int i : indices)
			bb.add(vertices[i]);
		return bb;
	}

	@Override
	public void pickBox(Object ctx, IElemSource<Boolean> primFilter, IIsectFilter filter, ConvexHull hull, IBoxCollector hits)
			throws CancelObjectPicking
	{
		for (int i = 0; i < size(); i++)
		{
			if (!APrimGeom.accepts(primFilter, i))
				continue;
			final int ix = i;
			getPrim(i).pickBox(ctx, null, filter, hull, new IBoxCollector()
			{
				@Override
				public void addNonFace(Object item, int geomId, thunderheadeng.geometry.objs.elem.IPrimElements elems)
						throws CancelObjectPicking
				{
					hits.addNonFace(item, ix, elems);
				}

				@Override
				public void addFace(Object item, int faceIx,
						java.util.function.Supplier<thunderheadeng.util.Pair<Point3d, Vector3d>> nearestPoint,
						thunderheadeng.geometry.objs.elem.IPrimElements elems) throws CancelObjectPicking
				{
					hits.addFace(item, ix, nearestPoint, elems);
				}
			});
		}
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double radius, ITest<AABox> test)
	{
		for (int i = 0; i < size(); i++)
		{
			if (!APrimGeom.accepts(primFilter, i))
				continue;
			IPrimitive p = getPrim(i);
			if (test != null && !test.test(p.getBoundingBox(new AABox())).positive)
				continue;
			final int ix = i;
			p.pickPoints(new IIsectCollector()
			{
				@Override
				public void validate()
				{
					collector.validate();
				}

				@Override
				public void addFace(Object c, Point3d pnt, int iface, java.util.function.Supplier<IFace> face,
						java.util.function.Supplier<Vector3d> normal, thunderheadeng.geometry.objs.elem.IPrimElements elems)
				{
					collector.addFace(c, pnt, ix, face, normal, elems);
				}

				@Override
				public void addNonFace(Object c, Point3d pnt, thunderheadeng.scene3d.picking.GeomType type, int index,
						thunderheadeng.geometry.objs.elem.IPrimElements elems)
				{
					collector.addNonFace(c, pnt, type, ix, elems);
				}
			}, filter, ctx, null, org, dir, radius, test);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		for (int i = 0; i < size(); i++)
		{
			IPrimitive p = getPrim(i);
			Containment c = test.test(p.getBoundingBox(new AABox()));
			if (c.positive)
				result.mark(new FoundPrimitive(i, p), c);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (int i = 0; i < size(); i++)
			result.mark(getPrim(i), Containment.INSIDE);
	}
}
