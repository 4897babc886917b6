/*
 * Builds a triangle mesh from indexed points. Callers register special edges (boundary, door, exit
 * door) and triangles tagged with a node, a terrain and optional texture coordinates, and finish
 * turns them into Tri, Edge and WingedEdge objects inside a Mesh. finish first checks each door's
 * edges, keeping one connected chain per node and recording which edges must run against their
 * point order. It then builds triangles in sorted key order, directed edges, and vertex and edge
 * adjacency maps, and finally links triangles through winged edges and hands door edges to nodes.
 * The sorted order of d_triInfo is shared state: it fixes triangle ids, and several passes walk it
 * alongside d_tris with a running counter.
 */
package inferno.data2;

import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.Param;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Vertices come from the constructor, special edges and triangles from the add methods, and finish
 * then builds the mesh from everything collected.
 */
public class MeshBuilder {
    /**
     * Vertices in input order; each Vertex is built with its list position as first argument, so
     * an index into this list also names that vertex.
     */
    private final List<Vertex> d_verts;
    /**
     * Distinct texture coordinates, each mapped to the index it got when first seen; insertion
     * order matches those indexes, which buildTris relies on when it copies the key set into a
     * list.
     */
    private final Map<Point2f, Integer> d_uvs = new LinkedHashMap<>();
    /**
     * Data for edges added through addSpecialEdge, plus the boundary data that later replaces
     * rejected door edges. MEdge equality ignores direction, so one entry serves both orientations
     * of a vertex pair, and a second call for the same pair replaces the first call's data.
     */
    private final Map<MEdge, EdgeData> d_edgeData = new LinkedHashMap<>();
    /**
     * Door edges that orderDoorEdges walked from i2 to i1; buildEdges flips these so their Edge
     * follows the walking direction, so this set must be filled before buildEdges runs.
     */
    private final Set<MEdge> d_reverseEdges = new HashSet<>();
    /**
     * One Edge per undirected triangle side, oriented by point order unless the side is listed in
     * d_reverseEdges.
     */
    private final Map<MEdge, Edge> d_edges = new HashMap<>();
    /**
     * Triangles keyed by a winding-independent key, so the same three vertices cannot be added
     * twice; the TreeMap's sorted order is the order of d_tris and of triangle ids.
     */
    private final SortedMap<MTri, TriInfo> d_triInfo = new TreeMap<>();
    private List<Tri> d_tris;
    /**
     * Winged edges keyed by vertex pair and EdgeData identity, so the two triangles on a side
     * share one object; insertion order equals id order.
     */
    private final Map<WEdgeKey, WingedEdge> d_wingedEdges = new LinkedHashMap<>();
    /**
     * Per vertex index, the triangles that use it; every vertex gets a list, so unused vertices
     * get an empty one.
     */
    private final Map<Integer, List<Tri>> d_vertTriAdj = new LinkedHashMap<>();
    /**
     * Per undirected side, every triangle that has it; more than two entries marks an edge that
     * validateEdgeAdjacency reports.
     */
    private final Map<MEdge, List<Tri>> d_edgeTriAdj = new LinkedHashMap<>();
    /**
     * Shared data for internal (type 0) and boundary (type 4) edges. WEdgeKey compares data by
     * identity, so reusing these single instances lets both sides of an edge produce equal keys.
     */
    private final EdgeData d_internalED = new EdgeData(null, 0);
    private final EdgeData d_boundaryED = new EdgeData(null, 4);

    /**
     * Orders points lexicographically by x, then y, then z; Double.compare keeps the order total,
     * even for NaN and signed zero, and equal coordinates give 0.
     */
    private static int compare(Point3d a, Point3d b) {
        int cmpX = Double.compare(a.x, b.x);
        if (cmpX != 0) {
            return cmpX;
        }
        int cmpY = Double.compare(a.y, b.y);
        if (cmpY != 0) {
            return cmpY;
        }

        return Double.compare(a.z, b.z);
    }

    /**
     * Compares two vertices by their points, not by their indexes; MTri and MEdge use this to put
     * vertices in a geometric order.
     */
    static int compare(int i1, int i2, List<Vertex> verts) {
        Point3d p1 = verts.get(i1).p, p2 = verts.get(i2).p;

        return compare(p1, p2);
    }

    /**
     * Null-safe wrapper, needed because a triangle's uv index array is null when no texture
     * coordinates were given; a zero distance skips the call.
     */
    static void rotate(int[] arr, int distance) {
        if (arr == null || distance == 0) {
            return;
        }

        theUtil.rotate(arr, distance);
    }

    /**
     * Wraps each point in a Vertex whose index is its position in pts, for example the third point
     * becomes vertex 2.
     */
    public MeshBuilder(List<Point3d> pts) {
        d_verts = new ArrayList<>(pts.size());
        for (Point3d pt : pts) {
            d_verts.add(new Vertex(d_verts.size(), pt));
        }
    }

    /**
     * Marks the side i1-i2 with the shared boundary data (type 4); returns null for an invalid
     * pair.
     */
    public MEdge addBoundaryEdge(int i1, int i2) {
        return addSpecialEdge(d_boundaryED, i1, i2);
    }

    /**
     * Gives the side its own type-1 data tied to node; validateEdgeData later groups these edges
     * by node.
     */
    public MEdge addDoorEdge(ANode node, int i1, int i2) {
        return addSpecialEdge(new EdgeData(node, 1), i1, i2);
    }

    /**
     * Like addDoorEdge but with type 3; both types go through the door checks in validateEdgeData,
     * and setNodeDoorAdj treats both as door edges because type & 1 is nonzero.
     */
    public MEdge addExitDoorEdge(ANode node, int i1, int i2) {
        return addSpecialEdge(new EdgeData(node, 3), i1, i2);
    }

    /**
     * Rejects indexes outside the vertex list and degenerate edges by returning null. The returned
     * edge is point-ordered, so its i1 may be the given i2.
     */
    private MEdge addSpecialEdge(EdgeData ed, int i1, int i2) {
        if (i1 < 0 || i1 >= d_verts.size() || i2 < 0 || i2 >= d_verts.size() || i1 == i2) {
            return null;
        }

        MEdge e = new MEdge(d_verts, i1, i2);
        d_edgeData.put(e, ed);
        return e;
    }

