// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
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
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.ConformingDelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.PolyUtil;

/** A flat face of a Model: an outer loop (edgeLoops[0]) and holes, in the plane. */
public class Face extends AModelObj
{
	private static final long serialVersionUID = 1L;

	/** How finely faces are triangulated: no extra points, a smallest angle or a largest area. */
	public static class RefinementOptions implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** Smallest triangle angle in degrees (0: not used). */
		public final double minAngle;
		/** Largest triangle area (0: not used). */
		public final double maxArea;

		public RefinementOptions(double minAngle)
		{
			this(0, minAngle);
		}

		public RefinementOptions(double maxArea, double minAngle)
		{
			this.maxArea = maxArea;
			this.minAngle = minAngle;
		}

		public boolean refines()
		{
			return maxArea > 0 || minAngle > 0;
		}
	}

	public static final RefinementOptions NO_REFINEMENT = new RefinementOptions(0, 0);

	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();

	public Face(Plane3d plane)
	{
		this.plane = new Plane3d(plane);
	}

	public FaceLoop outerLoop()
	{
		return edgeLoops.isEmpty() ? null : edgeLoops.get(0);
	}

	/** Sets the plane from the outer loop (normal a unit vector, following the winding). */
	public Plane3d calcPlane()
	{
		FaceLoop l = outerLoop();
		if (l != null && l.getPoints().length >= 3)
		{
			Plane3d p = new Plane3d(true, l.getPoints());
			if (p.getNormal().lengthSquared() > 0)
				plane = p;
		}
		return plane;
	}

	/** Reverses the loops and the plane so that the back becomes the front. */
	public void flipOrient()
	{
		for (FaceLoop l : edgeLoops)
		{
			List<EdgeUse> rev = new ArrayList<>();
			for (int i = l.edges.size() - 1; i >= 0; i--)
				rev.add(l.edges.get(i).reverse());
			l.edges.clear();
			l.edges.addAll(rev);
		}
		plane = plane.negate();
	}

	/** Area of the outer loop minus the holes. */
	public double getArea()
	{
		double a = 0;
		for (int i = 0; i < edgeLoops.size(); i++)
		{
			Point3d[] pts = edgeLoops.get(i).getPoints();
			if (pts.length < 3)
				continue;
			double la = Util3D.simplePolygonArea(pts);
			a += i == 0 ? la : -la;
		}
		return a;
	}

	public AABox getBounds()
	{
		AABox b = new AABox();
		for (FaceLoop l : edgeLoops)
			b.add(l.getPoints());
		return b;
	}

	/** The uses of e in this face's loops. */
	public List<EdgeUse> getUses(Edge e)
	{
		List<EdgeUse> l = new ArrayList<>();
		for (FaceLoop fl : edgeLoops)
			for (EdgeUse eu : fl.edges)
				if (eu.edge == e)
					l.add(eu);
		return l;
	}

	/** @return true if the face uses e twice (an edge with the face on both sides). */
	public boolean isInternalEdge(Edge e)
	{
		return getUses(e).size() > 1;
	}

	public List<Edge> getInternalEdges()
	{
		List<Edge> l = new ArrayList<>();
		for (FaceLoop fl : edgeLoops)
			for (EdgeUse eu : fl.edges)
				if (!l.contains(eu.edge) && isInternalEdge(eu.edge))
					l.add(eu.edge);
		return l;
	}

	/** All edges of the loops, each once. */
	public List<Edge> getEdges()
	{
		List<Edge> l = new ArrayList<>();
		for (FaceLoop fl : edgeLoops)
			for (EdgeUse eu : fl.edges)
				if (!l.contains(eu.edge))
					l.add(eu.edge);
		return l;
	}

	public Point3d[][] getLoopPoints()
	{
		Point3d[][] ls = new Point3d[edgeLoops.size()][];
		for (int i = 0; i < ls.length; i++)
			ls[i] = edgeLoops.get(i).getPoints();
		return ls;
	}

	/** The face as a polygon geometry object. */
	public IFace toGeomFace()
	{
		List<Point3d[]> ls = new ArrayList<>();
		for (Point3d[] l : getLoopPoints())
			if (l.length >= 3)
				ls.add(l);
		return PolyUtil.newPoly(ls.toArray(new Point3d[0][]));
	}

	/** Triangles covering the face, refined as asked. */
	public Triangulation triangulate(RefinementOptions opt)
	{
		Matrix4d toLocal = Util.getWorldToLocalXform(plane);
		Matrix4d toWorld = Util.getLocalToWorldXform(plane);
		GeometryFactory gf = new GeometryFactory();
		Point3d[][] loops = getLoopPoints();
		List<LinearRing> rings = new ArrayList<>();
		// triangle corners at loop points keep the exact loop points (shared with other faces)
		Map<Coordinate, Point3d> original = new HashMap<>();
		for (Point3d[] l : loops)
		{
			if (l.length < 3)
				continue;
			Coordinate[] cs = new Coordinate[l.length + 1];
			for (int i = 0; i < l.length; i++)
			{
				Point3d q = Util3D.xform(toLocal, l[i]);
				cs[i] = new Coordinate(q.x, q.y);
				original.putIfAbsent(cs[i], l[i]);
			}
			cs[l.length] = cs[0];
			rings.add(gf.createLinearRing(cs));
		}
		if (rings.isEmpty())
			return new Triangulation(new Point3d[0], new int[0]);
		Polygon poly = gf.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]));
		Geometry tris;
		if (opt != null && opt.refines())
			tris = refine(gf, poly, opt);
		else
			tris = triangulatePlain(gf, poly);
		Map<Coordinate, Integer> index = new HashMap<>();
		List<Point3d> verts = new ArrayList<>();
		List<Integer> ix = new ArrayList<>();
		Vector3d n = plane.getNormal();
		for (int g = 0; g < tris.getNumGeometries(); g++)
		{
			Coordinate[] tc = tris.getGeometryN(g).getCoordinates();
			if (tc.length < 3)
				continue;
			int[] t = new int[3];
			for (int k = 0; k < 3; k++)
			{
				Coordinate c = new Coordinate(tc[k].x, tc[k].y);
				Integer v = index.get(c);
				if (v == null)
				{
					v = verts.size();
					index.put(c, v);
					Point3d orig = original.get(c);
					if (orig != null)
						verts.add(new Point3d(orig));
					else
						// a new point, back into the plane
						verts.add(plane.projectOntoPlane(Util3D.xform(toWorld, new Point3d(c.x, c.y, 0))));
				}
				t[k] = v;
			}
			Vector3d tn = Util3D.cross(Util3D.vector(verts.get(t[0]), verts.get(t[1])), Util3D.vector(verts.get(t[0]), verts.get(t[2])));
			if (tn.dot(n) < 0)
			{
				int s = t[1];
				t[1] = t[2];
				t[2] = s;
			}
			for (int k : t)
				ix.add(k);
		}
		int[] ti = new int[ix.size()];
		for (int i = 0; i < ti.length; i++)
			ti[i] = ix.get(i);
		return new Triangulation(verts.toArray(new Point3d[0]), ti);
	}

	/**
	 * Triangulates the face, adding its points to vertIndex (a point already there keeps its
	 * index) and three indices per triangle to triIndices.
	 * @return false if the face gives no triangle.
	 */
	public boolean triangulate(RefinementOptions opt, Map<Point3d, Integer> vertIndex, List<Integer> triIndices)
	{
		Triangulation t = triangulate(opt);
		for (int i : t.tris)
		{
			Point3d p = t.verts[i];
			Integer ix = vertIndex.get(p);
			if (ix == null)
			{
				ix = vertIndex.size();
				vertIndex.put(p, ix);
			}
			triIndices.add(ix);
		}
		return t.tris.length > 0;
	}

	/**
	 * Delaunay triangulation of the polygon conforming to its boundary, with interior points on a
	 * grid of cells of about maxArea, then circumcentres of triangles with an angle below
	 * minAngle (degrees, at most 33) added until none is left (or a limit is reached).
	 */
	private static Geometry refine(GeometryFactory gf, Polygon poly, RefinementOptions opt)
	{
		org.locationtech.jts.algorithm.locate.IndexedPointInAreaLocator loc = new org.locationtech.jts.algorithm.locate.IndexedPointInAreaLocator(
				poly);
		List<Coordinate> pts = new ArrayList<>();
		org.locationtech.jts.geom.Envelope env = poly.getEnvelopeInternal();
		double size = Math.max(env.getWidth(), env.getHeight());
		if (opt.maxArea > 0)
		{
			double step = Math.sqrt(2 * opt.maxArea);
			for (double x = env.getMinX() + step / 2; x < env.getMaxX(); x += step)
				for (double y = env.getMinY() + step / 2; y < env.getMaxY(); y += step)
				{
					Coordinate c = new Coordinate(x, y);
					if (loc.locate(c) == org.locationtech.jts.geom.Location.INTERIOR
							&& poly.getBoundary().distance(gf.createPoint(c)) > step / 4)
						pts.add(c);
				}
		}
		double minAngle = Math.toRadians(Math.min(33, Math.max(0, opt.minAngle)));
		double minDist = opt.maxArea > 0 ? Math.sqrt(opt.maxArea) / 8 : size * 1e-3;
		Geometry keep = null;
		for (int iter = 0; iter < 16; iter++)
		{
			Geometry all;
			try
			{
				ConformingDelaunayTriangulationBuilder b = new ConformingDelaunayTriangulationBuilder();
				b.setSites(gf.createMultiPointFromCoords(concat(poly.getCoordinates(), pts)));
				b.setConstraints(poly.getBoundary());
				b.setTolerance(minDist / 100);
				all = b.getTriangles(gf);
			}
			catch (RuntimeException e)
			{
				// points too close for the triangulator: keep the last good result
				break;
			}
			List<Geometry> in = new ArrayList<>();
			List<Coordinate> add = new ArrayList<>();
			for (int i = 0; i < all.getNumGeometries(); i++)
			{
				Geometry t = all.getGeometryN(i);
				if (loc.locate(t.getCentroid().getCoordinate()) != org.locationtech.jts.geom.Location.INTERIOR)
					continue;
				in.add(t);
				Coordinate[] c = t.getCoordinates();
				boolean tooLarge = opt.maxArea > 0 && t.getArea() > opt.maxArea;
				boolean badAngle = minAngle > 0 && smallestAngle(c) < minAngle
						&& c[0].distance(org.locationtech.jts.geom.Triangle.circumcentre(c[0], c[1], c[2])) > size / 12;
				if (badAngle || tooLarge)
				{
					Coordinate cc = org.locationtech.jts.geom.Triangle.circumcentre(c[0], c[1], c[2]);
					boolean far = true;
					for (Coordinate v : c)
						if (v.distance(cc) <= minDist)
							far = false;
					for (Coordinate o : add)
						if (o.distance(cc) <= minDist)
							far = false;
					if (far && loc.locate(cc) == org.locationtech.jts.geom.Location.INTERIOR
							&& poly.getBoundary().distance(gf.createPoint(cc)) > minDist)
						add.add(cc);
				}
			}
			keep = gf.buildGeometry(in);
			if (iter == 0 && keep.isEmpty())
				break;
			if (add.isEmpty() || pts.size() + add.size() > 5000)
				break;
			pts.addAll(add);
		}
		if (keep == null || keep.isEmpty())
			return triangulatePlain(gf, poly);
		return keep;
	}

	/** Constrained Delaunay triangles of the polygon; none when the polygon is not valid. */
	private static Geometry triangulatePlain(GeometryFactory gf, Polygon poly)
	{
		try
		{
			return ConstrainedDelaunayTriangulator.triangulate(poly);
		}
		catch (RuntimeException e)
		{
			return gf.createGeometryCollection();
		}
	}

	private static double smallestAngle(Coordinate[] c)
	{
		double best = Math.PI;
		for (int i = 0; i < 3; i++)
		{
			Coordinate a = c[i], b = c[(i + 1) % 3], d = c[(i + 2) % 3];
			double ux = b.x - a.x, uy = b.y - a.y, vx = d.x - a.x, vy = d.y - a.y;
			double ang = Math.abs(Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy));
			best = Math.min(best, ang);
		}
		return best;
	}

	private static Coordinate[] concat(Coordinate[] a, List<Coordinate> b)
	{
		Coordinate[] r = new Coordinate[a.length + b.size()];
		System.arraycopy(a, 0, r, 0, a.length);
		for (int i = 0; i < b.size(); i++)
			r[a.length + i] = b.get(i);
		return r;
	}

	@Override
	public String toString()
	{
		return "Face[" + getBounds() + "]";
	}
}
