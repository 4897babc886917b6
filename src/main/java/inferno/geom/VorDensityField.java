/*
 * Builds a density field over a plan from a constrained Delaunay triangulation and its Voronoi
 * cells. Builder collects boundary segments and valued points, merging points at equal positions.
 * It then triangulates them, gives each vertex the area of its Voronoi cell, and maps each
 * recorded agent to a Voronoi face. The finished field stores vertices whose density is value over
 * cell area, and answers point queries by the selected interpolation mode. Most modes gather
 * nearby vertices either from the containing triangle or from a lazily built R-tree. The last
 * triangle found is kept as the starting hint for the next search.
 */
package inferno.geom;

import inferno.sim.OccAgent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.delaunay.DnyUtil;
import thunderheadeng.delaunay.Mesh;
import thunderheadeng.delaunay.TriangulatorInfo;
import thunderheadeng.delaunay.VoronoiInfo;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.theUtil;

public class VorDensityField implements IDensityField
{
	public static class Builder
	{
		private final Mesh d_mesh = new Mesh();
		/*
		 * insertion order matches the vertex indices handed out by add()
		 */
		private final Map<Point2d, Vertex> d_verts = new LinkedHashMap<>();
		/**
		 * Agents passed to add(), kept only so build() can locate the Voronoi face each one stands
		 * in.
		 */
		private final Collection<OccAgent> d_agents = new HashSet<>();

		/**
		 * Each segment's endpoints are added with zero value, and the two returned indices form
		 * one constraint edge. Segments sharing an endpoint reuse one index, because add() merges
		 * equal positions.
		 */
		public Builder(Collection<LineSeg> lines)
		{
			int[] edges = new int[lines.size() * 2];

			int i = 0;

			for (LineSeg line : lines)
			{
				edges[i++] = add(new Point2d(line.p1.x, line.p1.y), 0, null);
				edges[i++] = add(new Point2d(line.p2.x, line.p2.y), 0, null);
			}

			d_mesh.addEdges(edges);
		}

		/**
		 * Returns the vertex index for pos, creating a vertex on first sight. A new vertex takes
		 * the current map size as its index, so indices run 0..n-1 in the order the mesh receives
		 * its points. For example, add(A,1), add(B,2), add(A,3) gives A index 0 with val 4, B
		 * index 1, and two mesh points. pos is kept as both map key and vertex position, so
		 * callers must not change it afterwards.
		 */
		public int add(Point2d pos, double val, OccAgent a)
		{
			Vertex vert = d_verts.get(pos);

			if (vert == null)
			{
				vert = new Vertex(pos, val, d_verts.size());

				d_verts.put(pos, vert);

				d_mesh.addPoint(pos.x, pos.y);
			}
			else
			{
				// A repeated position adds no mesh point; its value accumulates on the existing
				// vertex instead.
				vert.val += val;
			}

			if (a != null)
			{
				d_agents.add(a);
			}

			return vert.index;
		}

		/**
		 * Returns null if triangulation fails, if no Voronoi polygons come out, or if none of them
		 * yields a face. Otherwise it returns a field whose vertices each carry their Voronoi cell
		 * area.
		 */
		public VorDensityField build(Collection<LineSeg> lines)
		{
			d_mesh.setMinAngle(0);

			if (!d_mesh.triangulateEvenOdd(0))
			{
				return null;
			}

			final TriangulatorInfo triInfo = d_mesh.getOutput(1);

			final VoronoiInfo vorInfo = d_mesh.getVoronoiOutput();

			if (vorInfo.polys.length == 0)
			{
				return null;
			}

			// Tags label the Voronoi faces and the boundary edges added to the model.
			final int vorFaceTag = 100;
			final int edgeTag = 101;

			Model model = new Model();

			for (int[] poly : vorInfo.polys)
			{
				Point3d[] modelPoly = new Point3d[poly.length];

				for (int i = 0; i < poly.length; i++)
				{
					Point2d p = vorInfo.points[poly[i]];

					modelPoly[i] = new Point3d(p.x, p.y, 0);
				}

				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(modelPoly), true, 1e-06);

				// Polygons for which no plane can be fitted within 1e-06 are left out of the
				// model.
				if (plane != null)
				{
					model.addPolygonFace(vorFaceTag, plane, modelPoly);
				}
			}