    public EdgeData getEdgeData(MEdge e) {
        return d_edgeData.get(e);
    }

    /**
     * Returns null for a missing node, an index out of range, a repeated index, or a triangle
     * already present with either winding; otherwise the returned MTri is the key stored in
     * d_triInfo.
     */
    public MTri addTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3, Point2f[] uv) {
        if (node == null || !checkRange(i1, i2, i3) ||
                i1 == i2 || i1 == i3 || i2 == i3) {
            return null;
        }

        int[] uvIx = null;

        if (uv != null) {
            assert uv.length == 3;

            uvIx = new int[3];
            for (int i = 0; i < 3; ++i) {
                int size = d_uvs.size();
                // Interns each coordinate: a new value gets the map size at that moment as its
                // index. Example: (0,0), (1,0), (0,0) on an empty map give indexes 0, 1, 0.
                uvIx[i] = d_uvs.computeIfAbsent(uv[i], k -> size);
            }
        }

        MTri t = new MTri(d_verts, i1, i2, i3, uvIx);
        // The TreeMap looks up by compareTo, which compares the sorted keys, so the same vertices
        // with the opposite winding count as a duplicate.
        if (d_triInfo.containsKey(t)) {
            return null;
        }

        TriInfo ti = new TriInfo(node, terrain);
        d_triInfo.put(t, ti);
        return t;
    }

    /**
     * Snapshot of each stored MTri's position in sorted order, which is the index its Tri gets in
     * buildTris. The map works by identity, so it answers only for the objects addTri returned,
     * and triangles added after this call are not in it.
     */
    public ToIntFunction<MTri> getTriIndexes() {
        Map<MTri, Integer> ixMap = new IdentityHashMap<>();
        int ix = 0;
        for (MTri t : d_triInfo.keySet()) {
            ixMap.put(t, ix++);
        }

        return ixMap::get;
    }

    /**
     * True only if every given index lies in [0, vertex count).
     */
    private boolean checkRange(int... ix) {
        for (int i : ix) {
            if (i < 0 || i >= d_verts.size()) {
                return false;
            }
        }

        return true;
    }

    public List<Vertex> getVerts() {
        return d_verts;
    }

    /**
     * The order matters: validateEdgeData reassigns rejected door edges and fills d_reverseEdges,
     * which buildEdges and getWingedEdge read; buildTris must come before the adjacency maps,
     * which index d_tris; and setAdjacency needs d_edgeTriAdj to find neighbours.
     */
    public Mesh finish(Param dims, List<Error> errors, IUnitSrc unitSrc) {
        validateEdgeData(errors, unitSrc);
        buildTris();
        buildEdges();
        buildAdjacencyMaps();
        setAdjacency();
        validateEdgeAdjacency(errors, unitSrc);

        return new Mesh(dims, d_wingedEdges.values(), d_tris);
    }

    /**
     * Reports every side shared by three or more triangles as a MODERATE error, locating it by
     * both endpoints in the caller's display unit.
     */
    private void validateEdgeAdjacency(List<Error> errors, IUnitSrc unitSrc) {
        for (Map.Entry<MEdge, List<Tri>> me : d_edgeTriAdj.entrySet()) {
            MEdge e = me.getKey();
            List<Tri> ts = me.getValue();

            if (ts.size() > 2) {
                String desc = String.format(Intl.intl("Edge is adjacent to more than 2 triangles.\nLocation: %s - %s"),
                        formatPoint3d(d_verts.get(e.i1).p, "0.0#", unitSrc),
                        formatPoint3d(d_verts.get(e.i2).p, "0.0#", unitSrc));
                String sug = Intl.intl("Check for overlapping doors/stairways and stairway clearance.");
                errors.add(new Error(ErrorLevel.MODERATE, desc, sug, e));
            }
        }
    }

    /**
     * Cached copy of the sorted triangle keys, so a Tri id indexes straight back to its MTri; it
     * is built on the first getAdjTris call.
     */
    private transient MTri[] t_orderedMTris = null;
    private static final double PI2 = 2 * Math.PI;

    /**
     * Maps the triangles on side e back to their keys. finish must have run first, because
     * d_edgeTriAdj is empty before it, and each Tri id is taken to be its position in the sorted
     * key order.
     */
    public List<MTri> getAdjTris(MEdge e) {
        if (t_orderedMTris == null) {
            t_orderedMTris = d_triInfo.keySet().toArray(new MTri[d_triInfo.size()]);
        }

        List<Tri> tris = d_edgeTriAdj.get(e);
        List<MTri> mtris = new ArrayList<>(tris.size());
        for (Tri t : tris) {
            mtris.add(t_orderedMTris[t.id]);
        }

        return mtris;
    }

    /**
     * Creates one Tri per key in sorted order and passes the current list size as its id, so ids
     * run 0, 1, 2 in that order; texture coordinates are looked up through the interned indexes.
     */
    private void buildTris() {
        List<Point2f> uvs = new ArrayList<>(d_uvs.keySet());

        d_tris = new ArrayList<>(d_triInfo.size());
        for (Map.Entry<MTri, TriInfo> meti : d_triInfo.entrySet()) {
            MTri mt = meti.getKey();
            TriInfo ti = meti.getValue();
            Vertex v0 = d_verts.get(mt.v[0]), v1 = d_verts.get(mt.v[1]),
                    v2 = d_verts.get(mt.v[2]);

            Point2f[] uv = null;
            if (mt.uv != null) {
                uv = new Point2f[3];
                for (int i = 0; i < 3; ++i) {
                    uv[i] = uvs.get(mt.uv[i]);
                }
            }
            Tri t = new Tri(d_tris.size(), ti.node, ti.terrain, v0, v1, v2, uv);
            d_tris.add(t);
        }
    }

    /**
     * Walks every triangle side. A side shared by two triangles is put twice, but both puts
     * produce an equal key and the same orientation, so the later Edge simply replaces the earlier
     * one.
     */
    private void buildEdges() {
        for (MTri t : d_triInfo.keySet()) {
            MEdge e;
            for (int i = 0; i < 3; ++i) {
                int i1 = t.v[i];
                int i2 = t.v[(i + 1) % 3];

                e = new MEdge(d_verts, i1, i2);

                // contains ignores direction, so this flips the point-ordered edge whenever
                // orderDoorEdges walked it from i2 to i1.
                if (d_reverseEdges.contains(e)) {
                    e = e.reverse();
                }

                Edge se = new Edge(d_verts.get(e.i1), d_verts.get(e.i2));

                d_edges.put(e, se);
            }
        }
    }

    private void buildAdjacencyMaps() {
        buildVertTriAdjMap();
        buildEdgeTriAdjMap();
    }

    /**
     * Adds every triangle once per corner; the counter t tracks the Tri at the same sorted
     * position as mt.
     */
    private void buildVertTriAdjMap() {
        for (int i = 0; i < d_verts.size(); ++i) {
            d_vertTriAdj.put(i, new ArrayList<>());
        }

        int t = 0;
        for (MTri mt : d_triInfo.keySet()) {
            for (int j = 0; j < 3; ++j) {
                int vi = mt.v[j];
                d_vertTriAdj.get(vi).add(d_tris.get(t));
            }

            ++t;
        }
    }

    /**
     * MEdge keys ignore winding, so neighbouring triangles that list a side in opposite directions
     * land in the same list, in sorted triangle order.
     */
    private void buildEdgeTriAdjMap() {
        int t = 0;
        for (MTri mt : d_triInfo.keySet()) {
            Tri tri = d_tris.get(t);

            for (int j = 0; j < 3; ++j) {
                MEdge e = new MEdge(d_verts, mt.v[j], mt.v[(j + 1) % 3]);

                List<Tri> ts = d_edgeTriAdj.get(e);
                if (ts == null) {
                    ts = new ArrayList<>(2);
                    d_edgeTriAdj.put(e, ts);
                }

                ts.add(tri);
            }

            ++t;
        }
    }

    /**
     * Chooses the data for side i0-i1 of t. With no usable neighbour, missing, door (1) and
     * internal (0) data become boundary, while exit-door (3) and boundary (4) data stay. With a
     * neighbour, missing data becomes internal.
     */
    private WingedEdge getWingedEdge(Tri t, int i0, int i1) {
        /** Create a WingedEdge for each pair of adjacent triangles. If there
         * was only one triangle for the given side of the edge, one of the
         * triangles is null. */
        MEdge e = new MEdge(d_verts, i0, i1);

        Edge e2d = d_edges.get(e);
        Vertex v0 = d_verts.get(i0), v1 = d_verts.get(i1);
        EdgeData ed = d_edgeData.get(e);
        Tri biggerAngleTri = findAdjacentTri(t, e, v0, v1);

        if (biggerAngleTri == null) {
            if (ed == null || ed.type == 1 || ed.type == 0) {
                ed = d_boundaryED;
            }
        } else {
            if (ed == null) {
                ed = d_internalED;
            }
        }

        Tri t1 = t,
                t2 = biggerAngleTri;
        // Puts t first only when its own side starts at the Edge's n1, so t1 is the triangle whose
        // stored winding runs along the Edge direction and t2 is the other, possibly null.
        if (v0 != e2d.n1) {
            t1 = biggerAngleTri;
            t2 = t;
        }

        // The candidate takes the current map size as its id. If an equal key is already stored,
        // that object is returned and the candidate is dropped, which keeps ids consecutive.
        WingedEdge we = new WingedEdge(d_wingedEdges.size(), ed, e2d, t1, t2);

        WEdgeKey key = new WEdgeKey(we);
        WingedEdge we2 = d_wingedEdges.get(key);
        if (we2 == null) {
            d_wingedEdges.put(key, we);
            we2 = we;
        }

        return we2;
    }

    /**
     * Among the other triangles on side e, chooses the one with the smallest angle from t's
     * in-plane tangent, as Util3D.angle0To2PI measures it with the edge direction v; ties keep the
     * first in d_edgeTriAdj order. The choice stands only if areAdjacentTris accepts the Z angles
     * of both triangles; otherwise null means no neighbour.
     */
    private Tri findAdjacentTri(Tri t, MEdge e, Vertex v0, Vertex v1) {
        Vector3d v = Util3D.vectorN(v0.p, v1.p);
        Vector3d n = getTangent(t, v);

        double angle = getZAngle(t, v, v);

        Tri biggerAngleTri = null;
        double biggerAngle = Double.MAX_VALUE;
        Vector3d t1v = null;

        for (Tri t1 : d_edgeTriAdj.get(e)) {
            if (t1 == t) {
                continue;
            }

            // Gets the shared side in t1's own vertex order, so its tangent follows that
            // triangle's winding.
            Vertex[] verts = findAdjEdge(v0, v1, t1);
            assert verts != null;

            Vector3d t2v = Util3D.vectorN(verts[0].p, verts[1].p);

            double a = Util3D.angle0To2PI(n, getTangent(t1, t2v), v);
            if (a < biggerAngle) {
                biggerAngle = a;
                biggerAngleTri = t1;
                t1v = t2v;
            }
        }

        if (biggerAngleTri == null) {
            return null;
        }

        // Compares how t and the chosen triangle lie against the edge in plan, using the
        // neighbour's own side direction t1v for its angle.
        if (!areAdjacentTris(angle, getZAngle(biggerAngleTri, v, t1v))) {
            return null;
        }

        return biggerAngleTri;
    }

    /**
     * Returns 0 for triangles whose normal has no Z part and for edges with no horizontal extent.
     * Otherwise it builds the horizontal perpendicular of t2v, projects it along Z onto the
     * triangle's plane, and returns the angle Util3D.angle0To2PI gives between it and the
     * horizontal part of v with +Z as reference.
     */
    private static double getZAngle(Tri t1, Vector3d v, Vector3d t2v) {
        if (theUtil.eq0(t1.normal.z, 1E-9) ||
                (theUtil.eq0(t2v.x, 1E-9) && theUtil.eq0(t2v.y, 1E-9))) {
            return 0; // ignore 0-Z triangles
        }

        // Get a tangent vector to the edge from t1's perspective in 3D space.
        Vector3d v1 = new Vector3d(-t2v.y, t2v.x, 0);
        // If the projection leaves a near-zero vector, no direction remains to measure, so 0 is
        // returned.
        Util.projectAlongZ(v1, t1.plane, v1, false);
        if (theUtil.eq0(v1.dot(v1), 1E-9)) {
            return 0;
        }

        Vector3d v0 = new Vector3d(v.x, v.y, 0);

        return Util3D.angle0To2PI(GeomConstants.VEC3D_ZPOS, v1, v0);
    }

    /**
     * Accepts the pair when either angle is near 0, π or 2π (tolerance 1E-9), or when the two fall
     * on opposite sides of π. Example: 0.5π and 1.5π pass, but 0.5π and 0.7π fail, so that
     * neighbour is dropped and the side counts as having none.
     */
    private static boolean areAdjacentTris(double angle1, double angle2) {
        return theUtil.eq0(angle1, 1E-9) || theUtil.eq0(angle2, 1E-9) ||
                theUtil.eq(angle1, 2 * Math.PI, 1E-9) ||
                theUtil.eq(angle2, 2 * Math.PI, 1E-9) ||
                theUtil.eq(angle1, Math.PI, 1E-9) ||
                theUtil.eq(angle2, Math.PI, 1E-9) ||
                (angle1 < Math.PI && angle2 > Math.PI) ||
                (angle1 > Math.PI && angle2 < Math.PI);
    }

    /**
     * Returns the side of t joining v1 and v2 in t's vertex order, comparing vertices by identity,
     * or null if t has no such side.
     */
    private Vertex[] findAdjEdge(Vertex v1, Vertex v2, Tri t) {
        if ((t.v[0] == v1 && t.v[1] == v2) || (t.v[0] == v2 && t.v[1] == v1)) {
            return new Vertex[]{t.v[0], t.v[1]};
        }
        if ((t.v[1] == v1 && t.v[2] == v2) || (t.v[1] == v2 && t.v[2] == v1)) {
            return new Vertex[]{t.v[1], t.v[2]};
        }
        if ((t.v[2] == v1 && t.v[0] == v2) || (t.v[2] == v2 && t.v[0] == v1)) {
            return new Vertex[]{t.v[2], t.v[0]};
        }

        return null;
    }

    /**
     * Cross product of t's normal with v; it is perpendicular to the normal, so when v runs along
     * an edge it gives the direction across that edge within t's plane.
     */
    private Vector3d getTangent(Tri t, Vector3d v) {
        return Util3D.cross(t.normal, v);
    }

    /**
     * Vertex lists come first, then triangle sides, and door edges last, because setNodeDoorAdj
     * reads the winged edges that setTriAdjacency creates.
     */
    private void setAdjacency() {
        setVertAdjacency();
        setTriAdjacency();
        setNodeDoorAdj();
    }

    private void setVertAdjacency() {
        for (Map.Entry<Integer, List<Tri>> e : d_vertTriAdj.entrySet()) {
            List<Tri> te = e.getValue();
            Tri[] alltris = te.toArray(new Tri[te.size()]);

            d_verts.get(e.getKey()).setAdjacency(alltris);
        }
    }

    /**
     * For each node with two or more door or exit-door edges, keeps a single connected chain:
     * first the edges of one door pair, then the longest chain among those. Rejected edges get
     * boundary data and are reported as a LIGHT error with kept and lost lengths. The kept edges
     * are then oriented by orderDoorEdges; a node with one edge is left as it was added.
     */
    private void validateEdgeData(List<Error> errors, IUnitSrc unitSrc) {
        Map<ANode, List<MEdge>> nodeEdges = new LinkedIdentityHashMap<>();
        for (Map.Entry<MEdge, EdgeData> edged : d_edgeData.entrySet()) {
            EdgeData ed = edged.getValue();
            MEdge e = edged.getKey();
            // Only types 1 and 3 take part; boundary edges and all other types are skipped.
            if (ed.type != 1 && ed.type != 3) {
                continue;
            }

            List<MEdge> adjEdges = nodeEdges.get(ed.node);
            if (adjEdges == null) {
                adjEdges = new ArrayList<>(1);
                nodeEdges.put(ed.node, adjEdges);
            }

            adjEdges.add(e);
        }

        // Identifies a door edge by the pair built from its node's DoorQueue getR1 and getR2; a
        // door node without a DoorQueue hits the assertion.
        Function<MEdge, UnorderedPair> doorPairOf = e -> {
            EdgeData ed = d_edgeData.get(e);
            ANode n = ed.node;
            if (n != null && n.doorQueue != null) {
                DoorQueue dq = n.doorQueue;
                return new UnorderedPair(dq.getR1(), dq.getR2());
            }

            assert false;
            return null;
        };

        for (Map.Entry<ANode, List<MEdge>> neds : nodeEdges.entrySet()) {
            Collection<MEdge> eges = neds.getValue();
            if (eges.size() <= 1) {
                continue;
            }

            /* First: search for multiple door pairs */
            Map<UnorderedPair, Double> pairDepthMap = new LinkedHashMap<>();
            for (MEdge e : eges) {
                UnorderedPair dpair = doorPairOf.apply(e);
                assert dpair != null;

                // Sums squared 2D lengths per pair, not plain lengths. Example: two edges of
                // length 1 for pair P give 2, and one edge of length 1.5 for pair Q gives 2.25, so
                // Q's edge is kept and P's two are rejected.
                pairDepthMap.merge(dpair, length2dSq(e), Double::sum);
            }

            List<MEdge> badEdges = new ArrayList<>();

            if (pairDepthMap.size() > 1) {
                Map.Entry<UnorderedPair, Double> biggestDepth =
                        pairDepthMap.
                                entrySet().
                                stream().
                                max((me1, me2) -> me1.getValue().compareTo(me2.getValue())).
                                orElse(null);

                assert biggestDepth != null;

                List<MEdge> newEdges = new ArrayList<>();
                for (MEdge e : eges) {
                    UnorderedPair dpair = doorPairOf.apply(e);
                    if (!dpair.equals(biggestDepth.getKey())) {
                        badEdges.add(e);
                    } else {
                        newEdges.add(e);
                    }
                }

                /* But at least SOME edges remain */
                assert !newEdges.isEmpty();

                eges = newEdges;
            }

            /* Second: search for bad edges */
            ToDoubleFunction<Collection<MEdge>> totalLength = edges ->
                    edges.stream().mapToDouble(e -> length2d(e)).sum();
            // A single remaining edge needs no chain search.
            if (eges.size() > 1) {
                LinkedHashMap<Integer, TempVertex> vertGraph = buildVertGraph(eges);

                /* Search for all chains */
                List<Pair<Set<MEdge>, Double>> chains = new ArrayList<>();
                Set<MEdge> visited = new IdentityHashSet<>();
                // Each connected group is handled once, since all its edges go into visited
                // together; each group contributes its longest chain and that chain's total 2D
                // length.
                for (MEdge e : eges) {
                    if (visited.contains(e)) {
                        continue;
                    }

                    Set<MEdge> connectedEdges = findConnectedEdges(e, vertGraph);
                    visited.addAll(connectedEdges);

                    /* Search for the longest chain */
                    Set<MEdge> chain = findLongestChain(connectedEdges);

                    chains.add(new Pair<>(chain, totalLength.applyAsDouble(chain)));
                }

                /* Search for the biggest chain */
                Pair<Set<MEdge>, Double> biggestChain = chains.stream().
                        max((p1, p2) -> Double.compare(p1.v2, p2.v2)).
                        get();

                // Edges outside the overall longest chain are rejected, including whole other
                // groups.
                for (MEdge e : eges) {
                    if (!biggestChain.v1.contains(e)) {
                        badEdges.add(e);
                    }
                }

                /* And only keep the biggest chain */
                eges = biggestChain.v1;
            }

            // Swapping in the shared boundary data means these sides no longer count as door edges
            // in getWingedEdge and setNodeDoorAdj.
            if (!badEdges.isEmpty()) {
                for (MEdge be : badEdges) {
                    d_edgeData.put(be, d_boundaryED);
                }

                double lostArea = totalLength.applyAsDouble(badEdges);
                double remainingArea = totalLength.applyAsDouble(eges);

                String desc = String.format(
                        Intl.intl("Door, \"%s\", formed invalid edge connections."),
                        neds.getKey().name);
                String sug = String.format(
                        Intl.intl("Only keeping edges that form the longest valid connection. " +
                                "Kept length = %1$s" +
                                ", lost length = %2$s."),
                        format(remainingArea, SI.METER, unitSrc),
                        format(lostArea, SI.METER, unitSrc));
                // The error points at the edges that were kept, not at the rejected ones.
                errors.add(new Error(ErrorLevel.LIGHT, desc, sug, (MObj[]) theUtil.toArray(eges)));
            }

            // Runs even when nothing was rejected, so every multi-edge door chain gets one walking
            // direction.
            orderDoorEdges(eges);
        }
    }

    /**
     * Maps each endpoint index to a TempVertex holding its incident edges, in first-seen order,
     * which fixes where later searches start.
     */
    private static LinkedHashMap<Integer, TempVertex> buildVertGraph(Collection<MEdge> edges) {
        LinkedHashMap<Integer, TempVertex> vertMap = new LinkedHashMap<>();
        for (MEdge e : edges) {
            TempVertex tv1 = vertMap.computeIfAbsent(e.i1, i -> new TempVertex(i));
            tv1.edges.add(e);
            TempVertex tv2 = vertMap.computeIfAbsent(e.i2, i -> new TempVertex(i));
            tv2.edges.add(e);
        }
        return vertMap;
    }

    /**
     * Breadth-first search over shared vertices; vertGraph must hold the endpoints of every
     * reachable edge. Returns e1's whole connected group, with e1 first.
     */
    private static Set<MEdge> findConnectedEdges(MEdge e1, Map<Integer, TempVertex> vertGraph) {
        Set<MEdge> connectedEdges = new LinkedIdentityHashSet<>();
        Deque<MEdge> edge1Q = new ArrayDeque<>();
        edge1Q.add(e1);
        connectedEdges.add(e1);

        while (!edge1Q.isEmpty()) {
            MEdge e = edge1Q.removeFirst();
            for (MEdge ee2 : vertGraph.get(e.i1).edges) {
                if (connectedEdges.add(ee2)) {
                    edge1Q.addLast(ee2);
                }
            }
            for (MEdge ee2 : vertGraph.get(e.i2).edges) {
                if (connectedEdges.add(ee2)) {
                    edge1Q.addLast(ee2);
                }
            }
        }

        return connectedEdges;
    }

    /**
     * Returns the group unchanged if no vertex joins more than two edges, since it is then already
     * a simple chain or loop. Otherwise it grows branch paths depth first, from each end vertex
     * or, with no ends, from every edge at every branching vertex, and returns the path with the
     * largest total 2D length, traced from its last step back to the root.
     */
    private Set<MEdge> findLongestChain(Set<MEdge> edges) {
        Map<Integer, TempVertex> vertGraph = buildVertGraph(edges);
        /* First, check to see if it's a simple chain or a loop by searching
         * for vertices with 3 or more edges */
        Set<TempVertex> multiTvs = theUtil.filter(vertGraph.values(), tv -> tv.edges.size() > 2);
        if (multiTvs.isEmpty()) {
            return edges; // it's a simple chain, no need to filter
        }

        /* Disconnect the edges at multi-segment vertices. Make sure the
         * resulting edge connects to either 1 or 0 edges at each vertex */
        /* Find end vertices */
        Set<TempVertex> endVerts = theUtil.filter(vertGraph.values(), tv -> tv.edges.size() == 1);
        Deque<DoorBranchNode> nodeQ = new ArrayDeque<>();

        if (!endVerts.isEmpty()) { // chain
            for (TempVertex ev : endVerts) {
                /* Find the longest set of edges without connecting more than
                 * 2 edges at each vertex */
                DoorBranchNode n = new DoorBranchNode(ev, ev.edges.iterator().next());
                nodeQ.add(n);
            }
        } else { // loop
            for (TempVertex sv : multiTvs) {
                for (MEdge e : sv.edges) {
                    DoorBranchNode n = new DoorBranchNode(sv, e);
                    nodeQ.add(n);
                }
            }
        }

        List<DoorBranchNode> terminalNodes = new ArrayList<>(); // ends without children
        // nodeQ works as a stack, so each path is extended depth first, and every DoorBranchNode
        // shares its parent's prefix instead of copying it.
        while (!nodeQ.isEmpty()) {
            DoorBranchNode cn = nodeQ.removeLast();
            TempVertex tv = cn.nextVert(vertGraph);
            if (tv.edges.size() == 1) {
                /* Terminal */
                terminalNodes.add(cn);
                continue;
            }

            // A non-null result means an edge earlier on this path already touches tv, so going on
            // would reuse a vertex. If that edge is the root's, the path ends at cn; otherwise it
            // ends at cn's parent and drops cn, and a cn without a parent adds nothing.
            DoorBranchNode pn = cn.find(tv);
            if (pn != null) {
                if (pn.parent == null) { // reached a starting node
                    terminalNodes.add(cn);
                } else if (cn.parent != null) {
                    /* We re-met at some other branch that already met earlier.
                     * Add this to the terminal nodes instead */
                    terminalNodes.add(cn.parent);
                }
                continue;
            }

            // Branches into every other edge at tv, skipping the edge just walked.
            for (MEdge e : tv.edges) {
                if (e == cn.edge) {
                    continue; // no backtracking
                }

                DoorBranchNode child = new DoorBranchNode(cn, tv, e);
                nodeQ.addLast(child);
            }
        }

        /* Find the longest chain */
        DoorBranchNode longestEnd =
                terminalNodes.stream().
                        max((n1, n2) -> Double.compare(n1.totalDist, n2.totalDist)).
                        orElse(null);
        // Collects edges from the longest terminal back to the root; if no terminal exists,
        // longestEnd is null and the set stays empty.
        Set<MEdge> longestChain = new LinkedIdentityHashSet<>();
        for (DoorBranchNode node = longestEnd; node != null; ) {
            longestChain.add(node.edge);
            node = node.parent;
        }

        assert buildVertGraph(longestChain).values().stream().allMatch(v -> v.edges.size() <= 2) :
                "The resulting door edges must connect to exactly one or zero edges at each endpoint";

        return longestChain;
    }

    /**
     * Walks the chain from a vertex with one edge, or from the first vertex for a loop, and marks
     * in d_reverseEdges each edge the walk crosses from i2 to i1. The edges must form a chain with
     * at most two edges per vertex, as the assertion checks.
     */
    private void orderDoorEdges(Collection<MEdge> edges) {
        Map<Integer, TempVertex> vertGraph = buildVertGraph(edges);
        TempVertex tv = vertGraph.values().stream().filter(v -> v.edges.size() == 1).findFirst().
                orElse(vertGraph.values().iterator().next());

        Set<MEdge> orderedEdges = new IdentityHashSet<>();
        /* Start at an end vertex, if there is one, and walk along the chain. */
        for (; ; ) {
            assert tv.edges.size() <= 2;

            TempVertex nextTv = null;
            for (MEdge e : tv.edges) {
                // Skips the edge the walk arrived by; when every edge at tv is already ordered,
                // nextTv stays null and the walk stops, which also ends a loop back at its start.
                if (!orderedEdges.add(e)) {
                    continue;
                }

                int nextIx;
                // Example: an edge with i1 = 3 and i2 = 8 reached at vertex 8 is walked from 8 to
                // 3, so it is recorded as reversed and the walk moves on to 3.
                if (tv.ix == e.i2) {
                    nextIx = e.i1;
                    /* Reverse this edge so it follows the walking direction */
                    d_reverseEdges.add(e);
                } else {
                    nextIx = e.i2;
                }

                nextTv = vertGraph.get(nextIx);
                break;
            }

            if (nextTv == null) {
                break;
            }

            tv = nextTv;
        }
    }

    /**
     * Squared distance in the XY plane; Z is ignored, so a sloped edge counts only its length in
     * plan.
     */
    private double length2dSq(MEdge e) {
        Vertex v1 = d_verts.get(e.i1);
        Vertex v2 = d_verts.get(e.i2);
        return dist2dSq(v1.p, v2.p);
    }

    final double length2d(MEdge e) {
        return Math.sqrt(length2dSq(e));
    }

    private static double dist2dSq(Point3d p1, Point3d p2) {
        double dx = p1.x - p2.x, dy = p1.y - p2.y;
        return dx * dx + dy * dy;
    }

    /**
     * Gives each Tri its three winged edges in the order of its stored sides v0-v1, v1-v2, v2-v0;
     * the counter pairs each key with the Tri at the same sorted position.
     */
    private void setTriAdjacency() {
        int t = 0;
        for (MTri mt : d_triInfo.keySet()) {
            Tri tri = d_tris.get(t);
            tri.setAdjacency(getWingedEdge(tri, mt.v[0], mt.v[1]),
                    getWingedEdge(tri, mt.v[1], mt.v[2]),
                    getWingedEdge(tri, mt.v[2], mt.v[0]));

            ++t;
        }
    }

    /**
     * Groups winged edges of odd type (doors and exit doors) by their node. It also hands each
     * such edge to the node of every adjacent triangle that is that node or, per ANode.isAdjacent,
     * next to it. Each door node then receives its edges in head-to-tail order before
     * finalizeDoors, and the triangle nodes collected along the way are finalized afterwards.
     */
    private void setNodeDoorAdj() {
        Map<ANode, List<WingedEdge>> nodeDoor = new LinkedIdentityHashMap<>();
        Set<ANode> doorNodes = new LinkedIdentityHashSet<>();
        for (WingedEdge we : d_wingedEdges.values()) {
            EdgeData ed = we.data;
            if ((ed.type & 1) > 0) {
                List<WingedEdge> full = nodeDoor.computeIfAbsent(ed.node,
                        k -> new ArrayList<>());
                full.add(we);

                for (Tri t : we.getAdjTris()) {
                    if (ed.node == t.node || ed.node.isAdjacent(t.node)) {
                        t.node.addDoorEdge(we);
                        doorNodes.add(t.node);
                    }
                }
            }
        }

        for (Map.Entry<ANode, List<WingedEdge>> me : nodeDoor.entrySet()) {
            ANode n = me.getKey();

            /* Order the edges so that the first edge's starting vertex and the
             * last edge's ending vertex form the connecting edges of the door. */
            for (WingedEdge we : sortDoorEdges(me.getValue())) {
                n.addDoorEdge(we);
            }

            n.finalizeDoors();
        }
        doorNodes.forEach(ANode::finalizeDoors);
    }

    /**
     * Orders door edges head to tail by their v1 and v2. It starts at a vertex that has a single
     * edge beginning there, or else at the first edge's v1. The edges are expected to run head to
     * tail already, and the assertions check that the result covers every edge and links each v2
     * to the next v1.
     */
    private static Collection<WingedEdge> sortDoorEdges(List<WingedEdge> edges) {
        if (edges.size() == 1) {
            return edges;
        }

        Map<Vertex, List<WingedEdge>> vertEdge = getVertEdgeAdjacency(edges);

        Vertex firstVertex = vertEdge.entrySet().stream().
                /* The first vertex is the one that's only associated with one
                 * edge and that edge starts at it */
                        filter(e -> (e.getValue().size() == 1 &&
                        e.getValue().iterator().next().v1() == e.getKey())).
                        map(e -> e.getKey()).
                        findFirst().
                        /* Otherwise fall back to the start of the first edge */
                        orElse(edges.get(0).v1());
        List<WingedEdge> orderedEdges = new ArrayList<>();

        Vertex v = firstVertex;
        // Example: edges A-B and B-C give A one edge, B two and C one. Starting at A, the walk
        // takes A-B, then B-C, finds no edge starting at C and stops.
        do {
            Vertex nextV = null;
            for (WingedEdge we : vertEdge.get(v)) {
                if (we.v1() == v) {
                    orderedEdges.add(we);
                    nextV = we.v2();
                    break;
                }
            }

            v = nextV;
        }
        while (v != firstVertex && v != null);

        assert new IdentityHashSet<>(orderedEdges).size() == edges.size();
        assert vertEdge.get(orderedEdges.get(0).v1()).size() == 1 :
                "The first vertex must be connected to only one door edge";
        assert vertEdge.get(orderedEdges.get(orderedEdges.size() - 1).v2()).size() == 1 :
                "The last vertex must be connected to only one door edge";
        assert IntStream.range(1, orderedEdges.size()).
                allMatch(i -> orderedEdges.get(i).v1() == orderedEdges.get(i - 1).v2()) :
                "The second vertex of each edge must be the same as the first vertex of the next edge";

        return orderedEdges;
    }

    /**
     * Maps each endpoint, compared by identity, to the edges touching it, in input order.
     */
    private static LinkedIdentityHashMap<Vertex, List<WingedEdge>> getVertEdgeAdjacency(
            Collection<WingedEdge> edges) {
        LinkedIdentityHashMap<Vertex, List<WingedEdge>> vertEdge = new LinkedIdentityHashMap();
        for (WingedEdge we : edges) {
            List<WingedEdge> wes = vertEdge.computeIfAbsent(we.v1(), v -> new ArrayList<>(2));
            wes.add(we);
            wes = vertEdge.computeIfAbsent(we.v2(), v -> new ArrayList<>(2));
            wes.add(we);
        }
        return vertEdge;
    }

    /**
     * Converts the point from metres to the caller's unit and prints each coordinate with the
     * given DecimalFormat pattern plus the unit name; with "0.0#", 2 prints as 2.0 and 1.234 as
     * 1.23.
     */
    private static String formatPoint3d(Point3d p, String fmt, IUnitSrc unitSrc) {
        UnitPoint3D up3d = getUPoint3D(p, unitSrc);
        String unit = up3d.getUnit().toString();
        DecimalFormat df = new DecimalFormat(fmt);

        return String.format("(%s %s, %s %s, %s %s)",
                df.format(up3d.x()), unit,
                df.format(up3d.y()), unit,
                df.format(up3d.z()), unit);
    }

    private static UnitPoint3D getUPoint3D(Point3d p, IUnitSrc unitSrc) {
        Unit unit = unitSrc.getUnit();
        return UnitPoint3D.convert(p, SI.METER, unit);
    }

    /**
     * Converts val from the unit it is given in to the caller's unit before formatting it with
     * that unit.
     */
    private static String format(double val, Unit from, IUnitSrc unitSrc) {
        return Global.format(UnitDouble.convert(val, from, unitSrc.getUnit()), unitSrc.getUnit());
    }

    /** An object that an error can refer to. */
    public interface MObj {
    }

    /**
     * Ordering and duplicate detection go only through key; v and uv are kept for building the Tri
     * and are never compared.
     */
    public static class MTri implements MObj, Comparable<MTri> {
        MTri(List<Vertex> verts, int i, int j, int k, int[] uv) {
            v = new int[]{i, j, k};
            this.uv = uv;

            // Position of the smallest index, for example 1 for (5, 2, 7). In the key, the last two
            // vertices are then ordered by point, so both windings of a triangle give the same key;
            // v keeps the given winding, which the adjacency tests rely on.
            int minVertIndex = 0;
            if (i > j || i > k) {
                if (j < k) {
                    minVertIndex = 1;
                } else {
                    minVertIndex = 2;
                }
            }

            rotate(v, minVertIndex);

            rotate(this.uv, minVertIndex);
            key = v.clone();
            // Two vertices at equal points are left in their rotated order.
            if (compare(key[1], key[2], verts) > 0) {
                int tmp = key[1];
                key[1] = key[2];
                key[2] = tmp;
            }
        }

        @Override
        public int compareTo(MTri mt) {
            // Integer subtraction cannot overflow here, because vertex indexes are non-negative
            // and smaller than the list size.
            int cmp = key[0] - mt.key[0];
            if (cmp != 0) {
                return cmp;
            }

            cmp = key[1] - mt.key[1];
            if (cmp != 0) {
                return cmp;
            }

            return key[2] - mt.key[2];
        }

        private final int[] key;
        public final int[] v; // vertex index
        public final int[] uv;
    }

    /**
     * Undirected vertex pair whose public constructor stores the lexicographically smaller point
     * as i1. equals and hashCode ignore direction; reverse builds the opposite direction without
     * re-sorting.
     */
    public static class MEdge implements MObj, Comparable<MEdge> {
        MEdge(List<Vertex> verts, int ii1, int ii2) {
            assert ii1 != ii2 : "The 2 indexes cannot be the same";

            // Example: if vertex 5 lies at (0,0,0) and vertex 2 at (1,0,0), MEdge(5, 2) stores i1
            // = 5 and i2 = 2.
            if (compare(ii1, ii2, verts) < 0) {
                i1 = ii1;
                i2 = ii2;
            } else {
                i1 = ii2;
                i2 = ii1;
            }
        }

        /**
         * Keeps the given order; only reverse uses it, to build an edge that runs against point
         * order.
         */
        private MEdge(int ii1, int ii2) {
            i1 = ii1;
            i2 = ii2;
        }

        @Override
        public int compareTo(MEdge e) {
            int comp = i1 - e.i1;
            if (comp != 0) {
                return comp;
            }

            return i2 - e.i2;
        }

        // A reversed edge is equal to the original one
        @Override
        public int hashCode() {
            return Math.min(i1, i2) * 31 + Math.max(i1, i2);
        }

        @Override
        public boolean equals(Object o) {
            MEdge e = (MEdge) o;
            return (i1 == e.i1 && i2 == e.i2) || (i1 == e.i2 && i2 == e.i1);
        }

        public MEdge reverse() {
            return new MEdge(i2, i1);
        }

        public final int i1, i2;
    }

    /**
     * Vertex in a door-edge graph: its index and its incident edges, held by identity.
     */
    private static class TempVertex {
        TempVertex(int index) {
            ix = index;
        }

        final int ix;
        final Set<MEdge> edges = new LinkedIdentityHashSet<>();
    }

    /**
     * Per-triangle attributes held until buildTris copies them into a Tri.
     */
    private static class TriInfo {
        TriInfo(ANode node, Tri.Terrain terrain) {
            this.node = node;
            this.terrain = terrain;
        }

        final ANode node;
        final Tri.Terrain terrain;
    }

    /**
     * One step in a branch path of findLongestChain: the edge walked from vertex prevVertIx, the
     * step before it, and totalDist, the path's 2D length so far. Example: a root edge of length 2
     * followed by a child edge of length 3 gives the child a totalDist of 5.
     */
    private class DoorBranchNode {
        private DoorBranchNode(TempVertex cv, MEdge e) {
            this.parent = null;
            this.edge = e;
            this.totalDist = length2d(e);
            this.prevVertIx = cv.ix;
        }

        private DoorBranchNode(DoorBranchNode parent, TempVertex cv, MEdge e) {
            this.parent = parent;
            this.edge = e;
            this.totalDist = length2d(e) + parent.totalDist;
            this.prevVertIx = cv.ix;
        }

        /**
         * Returns the end of the edge away from where the step started; for edge (4, 9) entered at
         * 4 it returns vertex 9.
         */
        TempVertex nextVert(Map<Integer, TempVertex> vertGraph) {
            int nextVertIx = edge.i1 == prevVertIx ? edge.i2 : edge.i1;
            return vertGraph.get(nextVertIx);
        }

        /**
         * Walks the ancestors upward from the parent and returns the first whose edge touches cv,
         * or null once it passes the root without a match.
         */
        DoorBranchNode find(TempVertex cv) {
            Predicate<DoorBranchNode> p = bn -> bn == null || bn.edge.i1 == cv.ix || bn.edge.i2 == cv.ix;
            DoorBranchNode cur = parent;
            while (!p.test(cur)) {
                cur = cur.parent;
            }
            return cur;
        }

        DoorBranchNode parent;
        final MEdge edge;
        final int prevVertIx;
        final double totalDist;
    }

    /**
     * Key that lets both triangles on a side find the same winged edge. Vertices are ordered by
     * Vertex.compareTo, so orientation does not matter, and data is compared by identity, so sides
     * with different EdgeData stay separate; hashCode leaves out data, which keeps it consistent
     * with equals.
     */
    private static class WEdgeKey {
        WEdgeKey(WingedEdge e) {
            if (e.v1().compareTo(e.v2()) < 0) {
                this.v1 = e.v1();
                this.v2 = e.v2();
            } else {
                this.v1 = e.v2();
                this.v2 = e.v1();
            }

            this.data = e.data;
        }

        @Override
        public int hashCode() {
            return v1.hashCode() * 31 + v2.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            WEdgeKey k = (WEdgeKey) obj;
            return v1 == k.v1 && v2 == k.v2 && data == k.data;
        }

        final Vertex v1, v2;
        final EdgeData data;
    }

    /**
     * Problem found by finish: its severity, description, suggested remedy and the mesh objects
     * involved, held in a fixed-size list from Arrays.asList.
     */
    public static class Error {
        Error(ErrorLevel level, String desc, String sug, MObj... ms) {
            this.level = level;
            this.msg = desc;
            this.fix = sug;
            this.offendingObjs = Arrays.asList(ms);
        }

        public final ErrorLevel level;
        public final String msg; // description
        public final String fix; // suggestion
        public final List<MObj> offendingObjs;
    }

    /**
     * In this class, validateEdgeAdjacency raises MODERATE and validateEdgeData raises LIGHT.
     */
    public enum ErrorLevel {
        CRITICAL,
        MODERATE,
        LIGHT
    }
}
