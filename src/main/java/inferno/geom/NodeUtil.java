/*
 * Builds a finer triangle mesh over one node's floor and computes per-vertex fields on it.
 * triangulate fills a Builder with the node's navigation triangles, refines them, and then lets
 * build produce a ConnectedMesh. It also returns the door vertices, grouped by the node beyond
 * each door, and the edge data of each triangle side. Inside the Builder, points, triangles and
 * edge maps refer to each other by integer index, and triangles are only marked dead, never
 * deleted, so those indices stay valid. The field methods run shortest-path searches over the mesh
 * edges for door distances and nearest-sink directions, and steepest ascent for directions toward
 * maxima.
 */
package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.TriInterpolator3d;

/**
 * Sub meshes of nodes and the fields defined on them: a node's floor triangulated finely
 * enough that each vertex stands for about one occupant's area, distances from doors over it,
 * and directions toward the places farthest from the doors.
 */
public final class NodeUtil {

	/** Upper bound on the vertices of one sub mesh, so a tiny occupant area cannot run away */
	private static final int MAX_VERTS = 200000;

	/**
	 * Only static methods; never instantiated.
	 */
	private NodeUtil() {
	}

	// ------------------------------------------------------------------------------- triangulation

	/**
	 * Triangulates the floor of a node: its navigation triangles, split by longest-edge bisection
	 * (which keeps the mesh conforming) until no triangle is larger than minOccArea. Edges along
	 * the node's doors and walls keep the navigation mesh's edge data; new inner edges are
	 * normal.
	 * @param minOccArea target triangle area; infinite or non-positive leaves the triangles whole
	 */
	public static NodeUtil$TriangulateResult triangulate(ANode node, double minOccArea) {
		// One Builder for all navigation triangles, so a Vertex object shared by neighboring
		// triangles maps to one index and their common edge is one edge.
		Builder b = new Builder();
		for (Tri t : node.getMesh()) {
			b.addNavTri(node, t);
		}
		// For example, an area of 0 or of infinity skips refine, and the navigation triangles are
		// built unchanged.
		if (minOccArea > 0 && !Double.isInfinite(minOccArea) && !Double.isNaN(minOccArea)) {
			b.refine(minOccArea);
		}
		return b.build();
	}

	/** Mutable triangle mesh used while refining */
	private static final class Builder {
		/**
		 * Index in this list is the final vertex id: navigation vertices first, bisection
		 * midpoints appended after them.
		 */
		final List<Point3d> pts = new ArrayList<>();
		/**
		 * Keyed by object identity, so two distinct Vertex objects at the same position get
		 * separate indices.
		 */
		final Map<Vertex, Integer> navVerts = new IdentityHashMap<>();
		/**
		 * Triangles are never removed from this list, only flagged dead in alive, so triangle ids
		 * held in edgeTris and the work queue stay valid.
		 */
		final List<int[]> tris = new ArrayList<>();
		final List<Boolean> alive = new ArrayList<>();
		/** edge key -> data of the edge */
		final Map<Long, EdgeData> edgeData = new HashMap<>();
		/** edge key -> alive triangles using the edge (one or two) */
		final Map<Long, List<Integer>> edgeTris = new HashMap<>();

		/**
		 * Packs an unordered pair with the smaller index in the high 32 bits, so key(5, 3) ==
		 * key(3, 5) == (3L << 32) | 5.
		 */
		static long key(int a, int b) {
			int lo = Math.min(a, b), hi = Math.max(a, b);
			return ((long) lo << 32) | (hi & 0xffffffffL);
		}

		/**
		 * The first lookup of a vertex appends a copy of its position; later lookups return the
		 * same index.
		 */
		int vert(Vertex v) {
			return navVerts.computeIfAbsent(v, k -> {
				pts.add(new Point3d(k.p));
				return pts.size() - 1;
			});
		}

		void addNavTri(ANode node, Tri t) {
			int a = vert(t.v[0]), b = vert(t.v[1]), c = vert(t.v[2]);
			// data of the navigation edges, by their end vertices
			if (t.eu != null) {
				for (int i = 0; i < 3; i++) {
					if (t.eu[i] == null) {
						continue;
					}
					WingedEdge w = t.eu[i].wedge;
					long k = key(vert(w.v1()), vert(w.v2()));
					// putIfAbsent: the first triangle that registers a shared edge decides its
					// data.
					edgeData.putIfAbsent(k, navEdgeData(node, t, w));
				}
			}
			addTri(a, b, c);
		}