			if (model.getFaces().isEmpty())
			{
				return null;
			}

			for (LineSeg line : lines)
			{
				model.addEdge(edgeTag, new LineSeg3D(new Point3d(line.p1.x, line.p1.y, 0), new Point3d(line.p2.x, line.p2.y, 0)));
			}

			// Agents are matched to faces by their 2D position; an agent with no face is left out
			// of the map.
			Map<OccAgent, Face> occAreas = new HashMap<>();

			for (OccAgent a : d_agents)
			{
				Face face = model.findFace(new Point3d(a.getPos().x, a.getPos().y, 0));

				if (face != null)
				{
					occAreas.put(a, face);
				}
				else
				{
					// Fallback when the exact lookup misses: take the first face meeting a
					// 0.1-wide box centred on the agent.
					Point3d p = a.getPos();

					double eps = 0.05;

					Point3d minP = new Point3d(p.x - eps, p.y - eps, -eps);
					Point3d maxP = new Point3d(p.x + eps, p.y + eps, eps);

					List<Face> faces = model.findFaces(new AABox(minP, maxP));

					if (faces.size() == 0)
					{
						System.err.printf("unable to find face at %s%n", p);
					}
					else
					{
						occAreas.put(a, faces.get(0));
					}
				}
			}

			// One Voronoi polygon is expected per triangulation output point.
			assert triInfo.points.length == vorInfo.polys.length;

			// Triangulation output points that were never passed to add() are appended with zero
			// value and index -1.
			for (Point2d p : triInfo.points)
			{
				d_verts.computeIfAbsent(p, k -> new Vertex(p, 0, -1));
			}

			// Vertices are paired with Voronoi polygons by position in insertion order, so the
			// i-th vertex takes the i-th polygon.
			int i = 0;

			for (Vertex vert : d_verts.values())
			{
				int[] ii = vorInfo.polys[i++];

				vert.area = getCPolyArea(vorInfo.points, ii);
			}

			// Geometry bounds are passed as null, so getGeometryBounds() computes them from the
			// vertices on first call.
			return new VorDensityField(d_verts.values().toArray(new Vertex[d_verts.size()]),
						   triInfo.triangles,
						   triInfo.adjTris,
						   vorInfo.points,
						   vorInfo.polys,
						   null, // geom bounds
						   occAreas);
		}

		private static double getCPolyArea(Point2d[] vorPoints, int[] poly)
		{
			Point2d[] cpoly = new Point2d[poly.length];

			for (int i = 0; i < poly.length; i++)
			{
				cpoly[i] = vorPoints[poly[i]];
			}

			// Absolute value, so the cell's winding order does not change the area.
			return Math.abs(Util2D.simplePolygonArea(cpoly));
		}

		/**
		 * Picks which box sides to clip against: only a side with at least one vertex on or beyond
		 * it. For example, c1=2, c2=0 gives {v1}.
		 */
		private static double[] getTestValues(int c1, int c2, double v1, double v2)
		{
			if (c1 > 0)
			{
				if (c2 > 0)
				{
					return new double[] { v1, v2 };
				}
				else
				{
					return new double[] { v1 };
				}
			}
			else if (c2 > 0)
			{
				return new double[] { v2 };
			}
			else
			{
				return new double[] {};
			}
		}

