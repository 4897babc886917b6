// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;

/** The outline of a 2D shape placed in a plane, as polylines. */
public class ShapeGeom extends GeomGroup
{
	private static final long serialVersionUID = 1L;

	/** Curve flatness used when turning shapes into lines. */
	static final double FLATNESS = 1e-3;

	public ShapeGeom(Shape s, Plane3d plane)
	{
		super(curves(s, Util.getLocalToWorldXform(plane)));
	}

	/** The sub-paths of s (flattened), each as points moved by localToWorld; closed tells which are closed. */
	static List<Point3d[]> loops(Shape s, Matrix4d localToWorld, List<Boolean> closed)
	{
		List<Point3d[]> out = new ArrayList<>();
		List<Point3d> cur = new ArrayList<>();
		PathIterator it = s.getPathIterator(null, FLATNESS);
		double[] c = new double[6];
		while (!it.isDone())
		{
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
			{
				if (cur.size() > 1)
				{
					out.add(cur.toArray(new Point3d[0]));
					closed.add(false);
				}
				cur = new ArrayList<>();
				cur.add(Util3D.xform(localToWorld, new Point3d(c[0], c[1], 0)));
			}
			else if (type == PathIterator.SEG_LINETO)
				cur.add(Util3D.xform(localToWorld, new Point3d(c[0], c[1], 0)));
			else if (type == PathIterator.SEG_CLOSE)
			{
				if (cur.size() > 1 && cur.get(0).distance(cur.get(cur.size() - 1)) < 1e-12)
					cur.remove(cur.size() - 1);
				if (cur.size() > 1)
				{
					out.add(cur.toArray(new Point3d[0]));
					closed.add(true);
				}
				cur = new ArrayList<>();
			}
			it.next();
		}
		if (cur.size() > 1)
		{
			out.add(cur.toArray(new Point3d[0]));
			closed.add(false);
		}
		return out;
	}

	static List<IGeom> curves(Shape s, Matrix4d localToWorld)
	{
		List<Boolean> closed = new ArrayList<>();
		List<IGeom> out = new ArrayList<>();
		List<Point3d[]> ls = loops(s, localToWorld, closed);
		for (int i = 0; i < ls.size(); i++)
		{
			Point3d[] l = ls.get(i);
			if (closed.get(i))
			{
				Point3d[] c = java.util.Arrays.copyOf(l, l.length + 1);
				c[l.length] = l[0];
				l = c;
			}
			out.add(new PolyLine(l));
		}
		return out;
	}

	/** The outline of a shape as polylines, placed by localToWorld. */
	public static class ShapeCurve extends GeomGroup
	{
		private static final long serialVersionUID = 1L;

		public ShapeCurve(Shape s, Matrix4d localToWorld, Matrix4d worldToLocal)
		{
			super(curves(s, localToWorld));
		}
	}

	/**
	 * The inside of an area as one flat face, held as polygons (each outer loop with the holes
	 * inside it), placed by localToWorld; flip turns the faces over.
	 */
	public static class AreaFace extends GeomGroup implements IPlanarFace
	{
		private static final long serialVersionUID = 1L;

		public AreaFace(Area a, Matrix4d localToWorld, Matrix4d worldToLocal, boolean flip)
		{
			super(faces(a, localToWorld, flip));
		}

		private AreaFace(List<IGeom> polys)
		{
			super(polys);
		}

		@Override
		protected AreaFace newLike(List<IGeom> kids)
		{
			return new AreaFace(kids);
		}

		private IPlanarFace poly(int i)
		{
			return (IPlanarFace) children.get(i);
		}

		/** The polygons all lie in the plane of the area. */
		@Override
		public Plane3d getPlane(boolean unit)
		{
			return poly(0).getPlane(unit);
		}

		@Override
		public IPolygon toPoly(double tolerance)
		{
			if (children.size() != 1)
				throw new IllegalStateException("An area of " + children.size() + " separate parts is not one polygon");
			return poly(0).toPoly(tolerance);
		}

		@Override
		public Point3d project(Point3d pt)
		{
			Point3d best = null;
			for (int i = 0; i < children.size(); i++)
			{
				Point3d q = poly(i).project(pt);
				if (best == null || q.distanceSquared(pt) < best.distanceSquared(pt))
					best = q;
			}
			return best;
		}

		@Override
		public AreaFace flipOrient()
		{
			List<IGeom> k = new ArrayList<>();
			for (int i = 0; i < children.size(); i++)
				k.add(poly(i).flipOrient());
			return newLike(k);
		}

