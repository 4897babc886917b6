// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.locationtech.jts.algorithm.locate.IndexedPointInAreaLocator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.noding.NodedSegmentString;
import org.locationtech.jts.noding.SegmentString;
import org.locationtech.jts.noding.snapround.SnapRoundingNoder;
import org.locationtech.jts.operation.polygonize.Polygonizer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;

/**
 * Makes a Model consistent after faces and edges were added: in each plane, overlapping faces, the
 * edges lying in the plane and the lines where faces of other planes pass through it are cut into
 * the pieces of their arrangement (each piece in the groups of every face covering it, each edge
 * in the groups of the edges and passing faces it lies on), and edges are split where a vertex of
 * another plane lies on them. Computed with JTS noding (snap rounded to a micrometre) and
 * polygonizing in the coordinates of each plane.
 */
final class Imprinter
{
	/** Grid (model units) to which the arrangement snaps points. */
	static final double GRID = 1e-6;

	private Imprinter()
	{
	}

	/** A plane of faces: key by normal and offset rounded to the grid. */
	private static String planeKey(Plane3d p)
	{
		Plane3d n = p.normalize();
		return Math.round(n.x * 1e6) + ":" + Math.round(n.y * 1e6) + ":" + Math.round(n.z * 1e6) + ":" + Math.round(n.w / GRID);
	}

	static void imprint(Model m)
	{
		Map<String, List<Face>> byPlane = new LinkedHashMap<>();
		for (Face f : new ArrayList<>(m.rawFaces()))
			byPlane.computeIfAbsent(planeKey(f.plane), k -> new ArrayList<>()).add(f);
		// plane keys and bounds of the faces, the pieces included as they come
		Map<Face, String> keys = new IdentityHashMap<>();
		Map<Face, AABox> bounds = new IdentityHashMap<>();
		for (Map.Entry<String, List<Face>> plane : byPlane.entrySet())
		{
			List<Face> faces = plane.getValue();
			AABox box = new AABox();
			for (Face f : faces)
				box.add(bounds.computeIfAbsent(f, Face::getBounds));
			// faces of other planes near these, which may pass through the plane
			List<Face> others = new ArrayList<>();
			for (Face f : m.rawFaces())
				if (bounds.computeIfAbsent(f, Face::getBounds).intersects(box, GRID) && !keys.computeIfAbsent(f, x -> planeKey(x.plane)).equals(plane.getKey()))
					others.add(f);
			try
			{
				imprintPlane(m, faces, others);
			}
			catch (RuntimeException e)
			{
				// the arrangement could not be computed (degenerate input): the faces stay as given
			}
		}
		splitTJunctions(m);
	}

	private static boolean inPlane(Plane3d pl, Point3d p)
	{
		return Math.abs(pl.dot(p)) <= GRID;
	}