		/**
		 * Clips a polygon to the box one side at a time, keeping vertices strictly inside and
		 * adding edge crossings. Returns the input array unchanged if no vertex lies on or beyond
		 * any side. Returns an empty array if a step leaves nothing.
		 */
		private static Point2d[] clipPoly(Point2d[] cpoly, AABox bounds)
		{
			/*
			 * clip against each bounding line in turn
			 */

			final double minX = bounds.getMinX();
			final double minY = bounds.getMinY();

			final double maxX = bounds.getMaxX();
			final double maxY = bounds.getMaxY();

			int ltMinX = 0;
			int ltMinY = 0;

			int gtMaxX = 0;
			int gtMaxY = 0;

			for (int i = 0; i < cpoly.length; i++)
			{
				Point2d cp = cpoly[i];

				// Uses <= and >=, so a vertex exactly on a side still triggers clipping against
				// that side.
				if (cp.x <= minX)
				{
					ltMinX++;
				}
				else if (cp.x >= maxX)
				{
					gtMaxX++;
				}

				if (cp.y <= minY)
				{
					ltMinY++;
				}
				else if (cp.y >= maxY)
				{
					gtMaxY++;
				}
			}

			if (ltMinX + ltMinY + gtMaxX + gtMaxY == 0)
			{
				return cpoly;
			}

			double[] xClipPoints = getTestValues(ltMinX, gtMaxX, minX, maxX);

			double[] yClipPoints = getTestValues(ltMinY, gtMaxY, minY, maxY);

			List<Point2d> clippedPoly = new ArrayList<>(cpoly.length);

			for (double clipX : xClipPoints)
			{
				clippedPoly.clear();

				// Marks the inside sign of clipX - x: -1 for minX (x greater than minX) and +1 for
				// maxX (x less than maxX).
				double xSide = (clipX == minX) ? -1 : +1;

				for (int i = 0; i < cpoly.length; i++)
				{
					Point2d ip = cpoly[i];
					Point2d ij = cpoly[(i + 1) % cpoly.length];

					double is = Math.signum(clipX - ip.x);
					double ij_is = Math.signum(clipX - ij.x);

					if (is == xSide)
					{
						clippedPoly.add(ip);
					}

					// Edge from (-1,0) to (1,0) against minX=0: the signs are +1 and -1, t=0.5, so
					// (0,0) is added.
					if (is != ij_is)
					{
						double isect = isectx(ip, ij, clipX);

						// A t of 0 would repeat ip itself, so only t in (0,1] adds a crossing
						// point.
						if (!Double.isNaN(isect) && isect > 0 && isect <= 1)
						{
							clippedPoly.add(Util2D.linePoint(ip, ij, isect));
						}
					}
				}

				if (clippedPoly.isEmpty())
				{
					return new Point2d[0];
				}

				cpoly = clippedPoly.toArray(new Point2d[clippedPoly.size()]);
			}

			for (double clipY : yClipPoints)
			{
				clippedPoly.clear();

				for (int i = 0; i < cpoly.length; i++)
				{
					Point2d ip = cpoly[i];
					Point2d ij = cpoly[(i + 1) % cpoly.length];

					double is = Math.signum(clipY - ip.y);
					double ij_is = Math.signum(clipY - ij.y);

					// As with x, a vertex is kept only when strictly inside: above minY or below
					// maxY.
					if ((clipY == minY && is < 0) || (clipY == maxY && is > 0))
					{
						clippedPoly.add(ip);
					}

					if (is != ij_is)
					{
						double isect = isecty(ip, ij, clipY);

						if (!Double.isNaN(isect) && isect > 0 && isect <= 1)
						{
							clippedPoly.add(Util2D.linePoint(ip, ij, isect));
						}
					}
				}

				if (clippedPoly.isEmpty())
				{
					return new Point2d[0];
				}

				cpoly = clippedPoly.toArray(new Point2d[clippedPoly.size()]);
			}

			return cpoly;
		}

		/**
		 * Computes the crossing two ways and, with assertions on, checks they agree within 1e-09;
		 * the direct formula's result is returned.
		 */
		private static double isectx(Point2d ip, Point2d ij, double clipX)
		{
			double isect1 = isectx1(ip, ij, clipX);
			double isect2 = isectx2(ip, ij, clipX);

			assert ((Double.isNaN(isect1) && Double.isNaN(isect2)) || theUtil.eq(isect1, isect2, 1e-09)) : String.format("%s -> %s: %g ; %g %g%n", ip, ij, clipX, isect1, isect2);

			return isect2;
		}

