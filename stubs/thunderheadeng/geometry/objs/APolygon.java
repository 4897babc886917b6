// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

/** Flat polygon with an outer loop and optional holes, kept as loops of points. */
public abstract class APolygon extends APrimGeom implements IPolygon
{
	private static final long serialVersionUID = 1L;

	/** loops[0] is the outer loop. */
	protected abstract Point3d[][] loops();

	/** A polygon of the same kind with the given loops. */
	protected APolygon newLike(Point3d[][] loops)
	{
		return PolyUtil.newPoly(loops);
	}

	@Override
	protected int primKind()
	{
		return FACES;
	}

	@Override
	public int getNumLoops()
	{
		return loops().length;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return loops()[loop].length;
	}

	@Override
	public Point3d getPoint(int loop, int index)
	{
		return loops()[loop][index];
	}

	@Override
	public Plane3d getPlane(boolean unit)
	{
		return new Plane3d(unit, loops()[0]);
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		return bb.add(loops()[0]);
	}

	@Override
	public IFace.PointClassify classify(Point3d pt, double eps)
	{
		switch (Inter3D.classifyPolyPoint(eps, pt, this))
		{
		case INSIDE:
			return IFace.PointClassify.INSIDE;
		case ON_BOUNDARY:
			return IFace.PointClassify.ON_BOUNDARY;
		default:
			return IFace.PointClassify.OUTSIDE;
		}
	}

	private Point3d[][] mapLoops(java.util.function.UnaryOperator<Point3d> f, boolean reverse)
	{
		Point3d[][] ls = loops();
		Point3d[][] out = new Point3d[ls.length][];
		for (int l = 0; l < ls.length; l++)
		{
			out[l] = new Point3d[ls[l].length];
			for (int i = 0; i < ls[l].length; i++)
				out[l][i] = f.apply(ls[l][reverse ? ls[l].length - 1 - i : i]);
		}
		return out;
	}

	@Override
	public APolygon flipOrient()
	{
		return newLike(mapLoops(p -> p, true));
	}

	@Override
	public APolygon optimize(IPointOptimizer optimizer)
	{
		return newLike(mapLoops(optimizer::getExisting, false));
	}

	@Override
	public APolygon transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		// a mirroring transform reverses the loops so that the front stays the front
		return newLike(mapLoops(p -> Util3D.xform(m, p), m.determinant() < 0));
	}

	@Override
	public void getBoundary(List<ICurve> curves)
	{
		for (Point3d[] loop : loops())
		{
			Point3d[] closed = Arrays.copyOf(loop, loop.length + 1);
			closed[loop.length] = loop[0];
			curves.add(new PolyLine(closed));
		}
	}

	@Override
	public Pair<Mesh, Boolean> triangulate(double eps, boolean includeBoundaries)
	{
		Point3d[][] ls = loops();
		Plane3d pl = getPlane(true);
		Matrix4d toLocal = Util.getWorldToLocalXform(pl);
		GeometryFactory gf = new GeometryFactory();
		Map<Coordinate, Integer> index = new HashMap<>();
		List<Point3d> verts = new ArrayList<>();
		LinearRing[] rings = new LinearRing[ls.length];
		for (int l = 0; l < ls.length; l++)
		{
			Coordinate[] cs = new Coordinate[ls[l].length + 1];
			for (int i = 0; i < ls[l].length; i++)
			{
				Point3d q = Util3D.xform(toLocal, ls[l][i]);
				cs[i] = new Coordinate(q.x, q.y);
				if (!index.containsKey(cs[i]))
				{
					index.put(cs[i], verts.size());
					verts.add(new Point3d(ls[l][i]));
				}
			}
			cs[ls[l].length] = cs[0];
			rings[l] = cs.length >= 4 ? gf.createLinearRing(cs) : null;
		}
		List<Integer> tris = new ArrayList<>();
		if (rings[0] != null)
		{
			List<LinearRing> holes = new ArrayList<>();
			for (int l = 1; l < rings.length; l++)
				if (rings[l] != null)
					holes.add(rings[l]);
			Geometry res;
			try
			{
				res = ConstrainedDelaunayTriangulator.triangulate(gf.createPolygon(rings[0], holes.toArray(new LinearRing[0])));
			}
			catch (RuntimeException e)
			{
				// not a valid polygon: no triangles
				res = gf.createGeometryCollection();
			}
			for (int g = 0; g < res.getNumGeometries(); g++)
			{
				Coordinate[] tc = res.getGeometryN(g).getCoordinates();
				int[] ix = new int[3];
				boolean ok = true;
				for (int k = 0; k < 3; k++)
				{
					Integer v = index.get(tc[k]);
					if (v == null)
					{
						ok = false;
						break;
					}
					ix[k] = v;
				}
				if (!ok)
					continue;
				// keep the winding of the polygon
				Vector3d n = Util3D.cross(Util3D.vector(verts.get(ix[0]), verts.get(ix[1])),
						Util3D.vector(verts.get(ix[0]), verts.get(ix[2])));
				if (n.dot(pl.getNormal()) < 0)
				{
					int t = ix[1];
					ix[1] = ix[2];
					ix[2] = t;
				}
				for (int k : ix)
					tris.add(k);
			}
		}
		int[] ti = new int[tris.size()];
		for (int i = 0; i < ti.length; i++)
			ti[i] = tris.get(i);
		return new Pair<>(new Mesh(verts.toArray(new Point3d[0]), ti, Mesh.TRIANGLES), false);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double length, ITest<AABox> test)
	{
		if (!accepts(primFilter, 0))
			return;
		Plane3d pl = getPlane(true);
		if (filter == null || filter.acceptGeomType(ctx, GeomType.FACE))
		{
			Point3d x = Inter3D.rayPlaneIntersection(org, dir, pl, 1e-12);
			if (x != null && classify(x, 1e-9).positive)
				collector.addFace(ctx, x, 0, () -> this, () -> pl.getNormal(), IPrimElements.NONE);
		}
		for (Point3d[] loop : loops())
			for (int i = 0; i < loop.length; i++)
			{
				pickSeg(collector, filter, ctx, loop[i], loop[(i + 1) % loop.length], GeomType.FACE_EDGE, 0, org, dir, pickRadius(test));
				pickPoint(collector, filter, ctx, loop[i], GeomType.FACE_VERTEX, 0, org, dir, pickRadius(test));
			}
	}

	@Override
	protected void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits) throws CancelObjectPicking
	{
		if (filter != null && !filter.acceptGeomType(ctx, GeomType.FACE))
			return;
		Plane3d pl = getPlane(true);
		for (Point3d[] loop : loops())
			for (int i = 0; i < loop.length; i++)
			{
				Point3d a = loop[i], b = loop[(i + 1) % loop.length];
				double[] r = clipToHull(hull, a, b);
				if (r != null)
				{
					Point3d p = Util3D.linesegPoint(a, b, (r[0] + r[1]) / 2);
					hits.addFace(ctx, 0, () -> new Pair<>(p, pl.getNormal()), IPrimElements.NONE);
					return;
				}
			}
	}
}
