// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Ray3d;
import thunderheadeng.geometry.TriSurface;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;

/**
 * Model of vertices, edges and flat faces, each in groups (integer ids). Vertices closer than the
 * model tolerance are shared; an edge between two vertices is shared by the faces that use it.
 */
public class Model implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** Where a point lies relative to a face. */
	public enum FaceClassify
	{
		INSIDE(false, false), ON_EDGE(false, true), ON_VERTEX(false, true), OUTSIDE(true, false);

		public final boolean outside;
		public final boolean on;

		FaceClassify(boolean outside, boolean on)
		{
			this.outside = outside;
			this.on = on;
		}
	}

	/** The faces, edges and vertices of one group. */
	public static class Group implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final int id;
		public final List<Face> faces = new ArrayList<>();
		public final List<Edge> edges = new ArrayList<>();
		public final List<Vertex> verts = new ArrayList<>();

		public Group(int id)
		{
			this.id = id;
		}
	}

	/** Distance within which points are the same vertex. */
	public double tolerance = 1e-9;

	private final Set<Vertex> d_verts = new LinkedHashSet<>();
	private final Set<Edge> d_edges = new LinkedHashSet<>();
	private final Set<Face> d_faces = new LinkedHashSet<>();
	/** The face added last (by addPolygonFace). */
	private transient Face d_lastFace;

	/** Set when faces or edges were added since the model was last made consistent. */
	private transient boolean d_dirty;
	private transient boolean d_imprinting;
	/** Vertices by grid cell of their location, for finding shared vertices. */
	private transient Map<Long, List<Vertex>> d_vertGrid;

	public Model()
	{
	}

	/**
	 * Makes the model consistent (overlapping coplanar faces and the edges in their planes cut
	 * into their arrangement, edges split at vertices on them) if something was added.
	 */
	public void settle()
	{
		if (!d_dirty || d_imprinting)
			return;
		d_imprinting = true;
		try
		{
			Imprinter.imprint(this);
		}
		finally
		{
			d_imprinting = false;
			d_dirty = false;
		}
	}

	Face lastFace()
	{
		return d_lastFace;
	}

	Set<Face> rawFaces()
	{
		return d_faces;
	}

	Set<Edge> rawEdges()
	{
		return d_edges;
	}

	Set<Vertex> rawVerts()
	{
		return d_verts;
	}

	void splitEdgeAt(Edge e, List<Vertex> mids)
	{
		splitEdge(e, mids);
	}

	private static long cellKey(long x, long y, long z)
	{
		return (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
	}

	private static final double CELL = 1e-6;

	private Map<Long, List<Vertex>> grid()
	{
		if (d_vertGrid == null)
		{
			d_vertGrid = new java.util.HashMap<>();
			for (Vertex v : d_verts)
				gridAdd(v);
		}
		return d_vertGrid;
	}

	private void gridAdd(Vertex v)
	{
		long x = (long) Math.floor(v.loc.x / CELL), y = (long) Math.floor(v.loc.y / CELL), z = (long) Math.floor(v.loc.z / CELL);
		d_vertGrid.computeIfAbsent(cellKey(x, y, z), k -> new ArrayList<>()).add(v);
	}

	// ---- access

	public List<Vertex> getVerts()
	{
		settle();
		return new ArrayList<>(d_verts);
	}

	public List<Vertex> getVerts(int group)
	{
		settle();
		List<Vertex> l = new ArrayList<>();
		for (Vertex v : d_verts)
			if (v.partOfGroup(group))
				l.add(v);
		return l;
	}

	public List<Edge> getEdges()
	{
		settle();
		return new ArrayList<>(d_edges);
	}

	public List<Edge> getEdges(int group)
	{
		return getEdges(e -> e.partOfGroup(group));
	}

	public List<Edge> getEdges(Predicate<? super Edge> filter)
	{
		settle();
		List<Edge> l = new ArrayList<>();
		for (Edge e : d_edges)
			if (filter.test(e))
				l.add(e);
		return l;
	}

	public List<Face> getFaces()
	{
		settle();
		return new ArrayList<>(d_faces);
	}

	public List<Face> getFaces(int group)
	{
		return getFaces(f -> f.partOfGroup(group));
	}

	public List<Face> getFaces(Predicate<? super Face> filter)
	{
		settle();
		List<Face> l = new ArrayList<>();
		for (Face f : d_faces)
			if (filter.test(f))
				l.add(f);
		return l;
	}

	public Group getGroup(int id)
	{
		return getGroup(id, true, true, true);
	}

	public Group getGroup(int id, boolean faces, boolean edges, boolean verts)
	{
		settle();
		Group g = new Group(id);
		if (faces)
			g.faces.addAll(getFaces(id));
		if (edges)
			g.edges.addAll(getEdges(id));
		if (verts)
			g.verts.addAll(getVerts(id));
		return g;
	}

	public boolean isEmpty()
	{
		settle();
		return d_verts.isEmpty();
	}

	public AABox getBoundingBox()
	{
		settle();
		AABox b = new AABox();
		for (Vertex v : d_verts)
			b.add(v.loc);
		for (Edge e : d_edges)
			b.add(e.getBounds());
		return b;
	}

	public static final double POINT_TOLERANCE = 1e-9;

	/** @return true if a and b are the same point (within the point tolerance). */
	public static boolean compare(Point3d a, Point3d b)
	{
		return a.distance(b) <= POINT_TOLERANCE;
	}

	// ---- searches

	public List<Vertex> findVerts(AABox box)
	{
		settle();
		List<Vertex> l = new ArrayList<>();
		for (Vertex v : d_verts)
			if (box.contains(v.loc, tolerance))
				l.add(v);
		return l;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Vertex> findVerts(ITest test)
	{
		settle();
		List<Vertex> l = new ArrayList<>();
		for (Vertex v : d_verts)
			if (test.test(new AABox(v.loc)).positive)
				l.add(v);
		return l;
	}

	public List<Edge> findEdges(AABox box)
	{
		settle();
		List<Edge> l = new ArrayList<>();
		for (Edge e : d_edges)
			if (box.intersects(e.getBounds(), tolerance))
				l.add(e);
		return l;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Edge> findEdge(ITest test)
	{
		settle();
		List<Edge> l = new ArrayList<>();
		for (Edge e : d_edges)
			if (test.test(e.getBounds()).positive)
				l.add(e);
		return l;
	}

	public List<Face> findFaces(AABox box)
	{
		settle();
		List<Face> l = new ArrayList<>();
		for (Face f : d_faces)
			if (box.intersects(f.getBounds(), tolerance))
				l.add(f);
		return l;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Face> findFaces(ITest test)
	{
		settle();
		List<Face> l = new ArrayList<>();
		for (Face f : d_faces)
			if (test.test(f.getBounds()).positive)
				l.add(f);
		return l;
	}

	/** Where p (projected along the face normal into its plane) lies relative to the face. */
	public FaceClassify testPointOnFace(Face f, Point3d p)
	{
		Point3d q = f.plane.projectOntoPlane(p);
		double eps = Math.max(tolerance, 1e-9);
		for (FaceLoop l : f.edgeLoops)
			for (EdgeUse eu : l.edges)
				if (eu.v1().loc.distance(q) <= eps)
					return FaceClassify.ON_VERTEX;
		boolean in = false;
		for (int i = 0; i < f.edgeLoops.size(); i++)
		{
			Point3d[] pts = f.edgeLoops.get(i).getPoints();
			if (pts.length < 3)
				continue;
			Inter3D.PointClassify c = Inter3D.classifyPolyPoint(eps, q, pts);
			if (c == Inter3D.PointClassify.ON_BOUNDARY)
				return FaceClassify.ON_EDGE;
			if (c == Inter3D.PointClassify.INSIDE)
				in = !in;
		}
		return in ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
	}

	/** The face with p on it (within the tolerance of its plane), or null. */
	public Face findFace(Point3d p)
	{
		Pair<Face, FaceClassify> r = findFace(p, c -> !c.outside);
		return r == null ? null : r.v1;
	}

	/** The face with p on it whose classification the filter accepts, with that classification. */
	public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> accept)
	{
		settle();
		Pair<Face, FaceClassify> best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (Face f : d_faces)
		{
			Plane3d pl = f.plane.normalize();
			double d = Math.abs(pl.dot(p));
			if (d > Math.max(1e-6, tolerance) || d >= bestDist)
				continue;
			if (!f.getBounds().contains(p, 1e-6))
				continue;
			FaceClassify c = testPointOnFace(f, p);
			if (accept.test(c))
			{
				best = new Pair<>(f, c);
				bestDist = d;
			}
		}
		return best;
	}

	/** @return true if p lies on a face, or inside the volume the faces close off. */
	public boolean contains(Point3d p)
	{
		return findFace(p) != null || inVolume(p);
	}

	/**
	 * Whether p lies inside the faces, when they close off a volume (every edge of a face bounds
	 * another face too): a ray from p crosses them an odd number of times.
	 */
	private boolean inVolume(Point3d p)
	{
		settle();
		if (d_faces.isEmpty())
			return false;
		for (Edge e : d_edges)
			if (e.faces.size() == 1 && !e.faces.get(0).isInternalEdge(e))
				return false;
		AABox b = getBoundingBox();
		double len = p.distance(b.getCenter()) + b.getMin().distance(b.getMax()) + 1;
		Vector3d[] dirs = { new Vector3d(0.5773, 0.5774, 0.5775), new Vector3d(-0.3141, 0.7071, 0.6325), new Vector3d(0.8124, -0.4311, 0.3925) };
		for (Vector3d dir : dirs)
		{
			dir.normalize();
			Ray3d r = new Ray3d(p, dir, len);
			int crossings = 0;
			boolean clear = true;
			for (Face f : d_faces)
			{
				double t = Inter3D.linePlaneIntersectionT(p, dir, f.plane, 1e-12);
				if (Double.isNaN(t) || t <= 0 || t > len)
					continue;
				FaceClassify c = testPointOnFace(f, r.get(t));
				if (c.on)
					clear = false;
				else if (!c.outside)
					crossings++;
			}
			if (clear)
				return crossings % 2 == 1;
		}
		return false;
	}

	/** Crossings of the ray with face f accepted by the filter: (ray parameter, distance). */
	@SuppressWarnings("unchecked")
	public Pair<Double, Double>[] isect(Ray3d r, Face f, Predicate<FaceClassify> accept, double eps)
	{
		double t = Inter3D.linePlaneIntersectionT(r.origin, r.dir, f.plane, 1e-12);
		if (Double.isNaN(t) || t < -eps || t * r.dir.length() > r.length + eps)
			return new Pair[0];
		Point3d x = r.get(t);
		if (!accept.test(testPointOnFace(f, x)))
			return new Pair[0];
		return new Pair[] { new Pair<>(t, x.distance(r.origin)) };
	}

	/** Crossing of the segment with face f accepted by the filter: (segment parameter, point). */
	@SuppressWarnings("unchecked")
	public Pair<Double, Point3d>[] isect(LineSeg3D s, Face f, Predicate<FaceClassify> accept, double eps)
	{
		Point3d x = Inter3D.lineSegPlaneIntersection(s.p1, s.p2, f.plane, eps);
		if (x == null || !accept.test(testPointOnFace(f, x)))
			return new Pair[0];
		return new Pair[] { new Pair<>(Util3D.tOnLineSeg(s.p1, s.p2, x), x) };
	}

	/** A point well inside the face (centre of its largest triangle). */
	public Point3d findPointInFace(Face f)
	{
		Triangulation t = f.triangulate(Face.NO_REFINEMENT);
		Point3d best = null;
		double bestA = -1;
		for (int i = 0; i + 2 < t.tris.length; i += 3)
		{
			Point3d a = t.verts[t.tris[i]], b = t.verts[t.tris[i + 1]], c = t.verts[t.tris[i + 2]];
			double ar = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).length();
			if (ar > bestA)
			{
				bestA = ar;
				best = new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3, (a.z + b.z + c.z) / 3);
			}
		}
		return best;
	}

	/** A point spread uniformly over the face. */
	public Point3d findRandomPointInFace(Face f, Random rand)
	{
		Triangulation t = f.triangulate(Face.NO_REFINEMENT);
		TriSurface s = new TriSurface();
		s.addTris(t.verts, t.tris);
		if (s.isEmpty())
			return findPointInFace(f);
		return s.getPointGenerator(rand).get();
	}

	// ---- building

	/** The vertex at p, made if there is none within the tolerance. */
	public Vertex addVertex(Point3d p)
	{
		Map<Long, List<Vertex>> g = grid();
		long x = (long) Math.floor(p.x / CELL), y = (long) Math.floor(p.y / CELL), z = (long) Math.floor(p.z / CELL);
		for (long i = -1; i <= 1; i++)
			for (long j = -1; j <= 1; j++)
				for (long k = -1; k <= 1; k++)
				{
					List<Vertex> l = g.get(cellKey(x + i, y + j, z + k));
					if (l != null)
						for (Vertex v : l)
							if (v.loc.distance(p) <= tolerance && d_verts.contains(v))
								return v;
				}
		Vertex v = new Vertex(p);
		d_verts.add(v);
		gridAdd(v);
		return v;
	}

	/** The edge between a and b along curve (shared if one with the same ends exists). */
	public Edge addEdge(Vertex a, Vertex b, IParametric3D curve)
	{
		for (Edge e : a.edges)
			if ((e.v1 == a && e.v2 == b) || (e.v1 == b && e.v2 == a))
				if (curve == null || curve.isLinear() == e.curve.isLinear())
					return e;
		Edge e = new Edge(a, b, curve == null ? new LineSeg3D(a.loc, b.loc) : curve);
		d_dirty = true;
		a.edges.add(e);
		if (b != a)
			b.edges.add(e);
		d_edges.add(e);
		return e;
	}

	private EdgeUse use(Vertex a, Vertex b, IParametric3D curve)
	{
		Edge e = addEdge(a, b, curve);
		return new EdgeUse(e, e.v1 == a);
	}

	/** Adds the curve as an edge (not part of a face) in group. */
	public Edge addEdge(int group, IParametric3D c)
	{
		Vertex a = addVertex(c.get(0)), b = addVertex(c.get(1));
		Edge e = addEdge(a, b, c);
		e.addGroup(group);
		a.addGroup(group);
		b.addGroup(group);
		return e;
	}

	/**
	 * Adds a face bounded by the curves in the given groups; edgeGroups, when given, holds the
	 * groups of each curve in order.
	 */
	public boolean addFace(Plane3d plane, java.util.List<? extends IParametric3D> curves, int[] groups, List<int[]> edgeGroups, List<?> extra)
	{
		List<List<Point3d>> loops = joinLoops(curves);
		if (loops.isEmpty())
			return false;
		Point3d[][] pl = new Point3d[loops.size()][];
		for (int i = 0; i < pl.length; i++)
			pl[i] = loops.get(i).toArray(new Point3d[0]);
		if (!addPolygonFace(plane, pl, groups, null, null))
			return false;
		if (edgeGroups != null)
		{
			Face f = d_lastFace;
			int i = 0;
			for (IParametric3D c : curves)
			{
				int[] eg = i < edgeGroups.size() ? edgeGroups.get(i) : null;
				i++;
				if (eg == null)
					continue;
				for (Edge e : f.getEdges())
					if (Inter3D.distSqToNearestPtOnLineSeg(e.v1.loc, e.v2.loc, c.get(0.5)) <= 1e-12
							|| Inter3D.distSqToNearestPtOnLineSeg(c.get(0), c.get(1), Util3D.getMidPoint(e.v1.loc, e.v2.loc)) <= 1e-12)
					{
						e.groups = AModelObj.NO_GROUP;
						e.addGroups(eg);
					}
			}
		}
		return true;
	}

	/** Adds the curves as edges (not part of a face) in group. */
	public void addEdges(int group, Collection<? extends IParametric3D> curves)
	{
		for (IParametric3D c : curves)
		{
			Vertex a = addVertex(c.get(0)), b = addVertex(c.get(1));
			if (a == b)
				continue;
			Edge e = addEdge(a, b, c);
			e.addGroup(group);
			a.addGroup(group);
			b.addGroup(group);
		}
	}

	/**
	 * Adds a face in group bounded by the curves, which must join end to end into closed loops.
	 * The loop of largest area is the outer loop; the others are holes.
	 * @return false if the curves do not form a face.
	 */
	public boolean addFace(int group, Plane3d plane, Collection<? extends IParametric3D> curves)
	{
		List<List<Point3d>> loops = joinLoops(curves);
		if (loops.isEmpty())
			return false;
		Point3d[][] pl = new Point3d[loops.size()][];
		for (int i = 0; i < pl.length; i++)
			pl[i] = loops.get(i).toArray(new Point3d[0]);
		return addPolygonFace(plane, pl, new int[] { group }, null, null);
	}

	/** Joins curves into closed loops of points (each curve's end meets the next one's start). */
	private List<List<Point3d>> joinLoops(Collection<? extends IParametric3D> curves)
	{
		List<Point3d[]> segs = new ArrayList<>();
		for (IParametric3D c : curves)
		{
			int n = c.isLinear() ? 1 : 8;
			for (int i = 0; i < n; i++)
			{
				Point3d a = c.get((double) i / n), b = c.get((double) (i + 1) / n);
				if (a.distance(b) > tolerance)
					segs.add(new Point3d[] { a, b });
			}
		}
		double eps = Math.max(tolerance, 1e-9);
		List<List<Point3d>> loops = new ArrayList<>();
		boolean[] used = new boolean[segs.size()];
		for (int s = 0; s < segs.size(); s++)
		{
			if (used[s])
				continue;
			used[s] = true;
			List<Point3d> loop = new ArrayList<>();
			loop.add(segs.get(s)[0]);
			Point3d end = segs.get(s)[1];
			boolean closed = false;
			while (true)
			{
				if (end.distance(loop.get(0)) <= eps)
				{
					closed = true;
					break;
				}
				int next = -1;
				boolean flip = false;
				for (int k = 0; k < segs.size(); k++)
				{
					if (used[k])
						continue;
					if (segs.get(k)[0].distance(end) <= eps)
					{
						next = k;
						break;
					}
					if (segs.get(k)[1].distance(end) <= eps)
					{
						next = k;
						flip = true;
						break;
					}
				}
				if (next < 0)
					break;
				used[next] = true;
				loop.add(end);
				end = flip ? segs.get(next)[0] : segs.get(next)[1];
			}
			if (closed && loop.size() >= 3)
				loops.add(loop);
		}
		loops.sort((a, b) -> Double.compare(Util3D.simplePolygonArea(b), Util3D.simplePolygonArea(a)));
		return loops;
	}

	/** Adds a face in group with the given corners. */
	public boolean addPolygonFace(int group, Plane3d plane, Point3d... pts)
	{
		return addPolygonFace(plane, new Point3d[][] { pts }, new int[] { group }, null, null);
	}

	/**
	 * Adds a face with loops (loops[0] outer) in the given groups; edgeGroups, when given, holds
	 * the groups of each edge of the loops in order.
	 * @return false if the loops give no face.
	 */
	public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] groups, List<int[]> edgeGroups, List<?> extra)
	{
		if (loops.length == 0 || loops[0].length < 3)
			return false;
		Plane3d pl = (plane != null ? plane : new Plane3d(true, loops[0])).normalize();
		Face f = new Face(pl);
		int ei = 0;
		for (int l = 0; l < loops.length; l++)
		{
			Point3d[] pts = loops[l];
			if (pts.length < 3)
				continue;
			// outer loop counter-clockwise about the normal, holes clockwise
			Vector3d n = Util3D.simplePolygonNormal(pts, false);
			boolean ccw = n.dot(pl.getNormal()) >= 0;
			boolean wantCcw = l == 0;
			FaceLoop fl = new FaceLoop();
			List<Vertex> vs = new ArrayList<>();
			for (Point3d p : pts)
			{
				Vertex v = addVertex(pl.projectOntoPlane(p));
				if (vs.isEmpty() || vs.get(vs.size() - 1) != v)
					vs.add(v);
			}
			if (vs.size() > 1 && vs.get(0) == vs.get(vs.size() - 1))
				vs.remove(vs.size() - 1);
			if (vs.size() < 3)
				continue;
			if (ccw != wantCcw)
				java.util.Collections.reverse(vs);
			for (int i = 0; i < vs.size(); i++)
			{
				EdgeUse eu = use(vs.get(i), vs.get((i + 1) % vs.size()), null);
				int[] eg = edgeGroups != null && ei < edgeGroups.size() ? edgeGroups.get(ei) : groups;
				ei++;
				eu.edge.addGroups(eg);
				if (!eu.edge.faces.contains(f))
					eu.edge.faces.add(f);
				fl.edges.add(eu);
			}
			for (Vertex v : vs)
				v.addGroups(groups);
			f.edgeLoops.add(fl);
		}
		if (f.edgeLoops.isEmpty())
			return false;
		f.addGroups(groups);
		d_faces.add(f);
		d_lastFace = f;
		d_dirty = true;
		return true;
	}

	/** Adds a copy of face f (from any model) with its own groups. */
	public Face addFace(Face f)
	{
		return addFace(f, f.groups);
	}

	/** Adds a copy of face f (from any model) in the given groups. */
	public Face addFace(Face f, int[] groups)
	{
		List<int[]> eg = new ArrayList<>();
		Point3d[][] loops = new Point3d[f.edgeLoops.size()][];
		for (int i = 0; i < loops.length; i++)
		{
			FaceLoop l = f.edgeLoops.get(i);
			loops[i] = new Point3d[l.edges.size()];
			for (int k = 0; k < loops[i].length; k++)
			{
				loops[i][k] = l.edges.get(k).v1().loc;
				eg.add(l.edges.get(k).edge.groups);
			}
		}
		int before = d_faces.size();
		addPolygonFace(f.plane, loops, groups, eg, null);
		return d_faces.size() > before ? d_lastFace : null;
	}

	/** Adds copies of the faces, of the edges and of the vertices (each from any model). */
	public void add(Collection<Face> faces, Collection<Edge> edges, Collection<Vertex> verts)
	{
		for (Face f : faces)
			addFace(f);
		for (Edge e : edges)
		{
			Edge ne = addEdge(addVertex(e.v1.loc), addVertex(e.v2.loc), e.curve);
			ne.addGroups(e.groups);
		}
		for (Vertex v : verts)
			addVertex(v.loc).addGroups(v.groups);
	}

	/** Adds copies of the faces and lone edges of other. */
	public void merge(Model other)
	{
		other.settle();
		List<Edge> lone = new ArrayList<>();
		for (Edge e : other.d_edges)
			if (e.faces.isEmpty())
				lone.add(e);
		add(other.d_faces, lone, new ArrayList<>());
	}

	/** Splits straight edges longer than maxLen into equal pieces no longer than it. */
	public void divideEdges(double maxLen)
	{
		settle();
		if (maxLen <= 0)
			return;
		for (Edge e : new ArrayList<>(d_edges))
		{
			double len = e.curve.length();
			if (!e.curve.isLinear() || len <= maxLen)
				continue;
			int n = (int) Math.ceil(len / maxLen);
			List<Vertex> mids = new ArrayList<>();
			for (int i = 1; i < n; i++)
			{
				Vertex v = new Vertex(e.curve.get((double) i / n));
				v.addGroups(e.groups);
				d_verts.add(v);
				mids.add(v);
			}
			splitEdge(e, mids);
		}
	}

	/**
	 * Replaces e by a chain through mids (in order from e.v1 to e.v2), in every face loop; a piece
	 * between two vertices already joined by a straight edge is that edge.
	 */
	private void splitEdge(Edge e, List<Vertex> mids)
	{
		List<Vertex> chain = new ArrayList<>();
		chain.add(e.v1);
		chain.addAll(mids);
		chain.add(e.v2);
		List<Edge> parts = new ArrayList<>();
		d_edges.remove(e);
		e.v1.edges.remove(e);
		e.v2.edges.remove(e);
		for (int i = 0; i + 1 < chain.size(); i++)
		{
			Edge ne = null;
			for (Edge o : chain.get(i).edges)
				if (o.other(chain.get(i)) == chain.get(i + 1) && o.curve.isLinear())
					ne = o;
			if (ne == null)
			{
				ne = new Edge(chain.get(i), chain.get(i + 1));
				chain.get(i).edges.add(ne);
				chain.get(i + 1).edges.add(ne);
				d_edges.add(ne);
			}
			ne.addGroups(e.groups);
			for (Face f : e.faces)
				if (!ne.faces.contains(f))
					ne.faces.add(f);
			parts.add(ne);
		}
		for (Face f : e.faces)
			for (FaceLoop l : f.edgeLoops)
				for (int k = 0; k < l.edges.size(); k++)
				{
					EdgeUse eu = l.edges.get(k);
					if (eu.edge != e)
						continue;
					List<EdgeUse> rep = new ArrayList<>();
					for (int i = 0; i < parts.size(); i++)
						rep.add(new EdgeUse(parts.get(i), (parts.get(i).v1 == chain.get(i)) == eu.orient));
					if (!eu.orient)
						java.util.Collections.reverse(rep);
					l.edges.remove(k);
					l.edges.addAll(k, rep);
					k += rep.size() - 1;
				}
	}

	// ---- removing

	public void deleteFace(Face f, boolean deleteEdges, boolean deleteVerts)
	{
		d_faces.remove(f);
		for (FaceLoop l : f.edgeLoops)
			for (EdgeUse eu : l.edges)
			{
				eu.edge.faces.remove(f);
				if (deleteEdges && eu.edge.faces.isEmpty() && d_edges.contains(eu.edge))
					deleteEdge(eu.edge, deleteVerts);
			}
	}

	/** Removes e (and the faces using it); deleteVerts also removes vertices left without edges. */
	public void deleteEdge(Edge e, boolean deleteVerts)
	{
		for (Face f : new ArrayList<>(e.faces))
			deleteFace(f, false, false);
		d_edges.remove(e);
		e.v1.edges.remove(e);
		e.v2.edges.remove(e);
		if (deleteVerts)
		{
			if (e.v1.edges.isEmpty() && e.v1.face == null)
				d_verts.remove(e.v1);
			if (e.v2.edges.isEmpty() && e.v2.face == null)
				d_verts.remove(e.v2);
		}
	}

	public void deleteVertex(Vertex v)
	{
		for (Edge e : new ArrayList<>(v.edges))
			deleteEdge(e, false);
		d_verts.remove(v);
	}

	/**
	 * Takes e out of the loops of its faces (leaving it as a lone edge): two faces on either side
	 * of e become one face (the first), and a loop using e twice falls apart into its closed parts.
	 */
	public void removeEdgeFromFaces(Edge e)
	{
		if (e.faces.isEmpty())
			return;
		Face f = e.faces.get(0);
		List<EdgeUse> uses = new ArrayList<>();
		for (Face o : new ArrayList<>(e.faces))
		{
			if (o != f)
			{
				// the other face turned to run e the other way round, as f's loop does
				if (o.getUses(e).get(0).orient == f.getUses(e).get(0).orient)
					o.flipOrient();
				d_faces.remove(o);
				for (Edge oe : o.getEdges())
				{
					oe.faces.remove(o);
					if (!oe.faces.contains(f))
						oe.faces.add(f);
				}
			}
			for (FaceLoop l : o.edgeLoops)
				for (EdgeUse eu : l.edges)
					if (eu.edge != e)
						uses.add(eu);
		}
		e.faces.clear();
		// chain the uses left into loops: each use goes on with a use starting where it ends
		List<FaceLoop> loops = new ArrayList<>();
		while (!uses.isEmpty())
		{
			FaceLoop l = new FaceLoop();
			l.edges.add(uses.remove(0));
			boolean more = true;
			while (more && l.edges.get(l.edges.size() - 1).v2() != l.edges.get(0).v1())
			{
				more = false;
				for (int i = 0; i < uses.size(); i++)
					if (uses.get(i).v1() == l.edges.get(l.edges.size() - 1).v2())
					{
						l.edges.add(uses.remove(i));
						more = true;
						break;
					}
			}
			loops.add(l);
		}
		// the loop of largest area running with the plane is the outer loop, the others holes
		Vector3d n = f.plane.getNormal();
		loops.sort((a, b) -> Double.compare(signedArea(b, n), signedArea(a, n)));
		f.edgeLoops.clear();
		f.edgeLoops.addAll(loops);
	}

	/** Twice the area of the loop, negative when it runs against n. */
	private static double signedArea(FaceLoop l, Vector3d n)
	{
		return Util3D.simplePolygonNormal(l.getPoints(), false).dot(n);
	}

	public void removeEdgeFromFace(Edge e)
	{
		removeEdgeFromFaces(e);
	}

	public void removeVertexFromFace(Vertex v)
	{
		if (v.face != null)
		{
			for (FaceLoop l : v.face.edgeLoops)
				if (l.vert == v)
					l.vert = null;
			v.face.edgeLoops.removeIf(l -> l.edges.isEmpty() && l.vert == null);
			v.face = null;
		}
	}

	/** Removes the vertices, each joining exactly two straight edges, joining their edges into one. */
	public void removeVerticesFromEdges(List<Vertex> remove)
	{
		settle();
		for (Vertex v : remove)
		{
			if (v.edges.size() != 2)
				continue;
			Edge a = v.edges.get(0), b = v.edges.get(1);
			Vertex pa = a.other(v), pb = b.other(v);
			if (pa == pb || !a.curve.isLinear() || !b.curve.isLinear())
				continue;
			Edge ne = new Edge(pa, pb);
			ne.groups = Imprinter.union(a.groups, b.groups);
			ne.faces.addAll(a.faces);
			for (Face f : a.faces)
				for (FaceLoop l : f.edgeLoops)
					for (int k = 0; k < l.edges.size(); k++)
					{
						EdgeUse eu = l.edges.get(k);
						if (eu.edge != a && eu.edge != b)
							continue;
						int j = (k + 1) % l.edges.size();
						EdgeUse nx = l.edges.get(j);
						if (nx.edge != a && nx.edge != b)
							continue;
						Vertex start = eu.v1();
						l.edges.set(k, new EdgeUse(ne, start == pa));
						l.edges.remove(j);
						break;
					}
			pa.edges.remove(a);
			pb.edges.remove(b);
			pa.edges.add(ne);
			pb.edges.add(ne);
			d_edges.remove(a);
			d_edges.remove(b);
			d_edges.add(ne);
			d_verts.remove(v);
		}
	}

	/** Drops vertices and edges not used by anything, and faces without area. */
	public void optimize()
	{
		settle();
		for (Face f : new ArrayList<>(d_faces))
			if (Math.abs(f.getArea()) <= tolerance * tolerance)
				deleteFace(f, true, true);
		d_verts.removeIf(v -> v.edges.isEmpty() && v.face == null && v.groups.length == 0);
	}

	// ---- copies

	/** Moves every point of this model by m, in place (xform names the transform). */
	public void transform(ITransform xform, Matrix4d m)
	{
		Model r = transformed(m);
		d_verts.clear();
		d_edges.clear();
		d_faces.clear();
		d_verts.addAll(r.d_verts);
		d_edges.addAll(r.d_edges);
		d_faces.addAll(r.d_faces);
		d_lastFace = null;
		d_vertGrid = null;
	}

	/** A copy with every point moved by m. */
	private Model transformed(Matrix4d m)
	{
		settle();
		Model r = new Model();
		r.tolerance = tolerance;
		Map<Vertex, Vertex> vmap = new IdentityHashMap<>();
		for (Vertex v : d_verts)
		{
			Vertex nv = new Vertex(Util3D.xform(m, v.loc));
			nv.groups = v.groups.clone();
			vmap.put(v, nv);
			r.d_verts.add(nv);
		}
		Map<Edge, Edge> emap = new IdentityHashMap<>();
		for (Edge e : d_edges)
		{
			Edge ne = new Edge(vmap.get(e.v1), vmap.get(e.v2), e.curve.transform(m));
			ne.groups = e.groups.clone();
			ne.v1.edges.add(ne);
			if (ne.v2 != ne.v1)
				ne.v2.edges.add(ne);
			emap.put(e, ne);
			r.d_edges.add(ne);
		}
		boolean mirror = m.determinant() < 0;
		for (Face f : d_faces)
		{
			Face nf = new Face(f.plane.transformBy(m));
			nf.groups = f.groups.clone();
			for (FaceLoop l : f.edgeLoops)
			{
				FaceLoop nl = new FaceLoop();
				for (EdgeUse eu : l.edges)
				{
					Edge ne = emap.get(eu.edge);
					nl.edges.add(new EdgeUse(ne, eu.orient));
					if (!ne.faces.contains(nf))
						ne.faces.add(nf);
				}
				if (l.vert != null)
				{
					nl.vert = vmap.get(l.vert);
					nl.vert.face = nf;
				}
				nf.edgeLoops.add(nl);
			}
			if (mirror)
				nf.flipOrient();
			nf.calcPlane();
			r.d_faces.add(nf);
		}
		return r;
	}

	@Override
	public Model clone()
	{
		Matrix4d id = new Matrix4d();
		id.setIdentity();
		return transformed(id);
	}

	@Override
	public String toString()
	{
		settle();
		return "Model[" + d_verts.size() + " verts, " + d_edges.size() + " edges, " + d_faces.size() + " faces]";
	}

	static List<Integer> asList(int[] a)
	{
		List<Integer> l = new ArrayList<>();
		for (int x : a)
			l.add(x);
		return l;
	}

	static int[] sorted(int[] a)
	{
		int[] b = a.clone();
		Arrays.sort(b);
		return b;
	}
}