		/** Door, exit and wall edges keep their data; an edge to another node without a door is a wall */
		static EdgeData navEdgeData(ANode node, Tri t, WingedEdge w) {
			// Typed data (door, exit, wall) always wins; only otherwise does the neighbor decide:
			// none gives a boundary with no node, another node gives a boundary naming that node.
			if (w.data != null && w.data.type != EdgeData.EDGE_NORMAL) {
				return w.data;
			}
			Tri other = w.getAdjTri(t);
			if (other == null) {
				return new EdgeData(null, EdgeData.EDGE_BOUNDARY);
			}
			if (other.node != node) {
				return new EdgeData(other.node, EdgeData.EDGE_BOUNDARY);
			}
			return w.data != null ? w.data : new EdgeData();
		}

		/** Adds a triangle, turned counterclockwise seen from above */
		int addTri(int a, int b, int c) {
			// A negative xy area means clockwise; swapping b and c makes every stored triangle
			// counterclockwise, which build relies on when it assigns t1 and t2.
			if (signedArea2d(pts.get(a), pts.get(b), pts.get(c)) < 0) {
				int tmp = b;
				b = c;
				c = tmp;
			}
			int id = tris.size();
			tris.add(new int[] {a, b, c});
			alive.add(Boolean.TRUE);
			// Each side is registered under its unordered key, so the two triangles on an edge
			// share one list.
			for (int i = 0; i < 3; i++) {
				int p = tris.get(id)[i], q = tris.get(id)[(i + 1) % 3];
				edgeTris.computeIfAbsent(key(p, q), k -> new ArrayList<>(2)).add(id);
			}
			return id;
		}

		void removeTri(int id) {
			// The triangle stays in tris; only its flag and its edge entries change.
			alive.set(id, Boolean.FALSE);
			int[] t = tris.get(id);
			for (int i = 0; i < 3; i++) {
				List<Integer> l = edgeTris.get(key(t[i], t[(i + 1) % 3]));
				if (l != null) {
					// Integer.valueOf makes this remove by value; remove(int) would remove by
					// position.
					l.remove(Integer.valueOf(id));
				}
			}
		}

		double area(int id) {
			int[] t = tris.get(id);
			return area3d(pts.get(t[0]), pts.get(t[1]), pts.get(t[2]));
		}

		/** Index i of the longest edge (t[i], t[i+1]); ties go to the larger edge key */
		int longest(int id) {
			int[] t = tris.get(id);
			int best = 0;
			double bestLen = -1;
			long bestKey = Long.MIN_VALUE;
			for (int i = 0; i < 3; i++) {
				int p = t[i], q = t[(i + 1) % 3];
				// Squared lengths compare the same as lengths without a square root.
				double len = pts.get(p).distanceSquared(pts.get(q));
				long k = key(p, q);
				// The key tie-break makes equal-length edges resolve the same way on every call,
				// so two triangles sharing an edge agree whether it is their longest.
				if (len > bestLen || (len == bestLen && k > bestKey)) {
					best = i;
					bestLen = len;
					bestKey = k;
				}
			}
			return best;
		}

		long longestKey(int id) {
			int[] t = tris.get(id);
			int i = longest(id);
			return key(t[i], t[(i + 1) % 3]);
		}

		int neighbor(int id, long edge) {
			// Returns the other live triangle on the edge, or -1 when the edge is on the boundary.
			for (int o : edgeTris.getOrDefault(edge, List.of())) {
				if (o != id && alive.get(o)) {
					return o;
				}
			}
			return -1;
		}

		/** Splits edge (p, q) at its middle, and each triangle on it in two */
		void bisect(int p, int q) {
			long k = key(p, q);
			Point3d mid = new Point3d();
			// Midpoint in 3d, so sloped floors are split along their surface.
			mid.interpolate(pts.get(p), pts.get(q), 0.5);
			pts.add(mid);
			int m = pts.size() - 1;
			EdgeData data = edgeData.remove(k);
			// Door and wall data carry over to both halves, so later splits of those edges keep
			// them.
			if (data != null) {
				edgeData.put(key(p, m), data);
				edgeData.put(key(m, q), data);
			}
			// Iterates a copy, because removeTri and addTri change the list stored under k.
			for (int id : new ArrayList<>(edgeTris.getOrDefault(k, List.of()))) {
				if (!alive.get(id)) {
					continue;
				}
				int[] t = tris.get(id);
				// rotate so that the split edge is (t0, t1)
				int i = 0;
				while (key(t[i], t[(i + 1) % 3]) != k) {
					i++;
				}
				// Vertex order is kept, so both children stay counterclockwise; e.g. (0, 1, 2)
				// split on (0, 1) at new point 5 gives (0, 5, 2) and (5, 1, 2).
				int a = t[i], b = t[(i + 1) % 3], c = t[(i + 2) % 3];
				removeTri(id);
				addTri(a, m, c);
				addTri(m, b, c);
			}
			// The split edge no longer exists; its entry is empty after the removals.
			edgeTris.remove(k);
		}