		private static double isectx1(Point2d ip, Point2d ij, double clipX)
		{
			// Intersects the edge line with the vertical line x = clipX; a null result becomes
			// NaN.
			double[] isect = Inter2D.isectLineLine(ip, Util2D.vector(ip, ij), new Point2d(clipX, 0), new Vector2d(0, 1), 1e-09);

			return (isect == null) ? Double.NaN : isect[0];
		}

		private static double isectx2(Point2d ip, Point2d ij, double clipX)
		{
			// Parameter t along ip to ij where x reaches clipX. For example, ip.x=1, ij.x=3,
			// clipX=2 gives 0.5. A vertical edge gives NaN.
			double den = ij.x - ip.x;

			if (den == 0)
			{
				return Double.NaN;
			}

			return (clipX - ip.x) / den;
		}

		private static double isecty(Point2d ip, Point2d ij, double clipY)
		{
			double isect1 = isecty1(ip, ij, clipY);
			double isect2 = isecty2(ip, ij, clipY);

			assert ((Double.isNaN(isect1) && Double.isNaN(isect2)) || theUtil.eq(isect1, isect2, 1e-09)) : String.format("%s -> %s: %g ; %g %g%n", ip, ij, clipY, isect1, isect2);

			return isect2;
		}

		private static double isecty1(Point2d ip, Point2d ij, double clipY)
		{
			// Intersects the edge line with the horizontal line y = clipY; a null result becomes
			// NaN.
			final double[] isect = Inter2D.isectLineLine(ip, Util2D.vector(ip, ij), new Point2d(0, clipY), new Vector2d(1, 0), 1e-09);

			return (isect == null) ? Double.NaN : isect[0];
		}

