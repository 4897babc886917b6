// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.triangulate.ConformingDelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

/**
 * 2D Delaunay triangulation of added points (and constraint edges), through JTS. After a
 * triangulate call, getOutput and getVoronoiOutput give the result.
 */
public class Mesh implements java.io.Serializable
{
	/** getOutput flag: triangles (with neighbours). */
	public static final int TRIANGLES = 1;
	/** getOutput flag: all edges of the triangulation. */
	public static final int EDGES = 2;
	/** getOutput flag: the convex hull edges, in counter-clockwise order. */
	public static final int HULL = 4;

	private final List<Point2d> d_points = new ArrayList<>();
	private final List<int[]> d_edges = new ArrayList<>();
	private double d_minAngle;
	private Point2d[] d_outPts = new Point2d[0];
	private int[] d_tris = new int[0];
	private final GeometryFactory d_gf = new GeometryFactory();

	/** @return the index of the point. */
	public int addPoint(double x, double y)
	{
		d_points.add(new Point2d(x, y));
		return d_points.size() - 1;
	}

	public Point2d getPoint(int i)
	{
		return d_points.get(i);
	}

	public int getNumPoints()
	{
		return d_points.size();
	}

	/** Adds constraint edges, given as pairs of point indices. */
	public void addEdges(int[] pairs)
	{
		for (int i = 0; i + 1 < pairs.length; i += 2)
			d_edges.add(new int[] { pairs[i], pairs[i + 1] });
	}

	/** Smallest wanted triangle angle in degrees (0: no refinement). */
	public void setMinAngle(double deg)
	{
		d_minAngle = deg;
	}

	private Coordinate[] coords()
	{
		Coordinate[] cs = new Coordinate[d_points.size()];
		for (int i = 0; i < cs.length; i++)
			cs[i] = new Coordinate(d_points.get(i).x, d_points.get(i).y);
		return cs;
	}

	/** Triangulates the convex hull of the points. @return false if there is no triangle. */
	public boolean triangulateConvexHull(int flags)
	{
		return triangulateConvexHull(flags, 0);
	}

	public boolean triangulateConvexHull(int flags, double tol)
	{
		if (d_points.size() < 3)
		{
			store(null);
			return false;
		}
		DelaunayTriangulationBuilder b = new DelaunayTriangulationBuilder();
		b.setSites(d_gf.createMultiPointFromCoords(coords()));
		b.setTolerance(tol);
		Geometry tris = b.getTriangles(d_gf);
		store(tris);
		return d_tris.length > 0;
	}

	/**
	 * Triangulates the regions enclosed by the constraint edges (a point is inside when a ray
	 * from it crosses the edges an odd number of times). @return false if there is no triangle.
	 */
	public boolean triangulateEvenOdd(int flags)
	{
		if (d_points.size() < 3)
		{
			store(null);
			return false;
		}
		ConformingDelaunayTriangulationBuilder b = new ConformingDelaunayTriangulationBuilder();
		Coordinate[] cs = coords();
		b.setSites(d_gf.createMultiPointFromCoords(cs));
		List<LineString> lines = new ArrayList<>();
		for (int[] e : d_edges)
			if (!cs[e[0]].equals2D(cs[e[1]]))
				lines.add(d_gf.createLineString(new Coordinate[] { cs[e[0]], cs[e[1]] }));
		if (!lines.isEmpty())
			b.setConstraints(d_gf.createMultiLineString(lines.toArray(new LineString[0])));
		Geometry all = b.getTriangles(d_gf);
		if (d_edges.isEmpty())
		{
			store(all);
			return d_tris.length > 0;
		}
		List<Geometry> keep = new ArrayList<>();
		for (int i = 0; i < all.getNumGeometries(); i++)
		{
			Geometry t = all.getGeometryN(i);
			Coordinate c = t.getCentroid().getCoordinate();
			if (evenOddInside(c.x, c.y, cs))
				keep.add(t);
		}
		store(d_gf.buildGeometry(keep));
		return d_tris.length > 0;
	}