		/** Longest-edge propagation bisection until every triangle is at most maxArea */
		void refine(double maxArea) {
			// Queue of triangle ids still to check; children of each split are appended.
			Deque<Integer> work = new ArrayDeque<>();
			for (int i = 0; i < tris.size(); i++) {
				work.add(i);
			}
			while (!work.isEmpty() && pts.size() < MAX_VERTS) {
				int t = work.poll();
				// Ids from before on are the triangles created while handling t.
				int before = tris.size();
				// t dies as soon as one of its own edges is bisected, ending this loop; its
				// children are checked later through the queue.
				while (alive.get(t) && area(t) > maxArea && pts.size() < MAX_VERTS) {
					int cur = t;
					while (true) {
						long e = longestKey(cur);
						int nb = neighbor(cur, e);
						// Stops at a terminal edge, which is either on the boundary or the longest
						// edge of both triangles on it. Bisecting only there splits both triangles
						// together and leaves no midpoint hanging on a neighbor's side.
						if (nb < 0 || longestKey(nb) == e) {
							int[] ct = tris.get(cur);
							int i = longest(cur);
							bisect(ct[i], ct[(i + 1) % 3]);
							break;
						}
						cur = nb;
					}
				}
				// Once MAX_VERTS is reached the loops stop, and triangles larger than maxArea may
				// remain.
				for (int i = before; i < tris.size(); i++) {
					work.add(i);
				}
			}
		}

		NodeUtil$TriangulateResult build() {
			ConnectedMesh$Vertex[] verts = new ConnectedMesh$Vertex[pts.size()];
			for (int i = 0; i < verts.length; i++) {
				verts[i] = new ConnectedMesh$Vertex(i, pts.get(i));
			}
			List<int[]> live = new ArrayList<>();
			for (int i = 0; i < tris.size(); i++) {
				// Dead and zero-area triangles are dropped; the rest are renumbered 0..live-1 in
				// their old order.
				if (alive.get(i) && area(i) > 0) {
					live.add(tris.get(i));
				}
			}
			// Insertion order gives edge ids in order of first appearance, so the edges array
			// built from values() is indexed by id.
			Map<Long, ConnectedMesh$Edge> edges = new LinkedHashMap<>();
			ConnectedMesh$Tri[] ctris = new ConnectedMesh$Tri[live.size()];
			// Slot ti * 3 + i holds the data of side (t[i], t[i+1]) of triangle ti.
			EdgeData[] triEdgeData = new EdgeData[live.size() * 3];
			Map<ANode, Set<ConnectedMesh$Vertex>> doorVerts = new LinkedHashMap<>();
			List<List<ConnectedMesh$Tri>> vertTris = new ArrayList<>();
			for (int i = 0; i < verts.length; i++) {
				vertTris.add(new ArrayList<>(6));
			}
			for (int ti = 0; ti < ctris.length; ti++) {
				int[] t = live.get(ti);
				ConnectedMesh$Vertex[] tv = {verts[t[0]], verts[t[1]], verts[t[2]]};
				ConnectedMesh$Edge[] te = new ConnectedMesh$Edge[3];
				boolean[] isNew = new boolean[3];
				for (int i = 0; i < 3; i++) {
					int p = t[i], q = t[(i + 1) % 3];
					long k = key(p, q);
					ConnectedMesh$Edge e = edges.get(k);
					if (e == null) {
						e = new ConnectedMesh$Edge(edges.size(), verts[p], verts[q]);
						edges.put(k, e);
						isNew[i] = true;
					}
					te[i] = e;
					EdgeData d = edgeData.get(k);
					if (d == null) {
						// Inner edges created by refinement have no entry and get a fresh normal
						// EdgeData each time they occur.
						d = new EdgeData();
					}
					triEdgeData[ti * 3 + i] = d;
					if (d.isDoor() && d.node != null) {
						// A LinkedHashSet keeps each end vertex once even when several door edges
						// meet there, in first-seen order.
						Set<ConnectedMesh$Vertex> s = doorVerts.computeIfAbsent(d.node, n -> new LinkedHashSet<>());
						s.add(verts[p]);
						s.add(verts[q]);
					}
				}
				ConnectedMesh$Tri ct = new ConnectedMesh$Tri(ti, tv, te);
				ctris[ti] = ct;
				for (int i = 0; i < 3; i++) {
					// the triangle left of an edge's direction (counterclockwise) is t1
					if (isNew[i]) {
						// A boundary edge is met only once, so only its t1 is set.
						te[i].t1 = ct;
					} else {
						te[i].t2 = ct;
					}
					vertTris.get(t[i]).add(ct);
				}
			}
			for (int i = 0; i < verts.length; i++) {
				// Each vertex gets the triangles around it, in triangle id order.
				verts[i].tris = vertTris.get(i).toArray(new ConnectedMesh$Tri[0]);
			}
			Map<ANode, List<ConnectedMesh$Vertex>> doors = new LinkedHashMap<>();
			for (Map.Entry<ANode, Set<ConnectedMesh$Vertex>> e : doorVerts.entrySet()) {
				doors.put(e.getKey(), new ArrayList<>(e.getValue()));
			}
			ConnectedMesh mesh = new ConnectedMesh(verts, edges.values().toArray(new ConnectedMesh$Edge[0]), ctris);
			return new NodeUtil$TriangulateResult(mesh, doors, triEdgeData);
		}
	}