		@Override
		public void getBoundary(List<ICurve> curves)
		{
			for (int i = 0; i < children.size(); i++)
				poly(i).getBoundary(curves);
		}

		@Override
		public AreaFace optimize(IPointOptimizer optimizer)
		{
			return (AreaFace) super.optimize(optimizer);
		}

		@Override
		public AreaFace transform(thunderheadeng.geometry.objs.transform.TransformInfo xform, int flags)
		{
			return (AreaFace) super.transform(xform, flags);
		}

		/** The triangles of all the polygons in one mesh. */
		@Override
		public thunderheadeng.util.Pair<Mesh, Boolean> triangulate(double eps, boolean includeBoundaries)
		{
			List<Point3d> verts = new ArrayList<>();
			List<Integer> ix = new ArrayList<>();
			boolean withBoundaries = false;
			for (int i = 0; i < children.size(); i++)
			{
				thunderheadeng.util.Pair<Mesh, Boolean> t = poly(i).triangulate(eps, includeBoundaries);
				int base = verts.size();
				verts.addAll(java.util.Arrays.asList(t.v1.vertices));
				for (int k : t.v1.indices)
					ix.add(base + k);
				withBoundaries |= t.v2;
			}
			return new thunderheadeng.util.Pair<>(new Mesh(verts.toArray(new Point3d[0]), ix.stream().mapToInt(Integer::intValue).toArray(),
					Mesh.TRIANGLES), withBoundaries);
		}

		/** Inside when inside one of the polygons, else on the boundary of one, else outside. */
		@Override
		public IFace.PointClassify classify(Point3d pt, double eps)
		{
			IFace.PointClassify res = IFace.PointClassify.OUTSIDE;
			for (int i = 0; i < children.size(); i++)
			{
				IFace.PointClassify c = poly(i).classify(pt, eps);
				if (c == IFace.PointClassify.INSIDE)
					return c;
				if (c == IFace.PointClassify.ON_BOUNDARY)
					res = c;
			}
			return res;
		}

		private static List<IGeom> faces(Area a, Matrix4d localToWorld, boolean flip)
		{
			List<Boolean> closed = new ArrayList<>();
			List<Point3d[]> ls = loops(a, new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1), closed);
			List<Point3d[]> outers = new ArrayList<>(), holes = new ArrayList<>();
			ls.removeIf(l -> l.length < 3);
			java.util.Map<Point3d[], Integer> depths = new java.util.IdentityHashMap<>();
			for (Point3d[] l : ls)
			{
				// a loop inside an odd number of other loops is a hole; the faces face the
				// plane's normal (local +z), so outer loops run counter-clockwise, holes clockwise
				int depth = 0;
				for (Point3d[] other : ls)
					if (other != l && toPath(other).contains(l[0].x, l[0].y))
						depth++;
				depths.put(l, depth);
				boolean hole = depth % 2 == 1;
				double signed = 0;
				for (int i = 0; i < l.length; i++)
					signed += l[i].x * l[(i + 1) % l.length].y - l[(i + 1) % l.length].x * l[i].y;
				if ((signed > 0) == hole)
					java.util.Collections.reverse(java.util.Arrays.asList(l));
				(hole ? holes : outers).add(l);
			}
			List<IGeom> out = new ArrayList<>();
			for (Point3d[] o : outers)
			{
				List<Point3d[]> poly = new ArrayList<>();
				poly.add(o);
				for (Point3d[] h : holes)
					if (depths.get(h) == depths.get(o) + 1 && toPath(o).contains(h[0].x, h[0].y))
						poly.add(h);
				Point3d[][] loops3 = new Point3d[poly.size()][];
				for (int i = 0; i < loops3.length; i++)
				{
					loops3[i] = new Point3d[poly.get(i).length];
					for (int k = 0; k < loops3[i].length; k++)
						loops3[i][k] = Util3D.xform(localToWorld, poly.get(i)[k]);
				}
				APolygon p = PolyUtil.newPoly(loops3);
				out.add(flip ? p.flipOrient() : p);
			}
			return out;
		}

		private static java.awt.geom.Path2D.Double toPath(Point3d[] l)
		{
			java.awt.geom.Path2D.Double p = new java.awt.geom.Path2D.Double();
			p.moveTo(l[0].x, l[0].y);
			for (int i = 1; i < l.length; i++)
				p.lineTo(l[i].x, l[i].y);
			p.closePath();
			return p;
		}
	}
}