	private static void imprintPlane(Model m, List<Face> faces, List<Face> others)
	{
		Plane3d pl = faces.get(0).plane.normalize();
		// lone edges lying in the plane take part too
		List<Edge> lone = new ArrayList<>();
		for (Edge e : new ArrayList<>(m.rawEdges()))
			if (e.faces.isEmpty() && e.curve.isLinear() && inPlane(pl, e.v1.loc) && inPlane(pl, e.v2.loc))
				lone.add(e);
		// and the lines where faces of other planes pass through the plane
		AABox box = new AABox();
		for (Face f : faces)
			box.add(f.getBounds());
		List<Point3d[]> cuts = new ArrayList<>();
		List<int[]> cutGroups = new ArrayList<>();
		for (Face f : others)
			crossings(pl, f, cuts, cutGroups);
		if (faces.size() == 1 && lone.isEmpty() && cuts.isEmpty() && !selfTouching(faces.get(0)))
			return;
		Matrix4d toLocal = Util.getWorldToLocalXform(pl);
		Matrix4d toWorld = Util.getLocalToWorldXform(pl);
		GeometryFactory gf = new GeometryFactory();

		// points given by the caller, by grid cell in plane coordinates: pieces reuse them exactly
		Map<Long, Point3d> originals = new java.util.HashMap<>();
		// original faces in plane coordinates, with their groups
		List<IndexedPointInAreaLocator> locs = new ArrayList<>();
		org.locationtech.jts.index.strtree.STRtree faceIndex = new org.locationtech.jts.index.strtree.STRtree();
		List<SegmentString> segs = new ArrayList<>();
		List<Point3d[]> oldSegs = new ArrayList<>();
		List<int[]> oldSegGroups = new ArrayList<>();
		for (Face f : faces)
		{
			List<LinearRing> rings = new ArrayList<>();
			for (FaceLoop l : f.edgeLoops)
			{
				Point3d[] pts = l.getPoints();
				if (pts.length < 3)
					continue;
				Coordinate[] cs = new Coordinate[pts.length + 1];
				for (int i = 0; i < pts.length; i++)
				{
					cs[i] = local(toLocal, pts[i]);
					originals.putIfAbsent(cellKey(cs[i]), pts[i]);
				}
				cs[pts.length] = cs[0];
				rings.add(gf.createLinearRing(cs));
				for (int i = 0; i < pts.length; i++)
					segs.add(new NodedSegmentString(new Coordinate[] { cs[i], cs[i + 1] }, null));
			}
			for (FaceLoop l : f.edgeLoops)
				for (EdgeUse eu : l.edges)
				{
					oldSegs.add(new Point3d[] { eu.edge.v1.loc, eu.edge.v2.loc });
					oldSegGroups.add(eu.edge.groups);
				}
			if (rings.isEmpty())
			{
				locs.add(null);
				continue;
			}
			Polygon poly = gf.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]));
			faceIndex.insert(poly.getEnvelopeInternal(), locs.size());
			locs.add(new IndexedPointInAreaLocator(poly));
		}
		for (Edge e : lone)
		{
			originals.putIfAbsent(cellKey(local(toLocal, e.v1.loc)), e.v1.loc);
			originals.putIfAbsent(cellKey(local(toLocal, e.v2.loc)), e.v2.loc);
			segs.add(new NodedSegmentString(new Coordinate[] { local(toLocal, e.v1.loc), local(toLocal, e.v2.loc) }, null));
			oldSegs.add(new Point3d[] { e.v1.loc, e.v2.loc });
			oldSegGroups.add(e.groups);
		}
		// vertices already in the plane (such as those of passing faces) are reused
		for (Vertex v : m.rawVerts())
			if (inPlane(pl, v.loc) && box.contains(v.loc, GRID))
				originals.putIfAbsent(cellKey(local(toLocal, v.loc)), v.loc);
		for (int i = 0; i < cuts.size(); i++)
		{
			Point3d[] c = cuts.get(i);
			segs.add(new NodedSegmentString(new Coordinate[] { local(toLocal, c[0]), local(toLocal, c[1]) }, Boolean.TRUE));
			oldSegs.add(c);
			oldSegGroups.add(cutGroups.get(i));
		}

		// node all linework
		SnapRoundingNoder noder = new SnapRoundingNoder(new PrecisionModel(1 / GRID));
		noder.computeNodes(segs);
		Collection<? extends SegmentString> noded = noder.getNodedSubstrings();
		Map<String, LineString> lines = new LinkedHashMap<>();
		// lines only of passing faces: they cut faces, but stay no lone edges
		java.util.Set<String> cutOnly = new java.util.HashSet<>();
		for (SegmentString s : noded)
		{
			Coordinate[] cs = s.getCoordinates();
			for (int i = 0; i + 1 < cs.length; i++)
			{
				if (cs[i].equals2D(cs[i + 1]))
					continue;
				Coordinate a = cs[i], b = cs[i + 1];
				String k = a.x < b.x || (a.x == b.x && a.y < b.y) ? a + "|" + b : b + "|" + a;
				if (lines.putIfAbsent(k, gf.createLineString(new Coordinate[] { a, b })) == null && s.getData() != null)
					cutOnly.add(k);
				else if (s.getData() == null)
					cutOnly.remove(k);
			}
		}
		Polygonizer pz = new Polygonizer();
		pz.add(new ArrayList<Geometry>(lines.values()));
		@SuppressWarnings("unchecked")
		Collection<Polygon> pieces = pz.getPolygons();

		// remove the old faces and lone edges, then add the pieces
		for (Face f : faces)
			m.deleteFace(f, true, true);
		for (Edge e : lone)
			if (m.rawEdges().contains(e))
				m.deleteEdge(e, true);

		// edges left (shared with faces of other planes) keep their groups
		java.util.Set<Edge> kept = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
		kept.addAll(m.rawEdges());
		List<Edge> newEdges = new ArrayList<>();
		for (Polygon piece : pieces)
		{
			Coordinate ip = piece.getInteriorPoint().getCoordinate();
			List<Integer> groups = new ArrayList<>();
			for (Object o : faceIndex.query(new org.locationtech.jts.geom.Envelope(ip)))
			{
				int i = (Integer) o;
				if (locs.get(i) != null && locs.get(i).locate(ip) == Location.INTERIOR)
					for (int g : faces.get(i).groups)
						if (!groups.contains(g))
							groups.add(g);
			}
			if (groups.isEmpty())
				continue;
			Point3d[][] loops = new Point3d[1 + piece.getNumInteriorRing()][];
			loops[0] = world(toWorld, pl, piece.getExteriorRing().getCoordinates(), originals);
			for (int h = 0; h < piece.getNumInteriorRing(); h++)
				loops[h + 1] = world(toWorld, pl, piece.getInteriorRingN(h).getCoordinates(), originals);
			int[] ga = groups.stream().mapToInt(Integer::intValue).sorted().toArray();
			if (m.addPolygonFace(pl, loops, ga, null, null))
			{
				Face nf = m.lastFace();
				for (Edge e : nf.getEdges())
				{
					if (!kept.contains(e))
						e.groups = AModelObj.NO_GROUP;
					newEdges.add(e);
				}
			}
		}
		// lines that bound no piece stay as lone edges
		for (Map.Entry<String, LineString> line : lines.entrySet())
		{
			if (cutOnly.contains(line.getKey()))
				continue;
			LineString ls = line.getValue();
			Point3d a = worldPt(toWorld, pl, ls.getCoordinateN(0), originals), b = worldPt(toWorld, pl, ls.getCoordinateN(1), originals);
			Edge e = m.addEdge(m.addVertex(a), m.addVertex(b), null);
			if (e.faces.isEmpty())
			{
				e.groups = AModelObj.NO_GROUP;
				newEdges.add(e);
			}
		}
		// each edge in the groups of the old edges it lies on
		RTree<Integer> segIndex = new RTree<>();
		for (int i = 0; i < oldSegs.size(); i++)
			segIndex.insert(new AABox(oldSegs.get(i)[0], oldSegs.get(i)[1]).expand(2 * GRID), i);
		for (Edge e : newEdges)
		{
			Point3d mid = Util3D.getMidPoint(e.v1.loc, e.v2.loc);
			segIndex.find(new AABox(mid), (Integer i, thunderheadeng.geometry.search.Containment c) -> {
				Point3d[] s = oldSegs.get(i);
				if (Inter3D.distSqToNearestPtOnLineSeg(s[0], s[1], mid) <= 4 * GRID * GRID)
					e.addGroups(oldSegGroups.get(i));
			});
			e.v1.addGroups(e.groups);
			e.v2.addGroups(e.groups);
		}
		// lone edges that got no group lay only along face pieces that were dropped
		for (Edge e : newEdges)
			if (e.faces.isEmpty() && e.groups.length == 0 && m.rawEdges().contains(e))
				m.deleteEdge(e, true);
	}

	/**
	 * Adds the segments where face f passes through the plane pl (from one side to the other),
	 * with the groups of f.
	 */
	private static void crossings(Plane3d pl, Face f, List<Point3d[]> cuts, List<int[]> cutGroups)
	{
		javax.vecmath.Vector3d dir = Util3D.cross(pl.getNormal(), f.plane.getNormal());
		if (dir.length() <= 1e-9 * f.plane.getNormal().length())
			return;
		List<Point3d> pts = new ArrayList<>();
		for (FaceLoop l : f.edgeLoops)
		{
			Point3d[] p = l.getPoints();
			for (int i = 0; i < p.length; i++)
			{
				Point3d a = p[i], b = p[(i + 1) % p.length];
				double dp = pl.dot(p[(i + p.length - 1) % p.length]), da = pl.dot(a), db = pl.dot(b);
				if ((da < -GRID && db > GRID) || (da > GRID && db < -GRID))
					pts.add(Util3D.linesegPoint(a, b, da / (da - db)));
				else if (Math.abs(da) <= GRID && ((dp < -GRID && db > GRID) || (dp > GRID && db < -GRID)))
					pts.add(a);
			}
		}
		pts.sort((a, b) -> Double.compare(dir.dot(new javax.vecmath.Vector3d(a)), dir.dot(new javax.vecmath.Vector3d(b))));
		for (int i = 0; i + 1 < pts.size(); i += 2)
		{
			cuts.add(new Point3d[] { pts.get(i), pts.get(i + 1) });
			cutGroups.add(f.groups);
		}
	}

	/** @return true if a face's loops share a vertex or edge with each other (needs cleaning). */
	private static boolean selfTouching(Face f)
	{
		IdentityHashMap<Vertex, Boolean> seen = new IdentityHashMap<>();
		for (FaceLoop l : f.edgeLoops)
			for (EdgeUse eu : l.edges)
				if (seen.put(eu.v1(), Boolean.TRUE) != null)
					return true;
		return false;
	}

	private static Coordinate local(Matrix4d toLocal, Point3d p)
	{
		Point3d q = Util3D.xform(toLocal, p);
		return new Coordinate(q.x, q.y);
	}

	private static long cellKey(Coordinate c)
	{
		return Math.round(c.x / GRID) * 0x1F1F1F1FL ^ Math.round(c.y / GRID);
	}

	/** The caller's point in the grid cell of c, else c taken back into the plane. */
	private static Point3d worldPt(Matrix4d toWorld, Plane3d pl, Coordinate c, Map<Long, Point3d> originals)
	{
		Point3d o = originals.get(cellKey(c));
		if (o != null)
			return o;
		return pl.projectOntoPlane(Util3D.xform(toWorld, new Point3d(c.x, c.y, 0)));
	}

	private static Point3d[] world(Matrix4d toWorld, Plane3d pl, Coordinate[] cs, Map<Long, Point3d> originals)
	{
		int n = cs.length > 1 && cs[0].equals2D(cs[cs.length - 1]) ? cs.length - 1 : cs.length;
		Point3d[] out = new Point3d[n];
		for (int i = 0; i < n; i++)
			out[i] = worldPt(toWorld, pl, cs[i], originals);
		return out;
	}

	/** Splits every straight edge at the vertices lying on it. */
	private static void splitTJunctions(Model m)
	{
		RTree<Vertex> tree = new RTree<>();
		for (Vertex v : m.rawVerts())
			tree.insert(new AABox(v.loc), v);
		for (Edge e : new ArrayList<>(m.rawEdges()))
		{
			if (!e.curve.isLinear())
				continue;
			List<Vertex> on = new ArrayList<>();
			AABox box = e.getBounds().expand(GRID);
			tree.find(box, (Vertex v, thunderheadeng.geometry.search.Containment c) -> {
				if (v == e.v1 || v == e.v2)
					return;
				double t = Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, v.loc);
				if (t <= 0 || t >= 1)
					return;
				if (Util3D.linesegPoint(e.v1.loc, e.v2.loc, t).distance(v.loc) <= GRID)
					on.add(v);
			});
			if (on.isEmpty())
				continue;
			on.sort((a, b) -> Double.compare(Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, a.loc), Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, b.loc)));
			m.splitEdgeAt(e, on);
		}
	}

	static int[] union(int[] a, int[] b)
	{
		int[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return Arrays.stream(r).distinct().sorted().toArray();
	}
}