		private static double isecty2(Point2d ip, Point2d ij, double clipY)
		{
			// Same as isectx2 but in y; a horizontal edge gives NaN.
			double den = ij.y - ip.y;

			if (den == 0)
			{
				return Double.NaN;
			}

			return (clipY - ip.y) / den;
		}

	}

	/**
	 * A sample point: val is the accumulated value, and area is its Voronoi cell area, which stays
	 * NaN until build() sets it.
	 */
	public static class Vertex implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final Point2d p;
		public double val;
		public double area;

		public int index; // only for Builder

		public Vertex(Point2d pos, double val, int index)
		{
			this.p = pos;
			this.val = val;
			this.area = Double.NaN;

			this.index = index;
		}

		@Override
		public String toString()
		{
			return String.format("Vertex: (%g, %g): %g, %g", p.x, p.y, val, area);
		}

		public double getDensity()
		{
			// Zero area gives density 0 rather than a division by zero; a NaN area gives NaN.
			return (area == 0) ? 0 : (val / area);
		}

	}

	/**
	 * Read-only list view of vertex positions over the shared array, handed to the triangle
	 * search.
	 */
	static class VertPointList extends AbstractList<Point2d>
	{
		private final Vertex[] d_verts;

		public VertPointList(Vertex[] verts)
		{
			d_verts = verts;
		}

		@Override
		public Point2d get(int index)
		{
			return d_verts[index].p;
		}

		@Override
		public int size()
		{
			return d_verts.length;
		}
	}

	static final long serialVersionUID = 1L;

	/**
	 * When true, neighbour searches use only the three corners of the containing triangle instead
	 * of a radius query.
	 */
	public static final boolean DEF_FAST_SEARCHES = true;

	public static enum Interpolation
	{
		HARDEMAN_IDW,
		LINEAR,
		SHEPARD_IDW,
		SHEPARD_MODIFIED_IDW,
		SWENSON_AVERAGE,
	}

	public static final Interpolation DEF_INTERP = Interpolation.SWENSON_AVERAGE;

	/*
	 * P=2
	 */

	private static final double HIDW_P = 2;
	/*
	 * distances in meters
	 */
	private static final double HIDW_FALLOFF_BEGIN = Util.feetToMeters(2);
	/**
	 * Beyond this distance, vertices get no weight in the Hardeman mode.
	 */
	private static final double HIDW_FALLOFF_END = Util.feetToMeters(4);

	private static final double SIDW_MAX_RADIUS = Util.feetToMeters(4);

	private static final double SIDW_P = 2;

	private static final double SMIDW_MAX_RADIUS = Util.feetToMeters(4);
	private static final double SA_MAX_RADIUS = Util.feetToMeters(4);

	/**
	 * d_tris holds index triples into d_verts; d_adj is the adjacency passed to the triangle
	 * search.
	 */
	private final Vertex[] d_verts;
	private final int[] d_tris, d_adj;

	private final Point2d[] d_vorVerts;
	/**
	 * Each inner array lists indices into d_vorVerts.
	 */
	private final int[][] d_vorPolys;

	private final Map<OccAgent, Face> d_occAreas;

	private Interpolation d_interpolation;
	private boolean d_fastSearches;

	/**
	 * Transient caches are rebuilt lazily after deserialization.
	 */
	private transient AABox d_geomBounds;
	private transient RTree<Vertex> d_vertSearch;
	private transient int d_lastSearchTri; // not thread-safe, of course

	public VorDensityField(Vertex[] verts, int[] tris, int[] adj, Point2d[] vorVerts, int[][] vorPolys,
			AABox geomBounds, Map<OccAgent, Face> occAreas)
	{
		d_verts = verts;
		d_tris = tris;
		d_adj = adj;

		d_vorVerts = vorVerts;
		d_vorPolys = vorPolys;

		d_geomBounds = geomBounds;

		d_occAreas = occAreas;

		d_fastSearches = DEF_FAST_SEARCHES;

		d_interpolation = DEF_INTERP;

		d_lastSearchTri = -1;
	}

	public Map<OccAgent, Face> getOccAreas()
	{
		return d_occAreas;
	}

	/**
	 * The transient hint would otherwise read back as 0; -1 means there is no starting triangle.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		d_lastSearchTri = -1;
	}

	public boolean getFastSearchesEnabled()
	{
		return d_fastSearches;
	}

	/**
	 * Enabling drops the R-tree; disabling leaves it to be built on the next radius query.
	 */
	public void setFastSearchesEnabled(boolean fastSearches)
	{
		d_fastSearches = fastSearches;

		if (d_fastSearches)
		{
			d_vertSearch = null;
		}
	}

	public Interpolation getInterpolation()
	{
		return d_interpolation;
	}

	public void setInterpolation(Interpolation interp)
	{
		d_interpolation = interp;
	}

	/**
	 * Builds the R-tree on first use, inserting each vertex as a zero-size box.
	 */
	protected RTree<Vertex> getVertSearch()
	{
		if (d_vertSearch == null)
		{
			d_vertSearch = new RTree<>();

			for (Vertex vertex : d_verts)
			{
				Point3d p = new Point3d(vertex.p.x, vertex.p.y, 0);

				AABox pBounds = new AABox(p, p);

				d_vertSearch.insert(pBounds, vertex);
			}
		}

		return d_vertSearch;
	}

	public Vertex[] getVerts()
	{
		return d_verts;
	}

	public int[] getTris()
	{
		return d_tris;
	}

	/**
	 * The returned wrapper shares the stored arrays, so changes made through it affect this field.
	 */
	public VoronoiInfo getVoronoiInfo()
	{
		VoronoiInfo vorInfo = new VoronoiInfo();

		vorInfo.points = d_vorVerts;
		vorInfo.polys = d_vorPolys;

		return vorInfo;
	}

	/**
	 * NaN densities fail both comparisons and are skipped. With no vertices the result is
	 * {MAX_VALUE, -MAX_VALUE}.
	 */
	public double[] getDensityBounds()
	{
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		for (Vertex vertex : d_verts)
		{
			double d = vertex.getDensity();

			if (d < min)
			{
				min = d;
			}

			if (d > max)
			{
				max = d;
			}
		}

		return new double[] { min, max };
	}

	public AABox getGeometryBounds()
	{
		if (d_geomBounds == null)
		{
			d_geomBounds = new AABox();

			for (Vertex vertex : d_verts)
			{
				d_geomBounds.add(new Point3d(vertex.p.x, vertex.p.y, 0));
			}
		}

		return d_geomBounds;
	}

	/**
	 * Dispatches on the current mode; a null mode makes the switch throw NullPointerException.
	 */
	@Override
	public double getDensity(Point2d pos)
	{
		switch (d_interpolation)
		{
		case HARDEMAN_IDW:
			return getDensityHardemanIDW(pos);

		case LINEAR:
			return getDensityLinear(pos);

		case SHEPARD_IDW:
			return getDensityShepardIDW(pos);

		case SHEPARD_MODIFIED_IDW:
			return getDensityShepardModifiedIDW(pos);

		case SWENSON_AVERAGE:
			return getDensitySwensonAverage(pos);

		default:
			return Double.NaN;
		}
	}

	/**
	 * Interpolates the three corner densities of the containing triangle. Outside the
	 * triangulation it returns 0, and the assert fires if assertions are enabled.
	 */
	private double getDensityLinear(Point2d pos)
	{
		int tri = findTri(pos);

		if (tri < 0)
		{
			assert false;

			return 0;
		}
		else
		{
			int ti = tri * 3;

			Vertex v0 = d_verts[d_tris[ti + 0]];
			Vertex v1 = d_verts[d_tris[ti + 1]];
			Vertex v2 = d_verts[d_tris[ti + 2]];

			return Util2D.interpolate(v0.getDensity(), v1.getDensity(), v2.getDensity(),
					Util2D.getInterpolateParams(v0.p, v1.p, v2.p, pos));
		}
	}

	/**
	 * Plain mean of the densities of vertices within SA_MAX_RADIUS. For example, densities 2 and 4
	 * give 3. Returns 0 when no vertex qualifies or the sum is zero.
	 */
	private double getDensitySwensonAverage(Point2d pos)
	{
		double sum = 0, w = 0;

		Collection<Vertex> nearVerts = getNearVerts(pos, SA_MAX_RADIUS);

		double lengthSq = SA_MAX_RADIUS * SA_MAX_RADIUS;

		for (Vertex nearVert : nearVerts)
		{
			double pd = pos.distanceSquared(nearVert.p);

			if (pd > lengthSq)
			{
				continue;
			}

			sum += nearVert.getDensity();
			w += 1;
		}

		if (w == 0 || sum == 0)
		{
			return 0;
		}
		else
		{
			return sum / w;
		}
	}

	/**
	 * Modified Shepard weight ((R - d) / (R d))^2, which falls to zero at R. With R = 1.2192 m and
	 * d = 0.6096 m, r is about 0.820 and the weight about 0.673.
	 */
	private double getDensityShepardModifiedIDW(Point2d pos)
	{
		double dSum = 0, w = 0;

		Collection<Vertex> nearVerts = getNearVerts(pos, SMIDW_MAX_RADIUS);

		double lengthSq = SMIDW_MAX_RADIUS * SMIDW_MAX_RADIUS;

		for (Vertex nearVert : nearVerts)
		{
			double pd2 = pos.distanceSquared(nearVert.p);

			if (pd2 > lengthSq)
			{
				continue;
			}

			double d = nearVert.getDensity();
			double pd = Math.sqrt(pd2);

			double r = (SMIDW_MAX_RADIUS - pd) / (SMIDW_MAX_RADIUS * pd);
			double wi = r * r;

			w += wi;
			dSum += wi * d;
		}

		if (w == 0)
		{
			return 0;
		}
		else
		{
			return dSum / w;
		}
	}

	/**
	 * Inverse-square weights: a vertex 0.5 m away weighs 4.
	 */
	private double getDensityShepardIDW(Point2d pos)
	{
		double dSum = 0, w = 0;

		Collection<Vertex> nearVerts = getNearVerts(pos, SIDW_MAX_RADIUS);

		double lengthSq = SIDW_MAX_RADIUS * SIDW_MAX_RADIUS;

		for (Vertex nearVert : nearVerts)
		{
			double pd2 = pos.distanceSquared(nearVert.p);

			if (pd2 > lengthSq)
			{
				continue;
			}

			double d = nearVert.getDensity();
			double pd = Math.sqrt(pd2);

			double wi = 1 / Math.pow(pd, SIDW_P);

			w += wi;
			dSum += wi * d;
		}

		if (w == 0)
		{
			return 0;
		}
		else
		{
			return dSum / w;
		}
	}

	/**
	 * Inverse-square weights, with the falloff applied only in the numerator. Vertices in the
	 * falloff band therefore pull the result toward zero rather than dropping out.
	 */
	private double getDensityHardemanIDW(Point2d pos)
	{
		double dSum = 0, w = 0;

		Collection<Vertex> nearVerts = getNearVerts(pos, HIDW_FALLOFF_END);

		double lengthSq = HIDW_FALLOFF_END * HIDW_FALLOFF_END;

		for (Vertex nearVert : nearVerts)
		{
			double pd2 = pos.distanceSquared(nearVert.p);

			if (pd2 > lengthSq)
			{
				continue;
			}

			double d = nearVert.getDensity();
			double pd = Math.sqrt(pd2);

			double wi = 1 / Math.pow(pd, HIDW_P);

			double fo = falloff(pd);

			w += wi;
			dSum += fo * wi * d;
		}

		if (w == 0)
		{
			return 0;
		}
		else
		{
			return dSum / w;
		}
	}

	/*
	 * 1 up to HIDW_FALLOFF_BEGIN, then falls linearly to 0 at HIDW_FALLOFF_END
	 */

	private static double falloff(double dist)
	{
		if (dist < HIDW_FALLOFF_BEGIN)
		{
			return 1;
		}
		else
		{
			// For example, dist = 3 ft (0.9144 m) gives (1.2192 - 0.9144) / 0.6096 = 0.5.
			return Math.max(0, (HIDW_FALLOFF_END - dist) / (HIDW_FALLOFF_END - HIDW_FALLOFF_BEGIN));
		}
	}

	/**
	 * In fast mode the radius is ignored and the triangle's three corners are returned, or an
	 * empty list outside the mesh. Callers still filter by distance.
	 */
	private Collection<Vertex> getNearVerts(Point2d pos, double radius)
	{
		if (d_fastSearches)
		{
			int tri = findTri(pos);

			if (tri < 0)
			{
				assert false;

				return Collections.emptyList();
			}

			int ti = tri * 3;

			return Arrays.asList(d_verts[d_tris[ti + 0]], d_verts[d_tris[ti + 1]], d_verts[d_tris[ti + 2]]);
		}
		else
		{
			return findNearVerts(pos, radius);
		}
	}

	/**
	 * Searches from the last triangle found and updates that hint on success. Returns -1 when no
	 * triangle contains pos.
	 */
	private int findTri(Point2d pos)
	{
		final VertPointList verts = new VertPointList(d_verts);

		DnyUtil.FindResult res = DnyUtil.findTriangle(verts, d_tris, d_adj, pos, d_lastSearchTri);

		if (res != null)
		{
			d_lastSearchTri = res.tri;
		}

		return (res == null) ? -1 : res.tri;
	}

	/**
	 * Queries a square of side 2 * radius, so corner hits beyond the radius are possible; callers
	 * filter them by squared distance.
	 */
	private Collection<Vertex> findNearVerts(Point2d pos, double radius)
	{
		AABox pBounds = new AABox(new Point3d(pos.x - radius, pos.y - radius, 0), new Point3d(pos.x + radius, pos.y
				+ radius, 0));

		List<Vertex> nearPoints = new ArrayList<>();

		getVertSearch().find((ITest) pBounds, new CollResult(nearPoints));

		return nearPoints;
	}
}