	private boolean evenOddInside(double x, double y, Coordinate[] cs)
	{
		boolean in = false;
		for (int[] e : d_edges)
		{
			Coordinate a = cs[e[0]], b = cs[e[1]];
			if ((a.y > y) != (b.y > y))
			{
				double xi = a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y);
				if (x < xi)
					in = !in;
			}
		}
		return in;
	}

	/** Keeps the triangles of tris (counter-clockwise), with the points they use. */
	private void store(Geometry tris)
	{
		Map<Coordinate, Integer> index = new HashMap<>();
		List<Point2d> pts = new ArrayList<>();
		// input points keep their indices
		for (Point2d p : d_points)
		{
			Coordinate c = new Coordinate(p.x, p.y);
			if (!index.containsKey(c))
				index.put(c, pts.size());
			pts.add(new Point2d(p));
		}
		List<Integer> ix = new ArrayList<>();
		if (tris != null)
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
						v = pts.size();
						index.put(c, v);
						pts.add(new Point2d(c.x, c.y));
					}
					t[k] = v;
				}
				Point2d a = pts.get(t[0]), b = pts.get(t[1]), c = pts.get(t[2]);
				double o = GeomTests.orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
				if (o == 0)
					continue;
				if (o < 0)
				{
					int s = t[1];
					t[1] = t[2];
					t[2] = s;
				}
				for (int k : t)
					ix.add(k);
			}
		d_outPts = pts.toArray(new Point2d[0]);
		d_tris = new int[ix.size()];
		for (int i = 0; i < d_tris.length; i++)
			d_tris[i] = ix.get(i);
	}

	private int[] adjacency()
	{
		int n = d_tris.length / 3;
		int[] adj = new int[d_tris.length];
		java.util.Arrays.fill(adj, -1);
		Map<Long, Integer> edgeOwner = new HashMap<>();
		for (int t = 0; t < n; t++)
			for (int i = 0; i < 3; i++)
			{
				int a = d_tris[3 * t + i], b = d_tris[3 * t + (i + 1) % 3];
				Integer other = edgeOwner.get(key(b, a));
				if (other != null)
				{
					adj[3 * t + i] = other / 3;
					adj[other] = t;
				}
				else
					edgeOwner.put(key(a, b), 3 * t + i);
			}
		return adj;
	}

	private static long key(int a, int b)
	{
		return ((long) a << 32) | (b & 0xffffffffL);
	}

	/** The result of the last triangulation; flags tell which parts are wanted (TRIANGLES, EDGES, HULL). */
	public TriangulatorInfo getOutput(int flags)
	{
		TriangulatorInfo ti = new TriangulatorInfo();
		ti.points = d_outPts.clone();
		if ((flags & TRIANGLES) != 0)
		{
			ti.triangles = d_tris.clone();
			ti.adjTris = adjacency();
		}
		if ((flags & (EDGES | HULL)) != 0)
		{
			int[] adj = adjacency();
			List<Integer> e = new ArrayList<>();
			for (int t = 0; t < d_tris.length / 3; t++)
				for (int i = 0; i < 3; i++)
				{
					int a = d_tris[3 * t + i], b = d_tris[3 * t + (i + 1) % 3];
					boolean boundary = adj[3 * t + i] < 0;
					if ((flags & HULL) != 0 ? boundary : (boundary || a < b))
					{
						e.add(a);
						e.add(b);
					}
				}
			ti.edges = e.stream().mapToInt(Integer::intValue).toArray();
		}
		return ti;
	}

	/** The hull of the last triangulation, counter-clockwise. */
	public List<Point2d> getConvexHull()
	{
		int[] e = getOutput(HULL).edges;
		Map<Integer, Integer> next = new HashMap<>();
		for (int i = 0; i + 1 < e.length; i += 2)
			next.put(e[i], e[i + 1]);
		List<Point2d> hull = new ArrayList<>();
		if (e.length == 0)
			return hull;
		int start = e[0], cur = start;
		do
		{
			hull.add(new Point2d(d_outPts[cur]));
			Integer n = next.get(cur);
			if (n == null)
				break;
			cur = n;
		}
		while (cur != start && hull.size() <= next.size());
		return hull;
	}

	/**
	 * Voronoi cells of the points of the last triangulation (clipped to the triangulated area's
	 * bounds), one per point in order.
	 */
	public VoronoiInfo getVoronoiOutput()
	{
		VoronoiInfo vi = new VoronoiInfo();
		if (d_outPts.length == 0 || d_tris.length == 0)
			return vi;
		Coordinate[] cs = new Coordinate[d_outPts.length];
		Envelope env = new Envelope();
		for (int i = 0; i < cs.length; i++)
		{
			cs[i] = new Coordinate(d_outPts[i].x, d_outPts[i].y);
			env.expandToInclude(cs[i]);
		}
		VoronoiDiagramBuilder b = new VoronoiDiagramBuilder();
		b.setSites(d_gf.createMultiPointFromCoords(cs));
		b.setClipEnvelope(env);
		Geometry cells = b.getDiagram(d_gf);
		Geometry clip = d_gf.toGeometry(env);
		Map<Coordinate, Integer> siteIndex = new HashMap<>();
		for (int i = 0; i < cs.length; i++)
			siteIndex.putIfAbsent(cs[i], i);
		Map<Coordinate, Integer> vIndex = new HashMap<>();
		List<Point2d> vpts = new ArrayList<>();
		int[][] polys = new int[cs.length][];
		for (int g = 0; g < cells.getNumGeometries(); g++)
		{
			Geometry cell = cells.getGeometryN(g);
			Object site = cell.getUserData();
			Integer si = site instanceof Coordinate ? siteIndex.get(new Coordinate(((Coordinate) site).x, ((Coordinate) site).y)) : null;
			if (si == null)
				continue;
			Geometry clipped = cell.intersection(clip);
			Coordinate[] cc = clipped.getCoordinates();
			int n = cc.length > 1 && cc[0].equals2D(cc[cc.length - 1]) ? cc.length - 1 : cc.length;
			int[] poly = new int[n];
			for (int k = 0; k < n; k++)
			{
				Coordinate c = new Coordinate(cc[k].x, cc[k].y);
				Integer v = vIndex.get(c);
				if (v == null)
				{
					v = vpts.size();
					vIndex.put(c, v);
					vpts.add(new Point2d(c.x, c.y));
				}
				poly[k] = v;
			}
			polys[si] = poly;
		}
		for (int i = 0; i < polys.length; i++)
			if (polys[i] == null)
				polys[i] = new int[0];
		vi.points = vpts.toArray(new Point2d[0]);
		vi.polys = polys;
		return vi;
	}
}