	private static double signedArea2d(Point3d a, Point3d b, Point3d c) {
		// Half the z of the 2d cross product: (0,0), (1,0), (0,1) gives (1*1 - 0*0) / 2 = 0.5,
		// positive for counterclockwise.
		return ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) / 2;
	}

	private static double area3d(Point3d a, Point3d b, Point3d c) {
		double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
		double vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
		double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
		// Half the length of the cross product, so slope counts: (0,0,0), (2,0,0), (0,2,1) gives
		// cross (0,-2,4) and area sqrt(20)/2 ≈ 2.24.
		return Math.sqrt(cx * cx + cy * cy + cz * cz) / 2;
	}

	// ------------------------------------------------------------------------------- fields

	/** Vertices joined to each vertex by an edge, indexed by vertex id */
	private static int[][] neighbors(ConnectedMesh mesh) {
		List<List<Integer>> nb = new ArrayList<>();
		for (int i = 0; i < mesh.verts.length; i++) {
			nb.add(new ArrayList<>(6));
		}
		for (ConnectedMesh$Edge e : mesh.edges) {
			// Each edge adds both directions; the lists are rebuilt on every call.
			nb.get(e.n1.id).add(e.n2.id);
			nb.get(e.n2.id).add(e.n1.id);
		}
		int[][] out = new int[nb.size()][];
		for (int i = 0; i < out.length; i++) {
			out[i] = nb.get(i).stream().mapToInt(Integer::intValue).toArray();
		}
		return out;
	}

	/**
	 * Shortest distances along the mesh edges from the given sources.
	 * @param source [OUT] if not null, receives for each vertex the id of its nearest source (or
	 *               its own id if no source reaches it)
	 * @return distance per vertex id, positive infinity where no source reaches
	 */
	private static double[] dijkstra(ConnectedMesh mesh, Collection<ConnectedMesh$Vertex> sources, int[] source) {
		int n = mesh.verts.length;
		int[][] nb = neighbors(mesh);
		double[] dist = new double[n];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		if (source != null) {
			for (int i = 0; i < n; i++) {
				source[i] = i;
			}
		}
		// Entries are {distance, vertex id}; stale entries are not removed but skipped when
		// polled.
		PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
		for (ConnectedMesh$Vertex s : sources) {
			// A duplicate source already at distance 0 is not queued twice.
			if (dist[s.id] > 0) {
				dist[s.id] = 0;
				if (source != null) {
					source[s.id] = s.id;
				}
				queue.add(new double[] {0, s.id});
			}
		}
		while (!queue.isEmpty()) {
			double[] top = queue.poll();
			int v = (int) top[1];
			// A stale entry left behind by a later, shorter path.
			if (top[0] > dist[v]) {
				continue;
			}
			Point3d pv = mesh.verts[v].p;
			for (int u : nb[v]) {
				// Edge weight is the 3d distance between its end points. For example, if source 0
				// has edge 0-1 of length 2 and 1-2 of length 3, vertex 2 gets 5 and source 0.
				double d = top[0] + pv.distance(mesh.verts[u].p);
				if (d < dist[u]) {
					dist[u] = d;
					if (source != null) {
						source[u] = source[v];
					}
					queue.add(new double[] {d, u});
				}
			}
		}
		return dist;
	}

	/** (min, max) of the finite values, or (0, 0) if there are none */
	private static double[] bounds(double[] vals) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (double v : vals) {
			// Skipping infinite values keeps unreached vertices from stretching the range: {3,
			// inf, 1} gives (1, 3).
			if (Double.isFinite(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		return min <= max ? new double[] {min, max} : new double[] {0, 0};
	}

	/**
	 * Distance over the sub mesh from the given door vertices to every vertex (along mesh
	 * edges). Vertices no door vertex reaches get positive infinity.
	 * @param id id of the new field
	 */
	public static ValueFld getNodeDoorDistances(int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo,
			List<ConnectedMesh$Vertex> doorVerts) {
		// No source array is needed here, only distances.
		double[] dist = dijkstra(mesh, doorVerts, null);
		return new ValueFld(id, mesh, triInfo, dist, bounds(dist));
	}

	/**
	 * The smallest of the fields' values at each vertex, e.g. the distance to the nearest of
	 * several doors. All fields must be on the same mesh.
	 * @return the new field, or null if there are no fields
	 */
	public static ValueFld getMinValues(int id, List<ValueFld> fields) {
		if (fields.isEmpty()) {
			return null;
		}
		ValueFld first = fields.get(0);
		// The vertex count and mesh come from the first field.
		int n = first.mesh.verts.length;
		double[] vals = new double[n];
		Arrays.fill(vals, Double.POSITIVE_INFINITY);
		for (ValueFld f : fields) {
			for (int i = 0; i < n; i++) {
				vals[i] = Math.min(vals[i], f.vertVals.applyAsDouble(i));
			}
		}
		return new ValueFld(id, first.mesh, first.triInfo, vals, bounds(vals));
	}

	/**
	 * Directions toward the places farthest from the doors: from each vertex, steepest ascent
	 * over the values leads to a local maximum, its sink. A vertex whose maximum is less than
	 * minDiff above its own value is its own sink (it has nowhere worth moving to).
	 */
	public static VectorFld calcMaxDistVectorFld(ConnectedMesh mesh, TriInterpolator3d[] triInfo, ValueFld values,
			double minDiff) {
		int n = mesh.verts.length;
		int[][] nb = neighbors(mesh);
		double[] val = new double[n];
		for (int i = 0; i < n; i++) {
			double v = values.vertVals.applyAsDouble(i);
			// Double.compare ranks NaN above every number; as negative infinity such vertices sort
			// last and can never be an uphill neighbor.
			val[i] = Double.isNaN(v) ? Double.NEGATIVE_INFINITY : v;
		}
		// Highest values first, so each vertex's uphill neighbor already knows its maximum.
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		// Descending order. The sort is stable, so equal values keep id order, and a neighbor
		// chosen below is strictly higher and therefore already has its top.
		Arrays.sort(order, (x, y) -> Double.compare(val[y], val[x]));
		int[] top = new int[n];
		for (int v : order) {
			int best = -1;
			for (int u : nb[v]) {
				if (val[u] > val[v] && (best < 0 || val[u] > val[best])) {
					best = u;
				}
			}
			// A vertex with no higher neighbor is its own maximum; otherwise it inherits its
			// steepest neighbor's. On a chain c(1) - b(3) - a(5), a, b and c all get a.
			top[v] = best < 0 ? v : top[best];
		}
		int[] sinks = new int[n];
		for (int v = 0; v < n; v++) {
			int m = top[v];
			// For example, with minDiff 0.5 a vertex at 4.8 below a maximum at 5 differs by 0.2
			// and keeps itself as sink.
			sinks[v] = (val[m] - val[v] < minDiff) ? v : m;
		}
		return new VectorFld(mesh, triInfo, sinks);
	}

	/**
	 * Directions toward the nearest of the given sink vertices (along mesh edges). Vertices no
	 * sink reaches, or all vertices when there are no sinks, are their own sinks and get no
	 * direction.
	 */
	public static VectorFld calcSinkVectorFld(ConnectedMesh mesh, TriInterpolator3d[] triInfo,
			Collection<ConnectedMesh$Vertex> sinks) {
		int[] source = new int[mesh.verts.length];
		// Fills source with each vertex's nearest sink id; unreached vertices keep their own id,
		// which marks them as their own sinks.
		dijkstra(mesh, sinks, source);
		return new VectorFld(mesh, triInfo, source);
	}
}
