/*
 * Holds a navigation mesh of vertices, winged edges and triangles, indexed by an R-tree over
 * triangle bounding boxes, and answers geometric queries on it: point location, line traces that
 * chain edge crossings, swept circle or polygon hit tests, line-of-sight searches for nearby
 * edges, and obstruction distances between two points. The constructor collects the distinct
 * vertices, finds the boundary edges and builds the R-tree; serialization writes vertex and
 * triangle adjacency after the default fields and rebuilds the transient index on read. A second
 * layer keeps, per agent radius, "trimmed" tables of the still-passable intervals of each
 * shrinkable edge and door. The shrink methods must run before the shortened-edge and door lookups
 * return anything. The reshrink methods then update those tables in place, spread over an
 * MTProcessor built lazily from the first KB passed in.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.geom.Util.CopLineLine;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.util.IdSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.RandomAccess;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.geometry.search.Relation;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.mtproc.MTProcessor.Schedule;
import thunderheadeng.util.theUtil;

/**
 * Navigation mesh.
 */
public class Mesh implements Serializable {
    static final long serialVersionUID = 1;
    private static final Logger LOGGER = Logger.getLogger(Mesh.class.getName());

    private final Param d_param;
    /**
     * Distinct vertices gathered from the edges and tris, sorted by ascending id.
     */
    private final Vertex[] d_verts;
    private final WingedEdge[] d_edges;
    /**
     * Edges for which isBoundary() held when the mesh was constructed; this array is never
     * recomputed afterwards.
     */
    private final WingedEdge[] d_boundaryEdges;
    private final Tri[] d_tris;
    /**
     * Trimmed tables keyed by padding radius. Lookups use ceilingEntry, so a query is answered by
     * the smallest cached radius at or above it.
     */
    private NavigableMap<Double, TrimInfo> d_trimmedMeshes;
    /**
     * Snapshot list of d_trimmedMeshes entries for indexed parallel work. It is cleared whenever
     * new radii are put, and recreated in readObject because transient fields come back null.
     */
    private transient CachedValue<List<Map.Entry<Double, TrimInfo>>> d_cachedTrimmedMeshEntries;
    private double d_tModified = 0;
    /**
     * Transient spatial index of every tri's bounding box, rebuilt by generateTriFinder after
     * construction and deserialization.
     */
    private transient RTree<Tri> d_triFinder;
    /**
     * Length of the diagonal of the R-tree's overall bounding box; getCrossedEdgesImpl uses it to
     * place a default trace end point beyond the model.
     */
    private transient Double d_cachedModelExtents = null;
    /**
     * Created on the first getMtProc call and reused; never serialized.
     */
    private transient MTProcessor d_mtproc = null;
    /**
     * Distance tolerance shared by the side tests, capsule intersections and t comparisons below.
     */
    private static final double TRI_EPSILON = 1e-6;

    /**
     * Builds the arrays in the iteration order of the given collections, except the vertices,
     * which are re-sorted by id. The R-tree must be built only after d_tris is set, which is why
     * generateTriFinder comes last.
     */
    public Mesh(Param param, Collection<WingedEdge> edges, Collection<Tri> tris) {
        d_cachedTrimmedMeshEntries = new CachedValue<>();
        d_param = param;

        // create verts
        LinkedIdentityHashSet<Vertex> verts = new LinkedIdentityHashSet<>();
        // Both edge endpoints and tri corners are added; the identity-based set keeps each shared
        // Vertex object once while keeping first-seen order.
        for (final WingedEdge edge : edges) {
            verts.add(edge.base.n1);
            verts.add(edge.base.n2);
        }
        for (Tri tri : tris) {
            for (int i = 0; i < 3; i++)
                verts.add(tri.v[i]);
        }
        d_verts = verts.toArray(new Vertex[verts.size()]);
        Arrays.sort(d_verts, Comparator.comparing(v -> v.id));

        // create edges
        d_edges = edges.toArray(new WingedEdge[edges.size()]);

        // Edges and tris keep the caller's order; edge ids are used elsewhere as indices into
        // per-radius tables of length d_edges.length.
        d_tris = tris.toArray(new Tri[tris.size()]);
        // find boundary edges
        {
            // Sized for the worst case where every edge is a boundary.
            ArrayList<WingedEdge> boundaryEdges = new ArrayList<>(d_edges.length);
            for (WingedEdge edge : d_edges) {
                if (edge.isBoundary()) {
                    boundaryEdges.add(edge);
                }
            }
            d_boundaryEdges = boundaryEdges.toArray(new WingedEdge[boundaryEdges.size()]);
        }

        // Also sets d_cachedModelExtents, which getCrossedEdgesImpl reads.
        generateTriFinder();
        // Starts with no trimmed tables, so getShortenedEdges returns null until
        // shrinkInternalEdgesFromBoundary(Collection) runs.
        d_trimmedMeshes = new TreeMap<>();
    }

    /**
     * Lazily creates one processor using the thread count from Engine and the first kb's thread
     * pool; later calls return that same processor whatever kb is passed.
     */
    private MTProcessor getMtProc(KB kb) {
        if (d_mtproc == null)
            d_mtproc = new MTProcessor(Engine.getNumProcThreads(), Schedule.GUIDED, kb.getThreadPool());
        return d_mtproc;
    }

    public Param getParam() {
        return d_param;
    }

    /**
     * Inserts every tri's bounding box, then records the model diagonal; e.g. a model box from
     * (0,0,0) to (30,40,0) gives extents 50.
     */
    private void generateTriFinder() {
        d_triFinder = new RTree<>();
        for (Tri tri : d_tris) {
            AABox bb = tri.getBoundingBox();
            d_triFinder.insert(bb, tri);
        }
        AABox model = d_triFinder.getBoundingBox();
        d_cachedModelExtents = model.getMin().distance(model.getMax());
    }

    /**
     * Adjacency is written separately, each vertex's first and then each tri's; readObject must
     * read in exactly this order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        for (Vertex v : d_verts)
            v.writeAdjacency(s);
        for (Tri t : d_tris)
            t.writeAdjacency(s);
    }

    /**
     * Transient fields are null after defaultReadObject, so the R-tree, model extents and entry
     * cache are rebuilt here; d_mtproc stays null until the next getMtProc.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        for (Vertex v : d_verts)
            v.readAdjacency(s);
        for (Tri t : d_tris)
            t.readAdjacency(s);
        generateTriFinder();
        d_cachedTrimmedMeshEntries = new CachedValue<>();
    }

    public double dtModified() {
        return d_tModified;
    }

    public void markModified(double t) {
        d_tModified = t;
    }

    public WingedEdge[] getBoundaryEdges() {
        return d_boundaryEdges;
    }

    /**
     * For every tri whose normal z is not non-negative within 1e-12, sets flag bit 2 on it and
     * submits a background task that flags with bit 1 the nearby connected tris. The radius is
     * fetched from findZ at most once, lazily, and only if such a tri exists; it is squared so
     * distances can be compared without square roots. The one-element array lets the lambdas read
     * a value assigned after their creation point.
     */
    public void initTriFlags(DoubleSupplier findZ) {
        final double[] radiusSq = { Double.NaN };
        ExecutorService ex = null;
        for (final Tri tri : d_tris) {
            if (!theUtil.ge0(tri.normal.z, 1e-12)) {
                // tri is pointing partially or fully "down"
                // find all patches of connected tris that are near the tri
                tri.flags |= 2;
                // NaN marks that the radius has not been fetched yet.
                if (Double.isNaN(radiusSq[0])) {
                    // radius comes from the supplier, compared squared
                    radiusSq[0] = findZ.getAsDouble();
                    radiusSq[0] *= radiusSq[0];
                }

                // The pool is created only when the first downward tri is found, so meshes without
                // one start no threads.
                if (ex == null) {
                    ex = Executors.newFixedThreadPool(Engine.getNumProcThreads());
                }
                ex.submit(() -> {
                    markTrisNearInverseTri(tri, radiusSq[0]);
                });
            }
        }
        if (ex != null) {
            ex.shutdown();
            try {
                // Blocks until every submitted task ends; if interrupted, the stack trace is
                // printed and the method returns without waiting further.
                ex.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            }
            catch (InterruptedException ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Flood fill from invertedTri across shared edges, flagging each reached tri, including
     * invertedTri itself, with bit 1. A neighbor is pushed only if the shared edge lies within
     * sqrt(radiusSq) of invertedTri in xy, so the fill stops at the first edge beyond the radius.
     * Each neighbor is tested once, since visited is updated on discovery rather than when popped.
     */
    private static void markTrisNearInverseTri(Tri invertedTri, double radiusSq) {
        Set<Tri> visited = new IdentityHashSet<>();
        visited.add(invertedTri);
        Deque<Tri> workingSet = new ArrayDeque<>();
        workingSet.push(invertedTri);
        while (!workingSet.isEmpty()) {
            Tri tri = workingSet.pop();
            // Several tasks can reach the same tri, so the flag update is made under that tri's
            // lock.
            synchronized (tri) {
                tri.flags |= 1;
            }
            for (int i = 0; i < 3; i++) {
                final WingedEdge edge = tri.eu[i].wedge;
                Tri nb = edge.getAdjTri(tri);
                if (nb == null)
                    continue;
                if (visited.add(nb)) {
                    // Measures the crossed edge, not the neighbor tri itself, against invertedTri.
                    double distSq = distSqToTri(edge, invertedTri);
                    if (distSq <= radiusSq)
                        workingSet.push(nb);
                }
            }
        }
    }

    /**
     * Get min dist between edge and tri. For each edge of tri, finds nearest
     * pt on edge and tri edge. Takes min of these dists.
     * 
     * @param edge
     * @param tri
     * @return
     */
    private static double distSqToTri(WingedEdge edge, Tri tri) {
        // Works in the xy plane only: both segments are flattened to z = 0 for the
        // nearest-parameter search, and only x and y of the resulting points are compared. If edge
        // is one of tri's own edges the distance is 0 at once.
        double best = Double.MAX_VALUE;
        final double t[] = new double[2];
        for (int i = 0; i < 3; i++) {
            final WingedEdge e = tri.eu[i].wedge;
            if (e == edge)
                return 0;
            Inter3D.getNearestTLinesegLineSeg(
                    edge.p1().x, edge.p1().y, 0, edge.p2().x, edge.p2().y, 0,
                    e.p1().x, e.p1().y, 0, e.p2().x, e.p2().y, 0,
                    1e-9, t);
            Point3d p1 = edge.get(t[0]);
            Point3d p2 = e.get(t[1]);
            double d = Util2D.distanceSq(p1.x, p1.y, p2.x, p2.y);
            if (d < best)
                best = d;
        }
        return best;
    }

    /**
     * If the line through pt1 towards pt2 intersects any tri, returns that tri and
     * sets pt to the pt of intersection. If multiple tris are intersected, returns
     * the one closest to pt1. Otherwise, returns null.
     * 
     * @param pt
     * @param pt1
     * @param pt2
     * @return
     */
    public Tri getTri(Point3d pt, Point3d pt1, Point3d pt2) {
        // Scans every tri linearly rather than using the R-tree. Hits are keyed by squared
        // distance from pt1 so the first key is the nearest; two tris hit at exactly the same
        // distance keep only the later one.
        TreeMap<Double, TriPoint> inters = new TreeMap<>();
        Vector3d axis = Inter.normalize(Inter.vector(pt1, pt2));
        for (Tri tri : d_tris) {
            Point3d p = lineTriIntersection(pt1, axis, tri);
            if (p != null) {
                TriPoint tp = new TriPoint(tri, p);
                inters.put(pt1.distanceSquared(p), tp);
            }
        }
        if (inters.isEmpty())
            return null;
        else {
            TriPoint tp = inters.values().iterator().next();
            pt.set(tp.p);
            return tp.tri;
        }
    }

    public List<Tri> findTris(final ITest<AABox> test) {
        return findTris(test, Filters.acceptAll(Tri.class));
    }

    /**
     * Returns the filtered tris in the order the R-tree visits them.
     */
    public List<Tri> findTris(final ITest<AABox> test, final Predicate<Tri> filter) {
        final List<Tri> results = new ArrayList<>();
        d_triFinder.find(test, new RTree.Visitor<AABox, Tri>() {
            @Override
            public void visitData(AABox bb, Tri data) {
                if (filter.test(data))
                    results.add(data);
            }
        });
        return results;
    }

    /**
     * Find edges whose bounding boxes pass the test.
     * 
     * @param test
     * @return
     */
    public Collection<WingedEdge> findEdges(final ITest<AABox> test) {
        return findEdges(test, Filters.acceptAll(WingedEdge.class));
    }

    /**
     * Candidate edges come from tris whose boxes pass the test, and each edge's own endpoint box
     * is then tested again. An accepted edge is skipped when met again from its other tri; a
     * rejected one may be retested there, with the same result.
     */
    public Collection<WingedEdge> findEdges(final ITest<AABox> test, final Predicate<WingedEdge> filter) {
        List<Tri> tris = findTris(test);
        Set<WingedEdge> edges = new IdentityHashSet<>();
        AABox bb = new AABox();
        for (Tri tri : tris) {
            for (int i = 0; i < 3; i++) {
                WingedEdge e = tri.eu[i].wedge;
                if (edges.contains(e))
                    continue;
                if (!filter.test(e))
                    continue;
                // The box is reused, so it must be cleared before each edge.
                bb.reset();
                bb.add(e.p1());
                bb.add(e.p2());
                if (test.test(bb).positive) {
                    edges.add(e);
                }
            }
        }
        return edges;
    }

    /**
     * Finds a tri that contains the point. Returns null if no tri is found.
     *
     * @param p
     * @return
     */
    public Tri getTri(final Point3d p) {
        // The one-element array lets the visitor store its result. Throwing CancellationException
        // aborts the R-tree walk at the first containing tri, so when p lies on a shared edge the
        // tri returned depends on visit order.
        final Tri[] result = { null };
        try {
            d_triFinder.find(new ITest<AABox>() {
                @Override
                public Relation test(AABox bb) {
                    return Inter3D.ptBoxIntersectTest(p, bb);
                }
            }, new RTree.Visitor<AABox, Tri>() {
                @Override
                public void visitData(AABox bb, Tri tri) {
                    if (tri.contains(p, 0)) {
                        result[0] = tri;
                        throw new CancellationException();
                    }
                }
            });
        }
        catch (CancellationException ex) {
        }
        return result[0];
    }

    /**
     * Returns all Tris containing p.
     *
     * @param p
     * @return
     */
    public List<Tri> getTris(final Point3d p) {
        // Unlike getTri(Point3d), visits every box containing p, so a point on a shared edge or
        // vertex yields every tri containing it.
        final List<Tri> result = new ArrayList<>(2);
        d_triFinder.find(new ITest<AABox>() {
            @Override
            public Relation test(AABox bb) {
                return Inter3D.ptBoxIntersectTest(p, bb);
            }
        }, new RTree.Visitor<AABox, Tri>() {
            @Override
            public void visitData(AABox bb, Tri tri) {
                if (tri.contains(p, 0))
                    result.add(tri);
            }
        });

        return result;
    }

    /**
     * Boxes are pruned by their squared distance to p, then each tri is kept if its convex polygon
     * is within rad of p; e.g. rad 2 keeps tris at squared distance up to 4.
     */
    public List<Tri> getTris(final Point3d p, final double rad) {
        final List<Tri> result = new ArrayList<>(2);
        d_triFinder.find(new ITest<AABox>() {
            @Override
            public Relation test(AABox target) {
                double d2 = Inter3D.distSqPtBox(p, target);
                return d2 <= rad * rad ? Relation.INSIDE : Relation.OUTSIDE;
            }
        }, new RTree.Visitor<AABox, Tri>() {
            @Override
            public void visitData(AABox target, Tri tri) {
                double dsq = Inter3D.distSqPtCPoly(p, tri.convPoly);
                if (dsq <= rad * rad)
                    result.add(tri);
            }
        });

        return result;
    }

    /**
     * Finds all boundary edges within the given radius and 'sees' (line-of-sight)
     * the given point (from the given start tri). Filters by pathFilter.
     * 
     * @param startTri
     * @param fromPt
     * @param startNode
     * @param radius
     * @param pathFilter
     * @return
     */
    public List<EdgeDist> getCloseBoundaries(Tri startTri, Point3d fromPt, ANode startNode, double radius,
            Predicate<PathChange> pathFilter) {
        return getCloseBoundaries(startTri, fromPt, startNode, radius, radius, pathFilter);
    }

    /**
     * Finds all boundary edges within the given radius and 'sees' (line-of-sight)
     * the given point (from the given start tri). Filters by pathFilter.
     * 
     * @param startTri
     * @param fromPt
     * @param startNode
     * @param edgeRadius
     * @param vertRadius
     * @param pathFilter
     * @return
     */
    public List<EdgeDist> getCloseBoundaries(Tri startTri, Point3d fromPt, ANode startNode, double edgeRadius,
            double vertRadius, Predicate<PathChange> pathFilter) {
        // acceptBoundaries turns the path filter into one that passes boundary edges and
        // transitions the filter rejects.
        return getCloseEdges(startTri, fromPt, startNode, edgeRadius, vertRadius, acceptBoundaries(pathFilter));

    }

    /**
     * Finds all edges within the given radius and 'sees' (line-of-sight) the given
     * point (from the given start tri). Filters by pathFilter.
     * 
     * @param startTri
     * @param fromPt
     * @param startNode
     * @param radius
     * @param pathFilter
     * @return
     */
    public List<EdgeDist> getCloseEdges(Tri startTri, Point3d fromPt, ANode startNode, double radius,
            Predicate<PathChange> pathFilter) {
        return getCloseEdges(startTri, fromPt, startNode, radius, radius, pathFilter);
    }

    /**
     * Collects every reported edge and sorts them by EdgeDist's natural ordering.
     */
    public List<EdgeDist> getCloseEdges(Tri startTri, Point3d fromPt, ANode startNode, double edgeRadius,
            double vertRadius, Predicate<PathChange> pathFilter) {
        List<EdgeDist> results = new ArrayList<>();
        getCloseEdges(startTri, fromPt, startNode, edgeRadius, vertRadius, pathFilter, results::add);
        if (!results.isEmpty()) {
            Collections.sort(results);
        }
        return results;
    }

    /**
     * Breadth-first walk outward from startTri over tris, reporting edges within edgeRadius in xy
     * that pass pathFilter. Tris reached only past vertRadius are never entered, vertical and
     * boundary edges are never crossed, and pivot vertices (ends of vertical edges) constrain
     * which edges stay in line of sight. An edgeRadius of 0 reports nothing, whatever vertRadius
     * is.
     */
    public void getCloseEdges(Tri startTri, final Point3d fromPt, ANode startNode, double edgeRadius,
            double vertRadius, Predicate<PathChange> pathFilter, Consumer<EdgeDist> onEdge) {
        if (edgeRadius == 0) {
            return;
        }

        double vertRadiusSq = vertRadius * vertRadius;
        double edgeRadiusSq = edgeRadius * edgeRadius;

        // Tris whose edges have been fully processed; a neighbor in this set is not re-entered.
        Set<Tri> closeTris = new IdSet<>();
        Deque<CloseEdgeNode> openEdges = new ArrayDeque<>();
        // The start node has no entry edge and no recorded pivot sides.
        openEdges.add(new CloseEdgeNode(null, startTri, Collections.emptyMap()));
        PathChange pathChange = new PathChange();
        // Pivot directions keyed by a vertex's xy position, so both ends of a vertical edge, which
        // share x and y, share one direction from fromPt.
        Map<EPoint2d, Vector2d> outerDirs = new ListMap<>();
        // Reused lookup key to avoid allocating per query; a copy is made whenever a key is
        // stored.
        EPoint2d tmpPt = new EPoint2d();
        Vector2d[] vertDirs = new Vector2d[3];
        while (!openEdges.isEmpty()) {
            final CloseEdgeNode edgeNode = openEdges.remove();
            for (int i = 0; i < 3; i++) {
                Vertex vert = edgeNode.tri.v[i];
                double dsq = distsq2d(vert.p, fromPt);
                // A null entry means the vertex is out of range or has no pivot direction, which
                // later removes any pivot constraint at that end of the edge.
                if (dsq > vertRadiusSq) {
                    // discard vert
                    vertDirs[i] = null;
                }
                else {
                    tmpPt.set(vert.p.x, vert.p.y);
                    Vector2d vertDir = outerDirs.get(tmpPt);
                    // A direction already stored for this xy position is reused even when this
                    // vertex itself is not a pivot.
                    if (vertDir == null && isPivotVert(vert)) {
                        vertDir = new Vector2d(vert.p.x - fromPt.x, vert.p.y - fromPt.y);
                        Util2D.safeNormalize(vertDir, 1.0e-9);
                        outerDirs.put(new EPoint2d(tmpPt), vertDir);
                    }
                    vertDirs[i] = vertDir;
                }
            }

            // add unvisited nbrs to open set
            for (int i = 0; i < 3; i++) {
                Tri nb = edgeNode.tri.t[i];
                final WingedEdgeUse edgeUse = edgeNode.tri.eu[i];
                WingedEdge e = edgeUse.wedge;
                // The edge this node was entered through is not examined again.
                if (e == edgeNode.edge)
                    continue;
                if (nb != null && closeTris.contains(nb)) {
                    continue;
                }
                double edsq = nearestDistToEdgeSq(fromPt, e);
                // Pruning uses vertRadius, so with vertRadius larger than edgeRadius the search
                // spreads past edges it will report.
                if (edsq > vertRadiusSq) {
                    continue;
                }
                // A vertical edge has zero xy length; it skips the pivot test, is never crossed,
                // and its near tri is chosen from startTri.
                boolean vertical = isVertical(e);
                Map<EPoint2d, PivotVert> nbOuterDirs = Collections.emptyMap();
                if (!vertical) {
                    // if both verts are pivots, require them to be relative to same pivot
                    Vector2d dir1 = vertDirs[i];
                    // dir1 belongs to edgeUse.n1() and dir2 to edgeUse.n2(); each is tested with
                    // the edge's other end as the sighted point.
                    Vector2d dir2 = vertDirs[(i + 1) % 3];
                    if (dir1 != null || dir2 != null) {
                        // at least one vert is a pivot
                        nbOuterDirs = new ListMap<>();
                        // Both ends must pass; either failure drops the edge entirely, so it is
                        // neither reported nor crossed.
                        if (testPivot(edgeNode.pivotSides, nbOuterDirs, fromPt, dir1, e, edgeUse.n1(), edgeUse.n2().p,
                                tmpPt)) {
                            if (!testPivot(edgeNode.pivotSides, nbOuterDirs, fromPt, dir2, e, edgeUse.n2(),
                                    edgeUse.n1().p, tmpPt)) {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                }

                // The near tri is the one on fromPt's side of the edge; for a single-tri edge it
                // is that tri.
                Tri whichSide = vertical ? null : whichSide(e, fromPt);
                Tri nearTri;
                if (whichSide != null) {
                    nearTri = e.getAdjTri(whichSide);
                }
                else if (e.isInternal()) {
                    // side unknown, so arbitrarily assume we are traveling from startTri
                    nearTri = e.getAdjTri(startTri);
                }
                else {
                    // For an edge with one tri whose side is unknown, the tri is picked through
                    // the edge's node adjacent to startNode.
                    nearTri = e.getTri(e.getAdjNode(startNode));
                }
                // The same PathChange instance is refilled for each test.
                if (edsq <= edgeRadiusSq && pathFilter.test(pathChange.set(nearTri, e))) {
                    onEdge.accept(new EdgeDist(e, edsq, nearTri));
                }
                // The neighbor inherits the pivot sides gathered for this edge, so later edges
                // must stay on the same sides of those pivots.
                if (nb != null && !vertical && !e.isBoundary()) {
                    CloseEdgeNode nbEdge = new CloseEdgeNode(e, nb, nbOuterDirs);
                    openEdges.add(nbEdge);
                }
            }

            // Closing only after all three edges are handled lets this tri's edges reach neighbors
            // first and stops them from coming back.
            closeTris.add(edgeNode.tri);
        }
    }

    /**
     * True if any tri around v has an edge that ends at v and is vertical.
     */
    private static boolean isPivotVert(Vertex v) {
        for (Tri t : v.t) {
            for (int i = 0; i < 3; i++) {
                WingedEdge e = t.eu[i].wedge;
                if ((e.v1() == v || e.v2() == v) && isVertical(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Vertical means the endpoints coincide in xy within 1e-9 on the squared length; e.g. (1,2,0)
     * to (1,2,3) has squared length 0 and is vertical.
     */
    private static boolean isVertical(WingedEdge e) {
        Point3d p1 = e.p1();
        Point3d p2 = e.p2();
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return theUtil.eq0(dx * dx + dy * dy, 1e-9);
    }

    /**
     * Checks that the edge end v, as seen from p, lies on a consistent side of the pivot ray outer
     * and records that side in newPivotDirs. A null outer means no pivot here, so the test passes
     * and records nothing. With outer = (1,0), p at the origin and otherPt at (0,1), side = 1·1 −
     * 0·0 = 1, so the side is true. A side that flips against a side recorded earlier at this
     * position fails unless it belongs to the same pivot vertex.
     */
    private static boolean testPivot(Map<EPoint2d, PivotVert> prevPivotDirs,
            Map<EPoint2d, PivotVert> newPivotDirs, Point3d p, Vector2d outer, WingedEdge e, Vertex v,
            Point3d otherPt, EPoint2d tmpPt) {
        if (outer == null)
            return true;
        tmpPt.set(v.p.x, v.p.y);
        PivotVert prev = prevPivotDirs.get(tmpPt);

        // test edge pivot criteria:
        // -if prev is null, any non-zero side is allowed
        // -otherwise,
        // --if side is 0, use prev side
        // --require side to agree with prev side, unless the pivot vert is the same
        Boolean whichSide;
        // The sign shows which side of outer otherPt lies on, as seen from p.
        double side = whichSide(p, outer, otherPt);
        if (!theUtil.eq0(side, 1e-9)) {
            whichSide = side > 0;
            if (prev != null && whichSide.booleanValue() != prev.dir) {
                if (prev.vert != v) {
                    return false;
                }
                // use prev side
                whichSide = prev.dir;
            }
        }
        else {
            // adopt side of prev
            whichSide = prev != null ? Boolean.valueOf(prev.dir) : null;
        }

        if (whichSide != null) {
            // The first pivot seen at a position stays its owner for all later checks.
            Vertex pivot = prev != null ? prev.vert : v;
            newPivotDirs.put(new EPoint2d(tmpPt), new PivotVert(pivot, whichSide));
        }
        return true;
    }

    /**
     * Returns the 2d cross of dir with the normalized vector from,to; its sign
     * tells the side of to relative to dir.
     * 
     * @param from
     * @param dir
     * @param to
     * @return
     */
    private static double whichSide(Point3d from, Vector2d dir, Point3d to) {
        // The offset is normalized only when it is not tiny; a near-zero offset stays as it is, so
        // the cross product comes out near zero and counts as "on the line".
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dsq = dx * dx + dy * dy;
        if (theUtil.gt0(dsq, 1.0e-9)) {
            final double il = 1 / Math.sqrt(dsq);
            dx *= il;
            dy *= il;
        }
        return Util2D.cross(dir.x, dir.y, dx, dy);
    }

    /**
     * Squared distance in xy only; z is ignored.
     */
    private static double distsq2d(Point3d a, Point3d b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        return dx * dx + dy * dy;
    }

    /**
     * Returns the tri on pt's side of edge, or null when pt lies on the edge line within
     * TRI_EPSILON. An edge with one tri returns that tri whatever pt is; a positive side picks t1.
     */
    private static Tri whichSide(WingedEdge edge, Point3d pt) {
        if (edge.t1 == null) {
            return edge.t2;
        }
        else if (edge.t2 == null) {
            return edge.t1;
        }
        else {
            double which = edge.whichSide(pt, TRI_EPSILON);
            if (which == 0) {
                // on line
                return null;
            }
            else if (which > 0) {
                return edge.t1;
            }
            else {
                return edge.t2;
            }
        }
    }

    /**
     * Squared xy distance from fromPt to the nearest point of e's segment.
     */
    private static double nearestDistToEdgeSq(Point3d fromPt, WingedEdge e) {
        final Point3d p1 = e.base.n1.p;
        final Point3d p2 = e.base.n2.p;
        return Inter2D.distSqToNearestPtOnLineSeg(p1.x, p1.y, p2.x, p2.y, fromPt.x, fromPt.y);
    }

    /**
     * Decides whether contact with e at tmin stops the motion. For a point (radius 0), contact
     * behind the start does not block; otherwise the edge blocks if it is a boundary or filter
     * rejects the move into t2. For a body, a passable transition into the tri on dir's side, or
     * along the edge, does not block. Otherwise it blocks if dir heads into the wall normal, or,
     * when no normal is found, if dir is not parallel to the edge.
     */
    private static boolean isBoundaryHit(WingedEdge e, Predicate<PathChange> filter, PathChange pathChange, Tri t2,
            Point3d p, Vector3d dir, double radius, double tmin) {
        if (radius == 0) {
            // A negative tmin means the point touched e behind the start, which cannot block
            // forward motion.
            if (theUtil.lt0(tmin, TRI_EPSILON)) {
                return false;
            }
            else if (theUtil.eq0(tmin, TRI_EPSILON)) {
                // When starting on the edge, the tri that dir moves into replaces the given t2 for
                // the filter test.
                double s = e.whichSide(dir, 1.0e-9);
                if (s != 0) {
                    // p is near edge, use the tri on the side we are moving to
                    t2 = e.getTri(s);
                }
            }
            return e.isBoundary() || !filter.test(pathChange.set(t2, e));
        }
        double s = e.whichSide(dir, 1.0e-9);
        if (s == 0) {
            if (!e.isBoundary() && filter.test(pathChange.set(null, e))) {
                // colinear edge transition
                return false;
            }
        }
        else {
            Tri nb = e.getTri(s);
            if (!e.isBoundary() && filter.test(pathChange.set(nb, e))) {
                return false;
            }
        }
        Pair<Vector3d, Point3d> wallNorm = Util.getWallNorm(e, p);
        if (wallNorm == null) {
            return s != 0;
        }
        else {
            // Blocks when the xy dot product with the wall normal is negative within 1e-6, that
            // is, when moving into the wall.
            return theUtil.lt0(wallNorm.v1.x * dir.x + wallNorm.v1.y * dir.y, 1e-6);
        }
    }

    /**
     * Unboxes the cached value set by generateTriFinder.
     */
    public double getModelExtents() {
        return d_cachedModelExtents;
    }

    /**
     * Best-first search from startTri for the earliest blocking edge along dir, sweeping the
     * agent's enclosing circle, or its polygon, against each edge segment to get entry and exit
     * times in units of dir. Each blocking hit lowers maxT, pruning farther edges. Non-blocking
     * edges lead to their neighbor unless it is absent or the edge is an exit. Returns a BOUNDARY
     * crossing at the earliest t, clamped to at least 0, or null.
     */
    public EdgeCrossing getBoundaryHit(Tri startTri, Point3d fromPt, Vector3d dir, Predicate<PathChange> filter,
            double maxT, IAgentBodyShape agentShape) {
        final double radius = agentShape.getEnclosingRadius();

        double[] ts = new double[2];
        Set<Tri> visited = new IdentityHashSet<>();
        // Tris are ordered by QueuedTri's ordering, built from the squared xy distance from fromPt
        // to the entered edge.
        PriorityQueue<QueuedTri> queue = new PriorityQueue<>();
        WingedEdge earliestBlock = null;
        double earliestTOfBlock = Double.MAX_VALUE;
        queue.add(new QueuedTri(startTri, 0));
        visited.add(startTri);
        // Converts the distance tolerance into t units; e.g. a dir of length 2 gives 5e-7.
        final double TEPS = TRI_EPSILON / dir.length(); // epsilon in units of t
        PathChange pathChange = new PathChange();
        boolean isPoly = agentShape instanceof PolygonShape;
        while (!queue.isEmpty()) {
            Tri t = queue.remove().tri;
            for (int i = 0; i < 3; i++) {
                Tri nb = t.t[i];
                // A neighbor is marked visited the first time any edge to it is examined, even if
                // that edge is then not swept, so it cannot later be entered through another edge.
                if (nb != null && !visited.add(nb))
                    continue;
                final WingedEdgeUse e = t.eu[i];
                if (!isPoly) {
                    if (!movingSphereLineSegIsect2d(fromPt, radius, dir, e.wedge.base.n1.p, e.wedge.base.n2.p, ts,
                            TRI_EPSILON))
                        continue;
                }
                else {
                    // The circle test runs on a copy and serves only as a first filter; the
                    // polygon test then writes the times actually used.
                    double[] tsPoly = { ts[0], ts[1] };
                    if (!movingSphereLineSegIsect2d(fromPt, radius, dir, e.wedge.base.n1.p, e.wedge.base.n2.p, tsPoly,
                            TRI_EPSILON))
                        continue;

                    if (!movingPolygonLineSegIsect2d(e.wedge, (PolygonShape) agentShape, dir, ts, TRI_EPSILON)) {
                        continue;
                    }
                }

                double tmin = ts[0];
                final double tmax = ts[1];
                // Contacts starting at or after maxT, ending before the start, or, for a body,
                // ending exactly at the start are ignored.
                if (theUtil.ge(tmin, maxT, TEPS))
                    continue;
                if (theUtil.lt0(tmax, TEPS))
                    continue;
                if (theUtil.eq0(tmax, TEPS) && radius != 0)
                    continue;
                if (isBoundaryHit(e.wedge, filter, pathChange, nb, fromPt, dir, radius, tmin)) {
                    if (tmin < earliestTOfBlock) {
                        // The comparison above uses the raw tmin while the stored t is clamped;
                        // e.g. tmin −0.1 is stored as 0.
                        earliestTOfBlock = Math.max(0, tmin);
                        earliestBlock = e.wedge;
                        if (earliestTOfBlock < maxT)
                            maxT = earliestTOfBlock;
                    }
                }
                else if (nb == null || e.wedge.isExit()) {
                    continue;
                }
                else {
                    queue.add(new QueuedTri(nb, nearestDistToEdgeSq(fromPt, e.wedge)));
                }
            }
        }
        // A hit is reported only if it lies within the final maxT.
        if (earliestBlock == null || earliestTOfBlock > maxT) {
            return null;
        }
        else {
            return new EdgeCrossing(null, earliestBlock, null, null, null, null, earliestTOfBlock,
                    EdgeCrossing.Type.BOUNDARY);
        }
    }

    /**
     * The edge is passed as a two-point convex polygon for the polygon sweep.
     */
    public static boolean movingPolygonLineSegIsect2d(WingedEdge e, PolygonShape poly, Vector3d dir, double[] ts,
            double epsilon) {
        Point3d[] pts = { e.p1(), e.p2() };
        return Inter.movingCPolyCPoly2d(poly.getPoints(), dir, pts, ts, epsilon);
    }

    /**
     * Tests whether a moving pt in a vertical unbounded space is intersecting a
     * lineseg.
     * 
     * @param fromPt
     * @param radius
     * @param dir
     * @param p1
     * @param p2
     * @param ts     [OUT] if intersection occurs, the t of pt on line when it first
     *               enters segment, and the t of the pt on line when it last
     *               intersects the line.
     * @param epsilon
     * @return
     */
    public static boolean movingSphereLineSegIsect2d(Point3d fromPt, final double radius, Vector3d dir, Point3d p1,
            Point3d p2, double[] ts, double epsilon) {
        // With radius 0 the entry and exit times are the same single crossing time.
        if (radius == 0) {
            // pt movement (radius 0): ray/lineseg intersection in the xy plane
            Point3d copp = Inter.copRayLineSeg(new Point3d(fromPt.x, fromPt.y, 0), new Vector3d(dir.x, dir.y, 0),
                    new Point3d(p1.x, p1.y, 0), new Point3d(p2.x, p2.y, 0), ts, epsilon);
            if (copp != null) {
                ts[1] = ts[0];
            }
            return copp != null;
        }

        // The segment becomes a capsule centered at its midpoint in the z = 0 plane, with the
        // normalized segment direction as its axis; the ray is flattened to z = 0 as well.
        double x0 = fromPt.x;
        double y0 = fromPt.y;
        double horizZ = 0;
        double capCtrX = (p1.x + p2.x) * 0.5;
        double capCtrY = (p1.y + p2.y) * 0.5;
        double segDx = p2.x - p1.x;
        double segDy = p2.y - p1.y;
        double capAxisX;
        double capAxisY;
        double capAxisZ = 0;
        double capCtrZ = 0;
        double capAxisLen = Math.sqrt(segDx * segDx + segDy * segDy);
        if (capAxisLen != 0) {
            double il = 1.0 / capAxisLen;
            capAxisX = segDx * il;
            capAxisY = segDy * il;
        }
        else {
            // degenerate segment: use a unit vertical axis
            capAxisY = 0;
            capAxisX = 0;
            // A zero-length segment gets a vertical axis of length 1, so in the xy plane the
            // capsule is just a disc of the given radius around the point.
            capAxisZ = 1;
            capAxisLen = 1;
        }
        if (!Inter3D.rayCapsuleIsect(x0, y0, horizZ, dir.x, dir.y, 0,
                capCtrX, capCtrY, capCtrZ, capAxisX, capAxisY, capAxisZ, capAxisLen, radius, ts, epsilon))
            return false;
        // Equal entry and exit times mean the ray only grazes the capsule, which is not counted as
        // a hit.
        if (theUtil.eq(ts[0], ts[1], epsilon)) {
            // ray is tangent to capsule
            return false;
        }
        return true;
    }

    /**
     * Sweeps a circle of the given radius along p1→p2, using dir = p2 − p1 so that t from 0 to 1
     * spans the segment. Times are clamped into [0, 1]: e.g. (−0.3, 0.4) becomes (0, 0.4), while
     * (1.2, 1.5) collapses to (1, 1) and returns null as tangent.
     */
    private static double[] lineSegCapsuleIsect2d(Point3d p1, Point3d p2, final Point3d v1, final Point3d v2,
            final double radius, double epsilon) {
        Vector3d dir = Inter.vector(p1, p2);
        double[] ts = { 0, 0 };
        if (!movingSphereLineSegIsect2d(p1, radius, dir, v1, v2, ts, epsilon))
            return null;
        thunderheadeng.geometry.Util.clampTs(ts, 0, 1);
        if (theUtil.eq(ts[0], ts[1], epsilon)) // tangent
            return null;
        assert (ts[0] < ts[1]);
        return ts;
    }

    /**
     * Finds all edges that are crossed by the line segment from fromPt in the given
     * dir, in order, from startTri. Filters crossed edges by filter.
     * 
     * @param startTri
     * @param fromPt
     * @param dir
     * @param filter
     * @return
     * @throws CrossedEdgesException 
     */
    public EdgeCrossing getCrossedEdges(Tri startTri, Point3d fromPt, Vector3d dir, Predicate<PathChange> filter,
            double maxT) throws CrossedEdgesException {
        // Logs the failure before rethrowing it to the caller.
        try {
            return getCrossedEdgesImpl(startTri, fromPt, dir, null, null, filter, maxT);
        }
        catch (CrossedEdgesException ex) {
            LOGGER.log(Level.SEVERE, ex.toString(), ex);
            throw ex;
        }
    }

    public EdgeCrossing getCrossedEdges(Tri startTri, Point3d fromPt, Tri destTri, Point3d destPt,
            Predicate<PathChange> filter) throws CrossedEdgesException {
        // Same start and end tri means there is nothing to cross.
        if (startTri == destTri)
            return null;
        try {
            Vector3d dir = Util3D.vector(fromPt, destPt);
            // The direction is normalized here; maxT is then replaced inside the implementation
            // because it is Double.MAX_VALUE.
            Util3D.safeNormalize(dir, 0);
            return getCrossedEdgesImpl(startTri, fromPt, dir, destTri, destPt, filter, Double.MAX_VALUE);
        }
        catch (CrossedEdgesException ex) {
            LOGGER.log(Level.SEVERE, ex.toString(), ex);
            throw ex;
        }
    }

    /**
     * Depth-first trace from startTri along the line from fromPt to traceEndPt, linking each
     * crossed edge to the previous crossing. It returns the chain at the first terminal crossing
     * or on entering the destination, and null if startTri is already the destination. It throws
     * CrossedEdgesException when the tris run out first.
     */
    private EdgeCrossing getCrossedEdgesImpl(Tri startTri, Point3d fromPt, Vector3d dir, final Tri destTri,
            final Point3d destPt, Predicate<PathChange> filter, double maxT) throws CrossedEdgesException {
        if (maxT == Double.MAX_VALUE) {
            // Default trace length is 1.5 model diagonals; e.g. extents 100 and |dir| 2 give maxT
            // 75, putting the end point 150 from fromPt.
            maxT = getModelExtents() * 1.5 / dir.length();
        }

        final Point3d traceEndPt = destPt != null ? destPt : Util3D.linePoint(fromPt, dir, maxT);
        Predicate<Tri> destRes;
        if (destTri != null) {
            // if destTri is given, test directly against that
            assert traceEndPt != null;
            // With a known destination tri, arrival is checked by identity rather than by point
            // containment.
            destRes = t -> t == destTri;
        }
        else {
            // otherwise, use containsExact on the trace end pt
            destRes = t -> t.containsExact(traceEndPt);
        }

        if (destRes.test(startTri)) {
            return null;
        }

        double[] t = new double[2];
        Set<Tri> visited = new IdentityHashSet<>();
        // Used as a stack through push and pop, so the most recently crossed neighbor is expanded
        // first.
        Deque<EdgeCrossNode> queue = new ArrayDeque<>();
        queue.add(new EdgeCrossNode(startTri, null));
        PathChange pathChange = new PathChange();

        while (!queue.isEmpty()) {
            EdgeCrossNode train = queue.pop();
            Tri tri = train.tri;
            if (!visited.add(tri))
                continue;
            else {
                for (int i = 0; i < 3; i++) {
                    Tri nb = tri.t[i];
                    if (nb != null && visited.contains(nb)) {
                        continue;
                    }
                    WingedEdgeUse e = tri.eu[i];
                    final CopLineLine cop;
                    if (train.crossing == null) {
                        // first crossing: segment test
                        cop = Util.copLineSegLineSegExact(fromPt, traceEndPt, e.wedge.base.n1.p, e.wedge.base.n2.p, t);
                    }
                    else {
                        // later crossings: line test
                        cop = Util.copLineLineSegExact(fromPt, traceEndPt, e.wedge.base.n1.p, e.wedge.base.n2.p, t);
                    }
                    if (cop == CopLineLine.INTERSECT) {
                        // Converts the segment parameter into units of dir by scaling with maxT;
                        // e.g. with the default end point, t[0] = 0.2 and maxT = 75 give tp = 15.
                        // Crossings behind the start are clamped to 0.
                        double tp = t[0] * maxT;
                        if (tp < 0) {
                            tp = 0;
                        }
                        double s = t[1];
                        Point3d fp = Util3D.linesegPoint(e.wedge.base.n1.p, e.wedge.base.n2.p, s);
                        EdgeCrossing.Type type;
                        // note: nb may be null
                        if (isBoundaryHit(e.wedge, filter, pathChange, nb, fromPt, dir, 0, tp)) {
                            type = EdgeCrossing.Type.BOUNDARY;
                        }
                        else {
                            // non-blocking edge
                            type = e.wedge.isExit() ? EdgeCrossing.Type.EXIT : EdgeCrossing.Type.CROSS;
                        }

                        // create crossing even if nb==null, using the current tri
                        Tri exitTri = nb != null ? nb : tri;
                        // Each crossing keeps a link to the one before it, forming the chain that
                        // finalizeCrossings completes.
                        final EdgeCrossing crossing = new EdgeCrossing(train.crossing, e.wedge, fp, exitTri,
                                traceEndPt, new Vector3d(dir), tp, type);

                        if (type.terminal || destRes.test(nb)) {
                            crossing.finalizeCrossings();
                            return crossing;
                        }
                        else if (train.crossing == null && t[0] == 0.0) {
                            // first crossed edge touched at the start pt: skip it if the trace end pt
                            // lies on the other side of it
                            final Point3d p1 = e.n1().p;
                            final Point3d p2 = e.n2().p;
                            if (PreciseGeom.orient2d(p1.x, p1.y, p2.x, p2.y, traceEndPt.x, traceEndPt.y) > 0.0) {
                                continue;
                            }
                        }
                        queue.push(new EdgeCrossNode(nb, crossing));
                    }
                    else if (cop == CopLineLine.COLINEAR) {
                        // An edge running along the trace is not crossed, and its neighbor is
                        // marked visited so it is not entered later either.
                        visited.add(nb);
                    }
                }
            }
        }
        // Reached only when no crossing was terminal and no destination tri was entered.
        throw new CrossedEdgesException();
    }

    /**
     * Accepts every transition; returns null both when the trace fails and when the start tri
     * already contains the end point.
     */
    public EdgeCrossing getCrossedEdgesNoEx(Tri tri, Point3d fromPt, Vector3d dir, double maxT) {
        try {
            return getCrossedEdgesImpl(tri, fromPt, dir, null, null, Predicates.alwaysTrue(), maxT);
        }
        catch (CrossedEdgesException ex) {
            return null;
        }
    }

    /**
     * Intersects the line with the tri's plane, then keeps the point only if the tri contains it
     * exactly.
     */
    static Point3d lineTriIntersection(Point3d from, Vector3d dir, Tri tri) {
        final Point3d[] lp = new Point3d[1];
        lp[0] = Inter.linePlane(from, dir, tri.plane, 0.0);
        if (lp[0] == null)
            return null;
        return (tri.containsExact(lp[0])) ? lp[0] : null;
    }

    /**
     * Negation of {@link #rejectBoundaries(Predicate)}.
     */
    public static Predicate<PathChange> acceptBoundaries(Predicate<PathChange> pathChangeFilter) {
        // By De Morgan, a change is accepted when its edge is a boundary or when the given filter
        // rejects it.
        return rejectBoundaries(pathChangeFilter).negate();
    }

    private static Predicate<PathChange> rejectBoundaries(Predicate<PathChange> pathChangeFilter) {
        return Predicates.and(PathFilters.filterEdges(EdgeFilters.rejectAllBoundaries()), pathChangeFilter);
    }

    /**
     * Tests whether the path from pt1 to pt2 is obstructed for an agent of the
     * given radius.
     * 
     * @param pt1
     * @param pt2
     * @param radius
     * @param filter
     * @return
     */
    public boolean isPathObstructed(TriPoint pt1, TriPoint pt2, double radius, Predicate<WingedEdge> filter) {
        return isPathObstructed(pt1.tri, pt1.p, pt2.tri, pt2.p, radius, filter);
    }

    /**
     * Returns the tri of e on the side given by dir, or null if dir is along e.
     */
    public static Tri whichSide(WingedEdge e, Vector3d dir, double epsilon) {
        double side = e.whichSide(dir, epsilon);
        if (side == 0)
            return null;
        return side > 0 ? e.t1 : e.t2;
    }

    public boolean isPathObstructed(Tri tri1, Point3d p1, Tri tri2, Point3d p2, double radius,
            Predicate<WingedEdge> filter) {
        // Any finite obstruction distance counts as obstructed.
        return Double.isFinite(getPathObstructionDist(tri1, p1, tri2, p2, radius, filter));
    }

    public double getPathObstructionDist(TriPoint pt1, TriPoint pt2, double radius, Predicate<WingedEdge> filter) {
        return getPathObstructionDist(pt1.tri, pt1.p, pt2.tri, pt2.p, radius, filter);
    }

    /**
     * Returns the t along the path at which it is obstructed, or positive infinity
     * if the path is not obstructed.
     */
    public double getPathObstructionDist(Tri tri1, Point3d p1, Tri tri2, Point3d p2, double radius,
            Predicate<WingedEdge> filter) {
        // A missing start tri is treated as unobstructed.
        if (tri1 == null) {
            return Double.POSITIVE_INFINITY;
        }

        final double[] t = new double[2];
        Set<Tri> visited = new IdentityHashSet<>();

        final Vector3d dir = Util3D.vector(p1, p2);
        // dir is projected onto tri1's plane along z before normalizing, so the t values below are
        // distances along that in-plane unit direction.
        Util.projectAlongZEq(tri1.plane, dir);
        // For coincident points only the shared edge of the two tris matters: boundary or filtered
        // out gives 0, no shared edge or no second tri gives infinity.
        if (Util.safeNormalize(dir, 1.0e-9) == 0) {
            if (tri1 == tri2 || tri2 == null)
                return Double.POSITIVE_INFINITY;

            WingedEdge nb = Util.getSharedEdge(tri1, tri2);
            if (nb == null)
                return Double.POSITIVE_INFINITY;
            if (nb.isBoundary() || !filter.test(nb))
                return 0;
            return Double.POSITIVE_INFINITY;
        }

        // A nearly vertical path between different tris is obstructed at 0 unless tri1's plane z
        // component is zero.
        if (tri2 != null && tri2 != tri1 && theUtil.eq(Math.abs(dir.z), 1.0, 1.0e-12)) {
            // path is near vertical between different tris
            if (!theUtil.eq0(tri1.plane.z, 1e-12)) {
                return 0;
            }
        }

        // Constant filter: with no target tri every transition passes, so only boundaries and wall
        // normals decide hits; with a target every non-boundary transition fails the filter.
        final Predicate<PathChange> boundaryFilter = Predicates.always(tri2 == null);
        Tri endTri = null;
        double tDist = Double.POSITIVE_INFINITY;
        // Stack of (previous tri, next tri) pairs; tris are marked visited only when popped, so
        // one tri may be pushed more than once.
        Stack<Pair<Tri,Tri>> openSet = new Stack<>();
        openSet.add(new Pair<>(null, tri1));
        PathChange pathChange = new PathChange();
        while (!openSet.isEmpty()) {
            final Pair<Tri,Tri> nextPrev = openSet.pop();
            final Tri prevTri = nextPrev.v1;
            final Tri nextTri = nextPrev.v2;
            visited.add(nextTri);
            // Target reached either by identity with tri2 or, with no tri2, by p2 lying on the
            // tri's polygon; its t along the path becomes the stopping distance.
            if (tri2 != null ? nextTri == tri2 : Inter.pointOnPoly(p2, nextTri.plane, TRI_EPSILON, nextTri.v[0].p,
                    nextTri.v[1].p, nextTri.v[2].p)) {
                double ct = Util3D.tOnLine(p1, dir, p2);
                if (ct < tDist) {
                    endTri = nextTri;
                    tDist = ct;
                }
            }
            for (int i = 0; i < 3; i++) {
                final Tri nb = nextTri.t[i];
                final WingedEdgeUse e = nextTri.eu[i];
                if (nb != null && visited.contains(nb))
                    continue;
                if (e.wedge.isExit() && tri2 == null)
                    continue;
                // Sweeps the circle of the given radius along dir against the edge segment.
                if (!movingSphereLineSegIsect2d(p1, radius, dir, e.wedge.base.n1.p, e.wedge.base.n2.p, t, TRI_EPSILON))
                    continue;

                double tt0 = t[0], tt1 = t[1];
                // Edges reached at or beyond the current stopping distance cannot change the
                // result.
                if (theUtil.ge(tt0, tDist, TRI_EPSILON))
                    continue;
                // Only edges of the start tri lying wholly behind p1 are ignored.
                if (prevTri == null && theUtil.lt0(tt1, TRI_EPSILON))
                    // ignore this edge if prev tri is null and it lies behind the start
                    continue;
                if (radius != 0 && theUtil.eq0(tt1, TRI_EPSILON))
                    // if we clip the end but do not enter, ignore (matters only for nonzero radius)
                    continue;

                // Times behind the start are clamped to 0.
                if (tt1 < 0)
                    tt1 = 0;
                if (tt0 < 0)
                    tt0 = 0;
                // An edge is uncrossable if it is a boundary, an exit while heading to a target,
                // or rejected by filter; the filter rule is waived when the edge's middle t equals
                // the distance at which the end tri was reached. A confirmed hit replaces the end
                // with an obstruction at tt0.
                if (e.wedge.isBoundary() || (e.wedge.isExit() && tri2 != null) || (!filter.test(e.wedge)
                        && !(endTri != null && theUtil.eq((tt0 + tt1) * 0.5, tDist, TRI_EPSILON)))) {
                    // e is uncrossable
                    if (tt0 >= tDist)
                        continue;
                    if (isBoundaryHit(e.wedge, boundaryFilter, pathChange, nb, p1, dir, radius, tt0)) {
                        endTri = null;
                        tDist = tt0;
                        continue;
                    }
                }
                if (nb != null) {
                    // From the start tri, an edge touched at t = 0 is skipped when p2 lies to its
                    // left, since the path leaves that edge rather than crossing it.
                    if (prevTri == null && theUtil.eq0(tt0, TRI_EPSILON)) {
                        // skip this edge if moving away from it (from the start tri)
                        final Point3d p = e.n1().p;
                        final Point3d q = e.n2().p;
                        if (PreciseGeom.orient2d(p.x, p.y, q.x, q.y, p2.x, p2.y) > 0.0) {
                            continue;
                        }
                    }
                    openSet.push(new Pair<>(nextTri, nb));
                }
            }
        }
        // A target tri that was never reached yields the stopping distance found instead.
        if (tri2 != null && endTri == null) {
            // process ended without encountering end tri
            assert !Double.isInfinite(tDist);
            return tDist;
        }

        // Reaching the end means no obstruction; otherwise the earliest hit, or infinity when
        // nothing blocked.
        return endTri != null ? Double.POSITIVE_INFINITY : tDist;
    }

    /**
     * Traces the agent shape from pt along dir up to maxT, stopping at the first
     * boundary hit.
     * 
     * @param pt
     * @param dir
     * @param maxT
     * @return null if the crossed edges could not be found
     */
    public ShapeTrace traceMovingShape(TriPoint pt, Vector3d dir, Predicate<PathChange> wallFilter, double maxT,
            IAgentBodyShape agentShape) {
        // First traces the point path to see whether it ends early, then sweeps the full shape
        // within that limit. The result gives the stop position, the t reached (hit time or maxT),
        // the wall hit and any exit edge passed. Returns null if the point trace fails.
        EdgeCrossing crossedEdge;
        try {
            crossedEdge = getCrossedEdges(pt.tri, pt.p, dir, wallFilter, maxT);
        }
        catch (CrossedEdgesException ex) {
            return null;
        }
        // A terminal point crossing caps how far the shape sweep may look.
        if (crossedEdge != null && crossedEdge.type.terminal) {
            maxT = crossedEdge.t;
        }
        EdgeCrossing hit = getBoundaryHit(pt.tri, pt.p, dir, wallFilter, maxT, agentShape);
        TriPoint tp;
        WingedEdge exitEdge = null;
        if (hit == null) {
            if (crossedEdge == null) {
                // No crossing and no hit: the end point is found by tracing inside the start tri.
                tp = Util.traceInTri(pt.tri, pt.p, dir, maxT);
            }
            else {
                // The position comes from the crossing chain's enterLoc tri and its destPt; an
                // EXIT crossing is also passed back as the exit edge.
                tp = new TriPoint(crossedEdge.enterLoc.tri, crossedEdge.destPt);

                if (crossedEdge.type == EdgeCrossing.Type.EXIT) {
                    exitEdge = crossedEdge.edge;
                }
            }
        }
        else {
            // The stop position is located along the crossing chain at the hit time.
            tp = EdgeCrossing.find(pt, dir, crossedEdge, hit.t);
        }
        return new ShapeTrace(tp, hit != null ? hit.t : maxT, hit != null ? hit.edge : null, exitEdge);
    }

    /**
     * Needs a trimmed table at or above radius. A null entry means the edge was never shortened,
     * while an empty split array means it is blocked along its whole length.
     */
    public boolean isEdgeTravellable(WingedEdge e, double radius) {
        SplitEdge[] shortened = getShortenedEdges(radius);
        assert shortened != null;
        SplitEdge ours = shortened[e.id];
        if (ours == null) {
            // not split
            return true;
        }
        return ours.splits.length > 0;
    }

    /**
     * Moves pt to the closest point of the edge's passable intervals at this radius, keeping pt's
     * tri; returns null when no interval exists.
     */
    public TriPoint getUnobstructedPointOnEdge(double radius, TriPoint pt, WingedEdge edge) {
        SplitEdge se = getShortenedEdge(radius, edge);
        if (se == null) {
            // not split, so pt is unobstructed
            return pt;
        }
        Point3d closest = se.findClosest(pt.p);
        if (closest == null)
            return null;
        return new TriPoint(pt.tri, closest, edge);
    }

    public SplitEdge getShortenedEdge(double radius, WingedEdge edge) {
        SplitEdge[] shortened = getShortenedEdges(radius);
        assert shortened != null;
        return shortened[edge.id];
    }

    public TriPoint projectToMesh(Point3d pt) {
        // find all tris whose bounding boxes intersect/contain pt
        final PtBBIntersectTest test = new PtBBIntersectTest(pt);
        // A CancellationException from the traversal ends the search early and is swallowed; the
        // first entry of result.ptMap is then used.
        final PtBBIntersectResult result = new PtBBIntersectResult(pt);
        try {
            d_triFinder.find(test, result);
        }
        catch (CancellationException ex) {
        }

        if (result.ptMap.isEmpty())
            return null;

        TriPoint tp = result.ptMap.values().iterator().next();
        // The point is accepted directly unless its tri is vertical, with normal z near 0 within
        // 1e-6.
        if (!theUtil.eq0(tp.tri.plane.getNormal().z, 1e-6))
            return tp;

        // we are in a vertical tri.
        // find the nearest edge of the connected non-vertical tris
        double bestDsq = 0.0001;
        // bestDsq starts at 0.0001, so only non-boundary edges within 0.01 in xy are candidates;
        // if none qualifies the method returns null.
        Tri bestTri = null;
        int bestEdge = -1;
        double bestT = Double.NaN;

        Deque<Tri> open = new ArrayDeque<>();
        IdSet<Tri> closed = new IdSet<Tri>();

        open.push(tp.tri);
        closed.add(tp.tri);
        while (!open.isEmpty()) {
            Tri tri = open.pop();
            for (int i = 0; i < 3; i++) {
                final Tri nb = tri.eu[i].wedge.getAdjTri(tri);
                if (nb != null && closed.add(nb)) {
                    // compute edge distances if tri is not vertical
                    if (theUtil.eq0(nb.plane.getNormal().z, 1e-6)) {
                        // The search spreads only through vertical tris; a non-vertical neighbor
                        // has its edges measured but is not expanded.
                        open.push(nb);
                    }
                    else {
                        for (int j = 0; j < 3; j++) {
                            // consider non-boundary edges only
                            final WingedEdgeUse edge = nb.eu[j];
                            if (!edge.wedge.isBoundary()) {
                                final Point3d a = edge.n1().p;
                                final Point3d b = edge.n2().p;
                                final double dsq = Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, pt.x, pt.y);
                                if (dsq < bestDsq) {
                                    bestDsq = dsq;
                                    bestTri = nb;
                                    bestEdge = j;
                                    bestT =
                                            Inter2D.nearestTOnLineSeg(pt.x, pt.y, a.x, a.y, b.x, b.y);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (bestTri == null) {
            return null;
        }

        // Edge j runs from vertex j to vertex (j + 1) % 3, and bestT is the nearest parameter
        // along it.
        Point3d projPt = bestTri.eu[bestEdge].get(bestT);
        if (bestTri.containsExact(projPt))
            return new TriPoint(bestTri, projPt);

        // offset pt back into tri
        Vector3d inward;
        if (theUtil.eq0(bestT, 1e-6) || theUtil.eq(bestT, 1.0, 1e-6)) {
            // one of the verts is closest
            // offset into tri along the sum of the two edge vectors leaving the vert
            final int v;
            // bestT within 1e-6 of 0 picks the edge's start vertex; otherwise, near 1, it picks
            // the end vertex.
            if (theUtil.eq0(bestT, 1e-6)) {
                // start of edge is closest
                v = bestEdge;
            }
            else {
                // end of edge is closest
                v = ((bestEdge + 1) % 3);
            }
            final WingedEdgeUse e1 = bestTri.eu[(v + 2) % 3];
            final WingedEdgeUse e2 = bestTri.eu[v];
            final Vector3d e1V = Util3D.vector(e1.n2().p, e1.n1().p);
            final Vector3d e2V = Util3D.vector(e2.n1().p, e2.n2().p);
            // Sum of the two edge directions leaving vertex v, pointing between them into the
            // tri's corner.
            inward = Util3D.add(e1V, e2V);
            inward.normalize();
        }
        else {
            // interior of edge: offset into tri by edge normal
            final WingedEdgeUse edge = bestTri.eu[bestEdge];
            final Vector3d edgeV = Util3D.vector(edge.n1().p, edge.n2().p);
            // Normal × edge points to the edge's left in the tri's plane, which is inward when the
            // tri's edges run counterclockwise about its normal.
            inward = Util3D.cross(bestTri.normal, edgeV);
            inward.normalize();
        }

        // Tries offsets from 1e-8 up to 9e-8 along the inward direction and returns the first
        // point the tri contains exactly.
        for (int i = 1; i < 10; i++) {
            Point3d candidate = Util3D.linePoint(projPt, inward, i * 1.0e-8);
            if (bestTri.containsExact(candidate))
                return new TriPoint(bestTri, candidate);
        }
        return null;

    }

    /**
     * Points from ourPos toward p with length |p − ourPos| + |velocity|; e.g. ourPos at the
     * origin, p = (3,4,0) and a velocity of length 2 give (4.2, 5.6, 0).
     */
    private static Vector3d addToGoalDir(Point3d ourPos, Point3d p, Vector3d velocity) {
        final Vector3d v = Inter.vector(ourPos, p);
        final double len = v.length() + velocity.length();
        final Vector3d dir = new Vector3d(v);
        dir.normalize();
        dir.scale(len);
        return dir;
    }

    /**
     * Points toward the first popped point, with length equal to the whole polyline through the
     * popped points in pop order. E.g. popping (3,4,0) then (3,10,0) from the origin gives length
     * 5 + 6 = 11 along (0.6, 0.8, 0). The stack is emptied.
     */
    private static Vector3d calcGoalDir(Point3d ourPos, Stack<Point3d> posPVelsToGoal) {
        assert !posPVelsToGoal.isEmpty();
        final Point3d tp = posPVelsToGoal.pop();
        final Vector3d dir = new Vector3d();
        dir.sub(tp, ourPos);
        double len = dir.length();
        Point3d p1 = tp;
        while (!posPVelsToGoal.isEmpty()) {
            final Point3d p2 = posPVelsToGoal.pop();
            len += p1.distance(p2);
            p1 = p2;
        }
        dir.normalize();
        dir.scale(len);
        return dir;
    }

    static final Vector3d Z_NEG = new Vector3d(0, 0, -1);
    private static final Point3d ZERO_PT = new Point3d(0, 0, 0);

    /**
     * Builds a goal direction through the edge v1–v2, where v1p and v2p are offset vectors at its
     * endpoints. A zero offset at one end makes that endpoint the target; zero at both ends makes
     * the nearest point of the edge the target. Otherwise the target comes from where the two
     * offset lines meet, or the nearest point between the offset endpoints.
     */
    private static Vector3d dirToGoalThroughEdge(Point3d p, Point3d v1, Point3d v2, Vector3d v1p, Vector3d v2p,
            double fpEpsilon) {
        // Vector3d.equals compares components with a Point3d as well, so these test for a zero
        // offset.
        final boolean v1inf = v1p.equals(ZERO_PT);
        final boolean v2inf = v2p.equals(ZERO_PT);
        if (v1inf && v2inf) {
            final Point3d nearP = Inter.nearPointOnLineSeg(p, v1, v2);
            final Vector3d dir = new Vector3d();
            dir.sub(nearP, p);
            return dir;
        }
        else if (v1inf) {
            final Vector3d dir = new Vector3d();
            dir.sub(v1, p);
            return dir;
        }
        else if (v2inf) {
            final Vector3d dir = new Vector3d();
            dir.sub(v2, p);
            return dir;
        }

        assert v1p.dot(v2p) >= 0.0;

        // projection of v1 and v2 along v1p and v2p
        final Point3d v1p2 = new Point3d();
        // v1p2 and v2p2 are the endpoints moved along their offsets.
        v1p2.add(v1, v1p);
        final Point3d v2p2 = new Point3d();
        v2p2.add(v2, v2p);

        final Stack<Point3d> posPVelsToGoal = new Stack<>();
        if (v1p2.equals(v2p2)) {
            posPVelsToGoal.push(v1p2);
        }
        else {
            final Point3d p1p2 = new Point3d();
            // Parallel offset lines, judged with a tolerance scaled by the squared edge length,
            // have no meeting point, so the nearest point between the moved endpoints is used.
            if (!Inter.lineLineProximity(v1, v1p, v2, v2p, p1p2, null,
                    fpEpsilon * v1.distanceSquared(v2))) {
                // paths are parallel
                posPVelsToGoal.push(Inter.nearPointOnLineSeg(p, v1p2, v2p2));
            }
            else if (v1.distance(p1p2) <= v1p.length()) {
                // When the lines meet within |v1p| of v1, the path runs through the meeting point
                // first and then the moved v1, with the meeting point on top of the stack.
                posPVelsToGoal.push(v1p2);
                posPVelsToGoal.push(p1p2);
            }
            else {
                posPVelsToGoal.push(Inter.nearPointOnLineSeg(p, v1p2, v2p2));
            }
        }
        final Point3d midTriPt = posPVelsToGoal.peek();
        final Point3d prevFact = new Point3d();
        // If the straight path to the top target crosses the edge, that crossing point is pushed
        // on top, and calcGoalDir measures the polyline through it.
        if (Inter.lineSegLineSegProximity(v1, v2, p, midTriPt, prevFact, null, 0.0)) {
            posPVelsToGoal.push(prevFact);
            return calcGoalDir(p, posPVelsToGoal); // calculate goal dir from all the points in posPVelsToGoal + ourPos
        }
        else {
            // take the shorter of the dirs through v1 and v2
            final Vector3d dir1 = addToGoalDir(p, v1, v1p);
            // Otherwise the shorter of the two routes, through v1 or through v2, is returned.
            final Vector3d dir2 = addToGoalDir(p, v2, v2p);
            return dir1.lengthSquared() <= dir2.lengthSquared() ? dir1 : dir2;
        }

    }

    private static boolean isEdgeMergeableVert(Vertex v) {
        // reject if any boundary edge touches v
        for (Tri t : v.t) {
            // A vertex is mergeable only if no boundary edge of any tri around it ends at it.
            for (WingedEdgeUse e : t.eu) {
                if ((e.wedge.base.n1 != v && e.wedge.base.n2 != v) || !e.wedge.isBoundary())
                    continue;
                return false;
            }
        }
        return true;
    }

    private static Vertex[] mergeEdges(Vertex[] e1, Vertex[] e2) {
        // the edges must share a vert
        final Vertex v;
        // Edges are given as vertex pairs; a merge needs one shared, mergeable vertex and parallel
        // or antiparallel directions within 1e-9. E.g. (A,B) and (B,C) on one line give (A,C).
        if (e1[0] == e2[0] || e1[0] == e2[1])
            v = e1[0];
        else if (e1[1] == e2[0] || e1[1] == e2[1])
            v = e1[1];
        else {
            return null;
        }

        if (!isEdgeMergeableVert(v))
            return null;
        final Vector3d v1 = Inter.normalize(Util3D.vectorN(e1[0].p, e1[1].p));
        final Vector3d v2 = Inter.normalize(Util3D.vectorN(e2[0].p, e2[1].p));
        if (theUtil.eq(Math.abs(v1.dot(v2)), 1.0, 1e-9)) {
            final Vertex v3 = (v == e1[0] ? e1[1] : e1[0]);
            final Vertex v4 = (v == e2[0] ? e2[1] : e2[0]);
            return new Vertex[] { v3, v4 };
        }
        else {
            return null;
        }
    }

    public List<WingedEdge> getGoalEdges() {
        List<WingedEdge> goals = new ArrayList<>();
        for (WingedEdge e : d_edges) {
            // Keeps edges whose data.type equals 3, in d_edges order.
            if (e.data.type == 3) {
                goals.add(e);
            }
        }
        return goals;
    }

    /**
     * Finds the tris touched by pt: the tris of a vert of tri if pt is on that
     * vert, tri and its nb if pt is on an edge of tri, otherwise just tri.
     * 
     * @param tri
     * @param pt
     * @return
     */
    public Tri[] getTouchingTris(Tri tri, Point3d pt) {
        // A point within 1e-6 of a corner in every coordinate gets that vertex's own tri array.
        for (Vertex v : tri.v) {
            if (pt.epsilonEquals(v.p, 1e-6)) {
                return v.t;
            }
        }

        // otherwise, is pt touching an edge?
        for (int i = 0; i < 3; i++) {
            WingedEdge e1 = tri.eu[i].wedge;
            // Within 1e-6 of an edge, the tri and its neighbor across that edge are returned; the
            // first matching edge wins.
            if (Inter.nearDistToLineSeg(pt, e1.base.n1.p, e1.base.n2.p) < 1e-6) {
                Tri nb = e1.getAdjTri(tri);
                if (nb != null) {
                    return new Tri[] { tri, nb };
                }
                else {
                    return new Tri[] { tri };
                }
            }
        }

        // pt must be touching just tri
        return new Tri[] { tri };
    }

    public static TriEdge[] getTouchingEdges(final Tri terminatingTri, WingedEdge terminatingEdge, Vertex terminatingVert,
            final Point3d newEdgePt) {
        Object nearest = null;
        // A given vertex takes precedence over a given edge, which takes precedence over the
        // nearest-element search.
        if (terminatingVert != null) {
            nearest = terminatingVert;
            // if we are terminating at a vert, get all edges touching the vert
        }
        else if (terminatingEdge != null) {
            nearest = terminatingEdge;
        }
        else {
            // find the nearest vert or edge within the threshold
            final double NEAR_THRESHOLD = 1e-12; // squared distance
            // Vertices are checked first and an edge replaces a vertex only if strictly closer, so
            // a point on a corner, which is also at distance 0 from the two edges meeting there,
            // resolves to the vertex.
            double nearestDistSq = Double.POSITIVE_INFINITY;
            for (Vertex v : terminatingTri.v) {
                final double dsq = newEdgePt.distanceSquared(v.p);
                if (dsq <= NEAR_THRESHOLD && dsq < nearestDistSq) {
                    nearestDistSq = dsq;
                    nearest = v;
                }
            }
            for (int i = 0; i < 3; i++) {
                final WingedEdge e = terminatingTri.eu[i].wedge;
                final double dsq = Inter3D.distSqToNearestPtOnLineSeg(e.base.n1.p, e.base.n2.p, newEdgePt);
                if (dsq <= NEAR_THRESHOLD && dsq < nearestDistSq) {
                    nearestDistSq = dsq;
                    nearest = e;
                }
            }
        }

        if (nearest instanceof Vertex) {
            // for each edge of terminatingTri connected to the vert, add it from both sides
            final Vertex centerVert = (Vertex) nearest;
            // Only terminatingTri's two edges meeting the vertex are added, each from this tri and
            // from its neighbor, so at most four entries.
            List<TriEdge> connectedEdges = new ArrayList<>(4);
            for (int i = 0; i < 3; i++) {
                final WingedEdgeUse wedge = terminatingTri.eu[i];
                if (wedge.n1() != centerVert && wedge.n2() != centerVert) {
                    continue;
                }
                connectedEdges.add(new TriEdge(terminatingTri, wedge.wedge));
                Tri nb = wedge.wedge.getAdjTri(terminatingTri);
                if (nb != null)
                    connectedEdges.add(new TriEdge(nb, wedge.wedge));
            }
            return theUtil.toArray(connectedEdges);
        }
        else if (nearest instanceof WingedEdge) {
            Tri nb = ((WingedEdge) nearest).getAdjTri(terminatingTri);
            TriEdge te1 = new TriEdge(terminatingTri, (WingedEdge) nearest);
            if (nb != null) {
                TriEdge te2 = new TriEdge(nb, (WingedEdge) nearest);
                return new TriEdge[] { te1, te2 };
            }
            else {
                return new TriEdge[] { te1 };
            }
        }

        // Nothing within the threshold yields an empty array.
        return new TriEdge[0];
    }

    /**
     * Finds the distinct nodes of the tris touched by pt.
     * 
     * @param tri
     * @param pt
     * @return
     */
    public ANode[] getTouchingNodes(Tri tri, Point3d pt) {
        // Nodes are de-duplicated with equals, keeping the order of the touching tris.
        Tri[] tt = getTouchingTris(tri, pt);
        ArrayList<ANode> nodes = new ArrayList<>();
        for (Tri t : tt) {
            if (!nodes.contains(t.node))
                nodes.add(t.node);
        }
        return nodes.toArray(new ANode[nodes.size()]);
    }

    public Vertex[] getVerts() {
        return d_verts;
    }

    public WingedEdge[] getEdges() {
        return d_edges;
    }

    public Tri[] getTris() {
        return d_tris;
    }

    /**
     * Get shortened edges for the given radius. If no shortened mesh exists at that
     * exact given radius, we use the next nearest higher radius mesh. Returns null
     * if there is none.
     * 
     * @param radius
     * @return
     */
    public SplitEdge[] getShortenedEdges(double radius) {
        // E.g. with tables at 0.3 and 0.5, a query of 0.4 uses 0.5, 0.5 uses 0.5, and 0.6 gets
        // null.
        Map.Entry<Double, TrimInfo> mesh = d_trimmedMeshes.ceilingEntry(radius);
        return mesh != null ? mesh.getValue().edges : null;
    }

    public Map<ANode, SplitDoor> getShortenedDoors(double radius) {
        Map.Entry<Double, TrimInfo> mesh = d_trimmedMeshes.ceilingEntry(radius);
        // With no table at or above radius, an empty map is returned instead of null.
        return mesh != null ? mesh.getValue().doors : Collections.emptyMap();
    }

    /**
     * A null result means no split door is stored for the node at that radius, which covers full
     * doors as well as missing tables.
     */
    public SplitDoor getShortenedDoor(double radius, ANode node) {
        Map<ANode, SplitDoor> shortenedDoors = getShortenedDoors(radius);
        return shortenedDoors.get(node);
    }

    /**
     * Unlike getShortenedEdges, a radius above every cached one maps to the largest cached radius;
     * e.g. with 0.3 and 0.5 cached, 0.7 gives 0.5.
     */
    public double getCachedRadius(double radius) {
        final Map.Entry<Double, TrimInfo> trimmed = d_trimmedMeshes.ceilingEntry(radius);
        if (trimmed != null) {
            return trimmed.getKey();
        }
        else {
            return d_trimmedMeshes.lastEntry().getKey();
        }
    }

    /**
     * Needs a trimmed table at or above radius. An unshortened edge returns its own endpoint
     * objects; otherwise the passable interval chosen by findSegment for newPt is returned.
     */
    public Point3d[] getEdgeSegment(WingedEdge e, Point3d newPt, double radius) {
        SplitEdge[] edges = getShortenedEdges(radius);
        SplitEdge shortenedEntry = edges[e.id];
        if (shortenedEntry == null) {
            // edge is not split: whole edge
            return new Point3d[] { e.base.n1.p, e.base.n2.p };
        }

        return shortenedEntry.findSegment(newPt);
    }

    /**
     * Returns the two ends of a traversable door stretch as (door edge index, t along that edge).
     * With no split door the full door applies, from t 0 on the first door edge to t 1 on the
     * last; null means no traversable stretch.
     */
    public DoorSegmentEndpoint[] getNearestTraversableDoorSegment(double radius, ANode fromNode, WingedEdge fromEdge,
            Point3d p) {
        assert (fromEdge != null);
        SplitDoor sd = getShortenedDoor(radius, fromEdge.getDoorNode());
        if (sd == null) {
            return new DoorSegmentEndpoint[] { new DoorSegmentEndpoint(0, 0.0),
                    new DoorSegmentEndpoint(fromNode.getDoorEdges().size() - 1, 1.0) };
        }
        else {
            final Pair<Integer, Point3d>[] pathSegsp =
                    sd.findSegmentDetailed(p, fromNode.getDoorEdges().indexOf(fromEdge));
            if (pathSegsp == null) // no traversable segment
                return null;
            final DoorGeom dg = fromNode.getDoorGeom();
            final Function<Pair<Integer, Point3d>, DoorSegmentEndpoint> wrapPathSegPs =
                    (final Pair<Integer, Point3d> doorEdgeAndP) -> {
                        final WingedEdge wedge = dg.edges.get(doorEdgeAndP.v1);
                        final double t = Util3D.tOnLineSeg(wedge.p1(), wedge.p2(), doorEdgeAndP.v2);
                        return new DoorSegmentEndpoint(doorEdgeAndP.v1, t);
                    };
            return new DoorSegmentEndpoint[] { wrapPathSegPs.apply(pathSegsp[0]), wrapPathSegPs.apply(pathSegsp[1]) };

        }
    }

    /**
     * Only edges that are neither boundary nor blocking get trimmed tables.
     */
    private static boolean isShrinkable(WingedEdge e) {
        return !e.isBoundary() && !e.isBlocking();
    }

    /**
     * Boundaries always trim e. Blocking edges trim it only when e is not itself in a blocking
     * region.
     */
    private static boolean shouldShrinkFrom(WingedEdge e, WingedEdge e2) {
        if (e2.isBoundary()) {
            return true;
        }
        else if (!e.isInBlockingRegion() && e2.isBlocking()) {
            // shrink from blocking edges, unless e is itself in a blocking region
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The snapshot is rebuilt only after d_cachedTrimmedMeshEntries is cleared, so it indexes the
     * same entries across calls.
     */
    private List<Map.Entry<Double, TrimInfo>> getTrimmedEdgesList() {
        return d_cachedTrimmedMeshEntries.get(() -> new ArrayList<>(d_trimmedMeshes.entrySet()));
    }

    /**
     * MTProcessor reads work items by index, so non-random-access collections are copied into an
     * ArrayList.
     */
    private static <T> List<T> asRandomAccessList(Collection<T> c) {
        if (c instanceof List && c instanceof RandomAccess)
            return (List<T>) c;
        else
            return new ArrayList<>(c);
    }

    /**
     * For the given set of edges, rebuilds all trimmed meshes from boundary.
     */
    public void reshrinkEdgesFromBoundary(KB kb, Collection<WingedEdge> edges) {
        if (d_trimmedMeshes.isEmpty())
            return;

        MTProcessor mtProc = getMtProc(kb);

        // find edges that would be affected internally by updated edges
        Set<WingedEdge> affectedEdges = new LinkedIdentityHashSet<>();
        affectedEdges.addAll(theUtil.filter(edges, e -> isShrinkable(e)));

        List<WingedEdge> edgesList = asRandomAccessList(edges);
        try {
            // One result set per worker, so workers never add to a shared collection; the lambda's
            // second argument selects the set.
            List<Collection<WingedEdge>> threadAffectedEdges = new ArrayList<>(mtProc.getNumThreads());
            for (int i = 0; i < mtProc.getNumThreads(); i++) {
                threadAffectedEdges.add(new LinkedIdentityHashSet<>());
            }
            final double lastRadius = d_trimmedMeshes.lastKey();
            mtProc.process(edgesList, (e, i, nt) -> {
                Collection<WingedEdge> addTo = threadAffectedEdges.get(i);
                // affectedEdges is only read during the parallel pass and grows only after it,
                // when the per-worker sets are merged.
                getCloseEdges(e, lastRadius, ae -> {
                    if (isShrinkable(ae) && !affectedEdges.contains(ae))
                        addTo.add(ae);
                });
            });
            affectedEdges.addAll(theUtil.flatMap(threadAffectedEdges, c -> c));
            reshrinkInternalEdgesFromBoundary(kb, affectedEdges);
        }
        catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }

    }

    /**
     * For the given set of edges, rebuilds all trimmed meshes.
     *
     * @param kb
     * @param edges
     */
    public void reshrinkInternalEdgesFromBoundary(KB kb, final Collection<WingedEdge> edges) {
        if (edges.isEmpty() || d_trimmedMeshes.isEmpty())
            return;

        MTProcessor mtProc = getMtProc(kb);

        // process every (trimmed mesh, edge) pair, then rebuild the doors of each trimmed mesh
        List<WingedEdge> edgesList = asRandomAccessList(edges);
        List<Map.Entry<Double, TrimInfo>> trimmedEntries = getTrimmedEdgesList();
        try {
            int wc = trimmedEntries.size() * edgesList.size();
            // Work index i covers table i / n and edge i % n for n edges; e.g. 2 tables and 3
            // edges give 6 items, and i = 4 is table 1, edge 1. Each item writes a different array
            // slot.
            mtProc.process(wc, i -> {
                Map.Entry<Double, TrimInfo> sce = trimmedEntries.get(i / edgesList.size());
                WingedEdge e = edgesList.get(i % edgesList.size());
                final TrimInfo trimInfo = sce.getValue();
                final SplitEdge[] se = trimInfo.edges;
                if (isShrinkable(e)) {
                    se[e.id] = shrinkInternalEdgeFromBoundary(e, trimInfo.radius);
                }
            });
            // Doors are rebuilt only after every edge is updated, because they read the finished
            // split table.
            mtProc.process(trimmedEntries, (sce, i, nt) -> {
                final TrimInfo ti = sce.getValue();
                final Map<ANode, SplitDoor> trimmedDoors = getTrimmedDoors(sce.getValue().edges);
                // The entry keeps its radius and edge array, gaining the rebuilt door map.
                sce.setValue(new TrimInfo(ti.radius, ti.edges, trimmedDoors));
            });
        }
        catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Floods outward from edge's tris, testing each other edge once by sweeping a circle of the
     * given radius along edge's segment. Hits are passed to edgeFinder and open the tri across
     * them, so the search only spreads through edges within reach.
     */
    public void getCloseEdges(WingedEdge edge, double radius, Consumer<WingedEdge> edgeFinder) {
        Point3d ce1 = edge.base.n1.p;
        Point3d ce2 = edge.base.n2.p;

        Stack<Tri> tt = new Stack<>();

        Set<WingedEdge> results = new IdentityHashSet<>();
        IdentityHashSet<Tri> touched = new IdentityHashSet<>();

        final Predicate<Tri> addTri = (Tri t) -> {
            if (t != null && touched.add(t)) {
                tt.push(t);
                return true;
            }
            return false;
        };
        // A null tri, as on the open side of a boundary, is ignored by addTri.
        addTri.test(edge.t1);
        addTri.test(edge.t2);

        while (!tt.isEmpty()) {
            final Tri t = tt.pop();
            for (int i = 0; i < 3; i++) {
                WingedEdge e = t.eu[i].wedge;
                if (e != edge && results.add(e)) {
                    double[] ts =
                            lineSegCapsuleIsect2d(ce1, ce2, e.base.n1.p, e.base.n2.p, radius, TRI_EPSILON);
                    if (ts != null) {
                        edgeFinder.accept(e);
                        addTri.test(t.t[i]);
                    }
                }
            }
        }
    }

    /**
     * Builds the trimmed meshes for the given radii, replacing existing ones at the
     * same radii.
     * 
     * @param radii
     */
    public void shrinkInternalEdgesFromBoundary(Collection<Double> radii) {
        for (Double radius : radii) {
            SplitEdge[] edgeTable = shrinkInternalEdgesFromBoundary(radius.doubleValue());
            Map<ANode, SplitDoor> doorsTable = getTrimmedDoors(edgeTable);
            d_trimmedMeshes.put(radius, new TrimInfo(radius, edgeTable, doorsTable));
        }
        d_cachedTrimmedMeshEntries.clear();
    }

    /**
     * Builds one SplitDoor per door node from the split table. Each door edge contributes
     * door-parameter pairs, its full span when unshortened or its converted split values
     * otherwise. Edge pairs touching end to start are then merged.
     */
    private Map<ANode, SplitDoor> getTrimmedDoors(final SplitEdge[] splitEdgeTable) {
        Map<ANode, SplitDoor> doors = new LinkedIdentityHashMap<>();
        for (WingedEdge g : d_edges) {
            if (!g.isDoor() || g.getDoorNode().getDoorGeom() == null)
                continue;

            // computeIfAbsent stores no mapping when the function returns null, so a full door is
            // recomputed for each of its edges and ends with no entry, which lookups read as null.
            doors.computeIfAbsent(g.getDoorNode(), rn -> {

                final DoorGeom dg = rn.getDoorGeom();
                assert dg != null;
                final List<WingedEdge> wedges = dg.edges;
                List<Double> trimmedDoorSegs = new ArrayList<>();
                // find doorT
                for (int i = 0; i < wedges.size(); i++) {
                    SplitEdge fullMeshDoor = splitEdgeTable[wedges.get(i).id];
                    if (fullMeshDoor == null) {
                        // edge not split, take the full span of this door edge
                        trimmedDoorSegs.add(dg.vt[i]);
                        // A fully blocked edge has no split values and so adds nothing here.
                        trimmedDoorSegs.add(dg.vt[i + 1]);
                    }
                    else {
                        for (double gt : fullMeshDoor.splits) {
                            // for each split, add splits to doorTs
                            trimmedDoorSegs.add(dg.toDoorT(i, gt));
                        }
                    }
                }
                // merge segments separated by zero-length gaps
                for (int j = 2; j < trimmedDoorSegs.size(); j += 2) {
                    // Merges pairs whose end equals the next start within 1e-9; e.g. [0, 0.4, 0.4,
                    // 0.7, 0.8, 1] becomes [0, 0.7, 0.8, 1]. Stepping j back by 2 rechecks the
                    // same position against the newly adjacent pair.
                    if (theUtil.eq(trimmedDoorSegs.get(j - 1), trimmedDoorSegs.get(j), 1e-9)) {
                        trimmedDoorSegs.remove(j);
                        trimmedDoorSegs.remove(j - 1);
                        j -= 2;
                    }
                }
                if (trimmedDoorSegs.isEmpty()) {
                    // nothing traversable
                    return new SplitDoor(rn, new double[0]);
                }
                else if (trimmedDoorSegs.size() == 2
                        && theUtil.eq0(trimmedDoorSegs.get(0), 1e-9)
                        && theUtil.eq(trimmedDoorSegs.get(1), 1.0, 1e-9)) {
                    // full door
                    return null;
                }
                // Anything other than nothing or exactly [0, 1] is kept as explicit intervals.
                return new SplitDoor(rn, theUtil.toDoubleArray(trimmedDoorSegs));
            });
        }
        return doors;
    }

    /**
     * Computes the split edges of all shrinkable edges for the given padding
     * radius. Entries of non-shrinkable edges are null.
     * 
     * @param padding
     * @return
     */
    private SplitEdge[] shrinkInternalEdgesFromBoundary(double padding) {
        // Indexed by edge id, so ids must lie below d_edges.length.
        SplitEdge[] splitTable = new SplitEdge[d_edges.length];
        for (WingedEdge e : d_edges) {
            if (e.isBoundary() || e.isBlocking())
                continue;
            splitTable[e.id] = shrinkInternalEdgeFromBoundary(e, padding);
        }
        return splitTable;
    }

    /**
     * Point at parameter t along e from n1 to n2.
     */
    private static Point3d pOnEdge(WingedEdge e, double t) {
        return Util3D.linesegPoint(e.base.n1.p, e.base.n2.p, t);
    }

    /**
     * Finds the parts of e left passable after trimming by radius from nearby boundary or blocking
     * edges. It floods from e's tris through edges whose circle sweep along the still-open middle
     * part [sl_min, sl_max] of e reaches them. Each blocking edge leaves entry and exit markers in
     * tSplits. When a blocked stretch touches an end of the open part, that end moves inward and
     * the sweep segment shrinks with it.
     */
    private SplitEdge shrinkInternalEdgeFromBoundary(final WingedEdge e, double radius) {
        TreeMap<Double, List<WingedEdge>> tSplits = new TreeMap<>();
        double sl_min = 0, sl_max = 1;
        Point3d clipCapse1 = e.base.n1.p;
        Point3d clipCapse2 = e.base.n2.p;

        Stack<Tri> tt = new Stack<>();
        Set<WingedEdge> results = new IdentityHashSet<>();
        IdentityHashSet<Tri> touched = new IdentityHashSet<>();

        if (e.t1 != null)
            tt.add(e.t1);
        if (e.t2 != null)
            tt.add(e.t2);

        while (!tt.isEmpty()) {
            final Tri t = tt.pop();
            if (!touched.add(t))
                continue;

            for (int i = 0; i < 3; i++) {
                WingedEdge e2 = t.eu[i].wedge;
                if (e2 == e)
                    continue;
                if (results.add(e2)) {
                    final double[] ts = lineSegCapsuleIsect2d(clipCapse1, clipCapse2, e2.base.n1.p, e2.base.n2.p,
                            radius, TRI_EPSILON);
                    if (ts != null) {
                        if (shouldShrinkFrom(e, e2)) {
                            // ts is relative to the current open part and is mapped back to e's
                            // full length; e.g. with sl_min 0.2 and sl_max 1, ts (0.5, 0.75)
                            // becomes 0.6 to 0.8.
                            double start = ts[0] * (sl_max - sl_min) + sl_min;
                            double end = ts[1] * (sl_max - sl_min) + sl_min;
                            // A stretch touching an open end is extended to e's true end, so the
                            // markers hold exact 0.0 or 1.0 values that convertToSplitEdge tests
                            // for.
                            if (ts[0] == 0.0)
                                start = 0.0;
                            if (ts[1] == 1.0)
                                end = 1.0;
                            addShrinkMarkers(tSplits, e2, start, end);
                            if (ts[0] == 0.0) {
                                // E.g. with the open part 0 to 1 and ts (0, 0.3), sl_min becomes
                                // 0.3 and the sweep now starts at the point at 0.3.
                                sl_min = ts[1] * (sl_max - sl_min) + sl_min;
                                clipCapse1 = pOnEdge(e, sl_min);
                            }
                            if (ts[1] == 1.0) {
                                sl_max = ts[0] * (sl_max - sl_min) + sl_min;
                                clipCapse2 = pOnEdge(e, sl_max);
                            }
                            // Once the open part has shrunk to nothing, the edge is reported as
                            // blocked along its whole length.
                            if (sl_min >= sl_max) {
                                // whole edge blocked
                                return new SplitEdge(e, new double[0]);
                            }
                        }
                        // Any reached edge, blocking or not, opens the tri across it for further
                        // testing.
                        if (t.t[i] != null)
                            tt.push(t.t[i]);
                    }
                }
            }
        }
        return convertToSplitEdge(e, tSplits);
    }

    /**
     * Lists g under both its start and end t; convertToSplitEdge treats g's first appearance as
     * opening an interval and its second as closing it.
     */
    private static void addShrinkMarkers(Map<Double, List<WingedEdge>> splits, WingedEdge g, double gt0,
            double gt1) {
        List<WingedEdge> edges = splits.get(gt0);
        if (edges == null) {
            edges = new LinkedList<>();
            splits.put(gt0, edges);
        }
        edges.add(g);

        edges = splits.get(gt1);
        if (edges == null) {
            edges = new LinkedList<>();
            splits.put(gt1, edges);
        }
        edges.add(g);
    }

    /**
     * Edge length measured in xy only.
     */
    public static double length2d(WingedEdge e1) {
        final Point3d p1 = e1.base.n1.p;
        final Point3d p2 = e1.base.n2.p;
        final double dx = p1.x - p2.x;
        final double dy = p1.y - p2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Merges the overlapping blocked intervals marked in splits and returns the
     * unblocked segments of edge. Returns null if there are no splits or the whole
     * edge is unblocked.
     * 
     * @param edge
     * @param splits
     * @return
     */
    private static SplitEdge convertToSplitEdge(WingedEdge edge, Map<Double, List<WingedEdge>> splits) {
        if (splits.isEmpty())
            return null;

        Iterator<Map.Entry<Double, List<WingedEdge>>> it = splits.entrySet().iterator();
        Set<WingedEdge> res = new IdentityHashSet<>();
        while (it.hasNext()) {
            final boolean empty = res.isEmpty();
            for (final WingedEdge e : it.next().getValue()) {
                // Adding an edge already present means this key closes its interval.
                if (!res.add(e))
                    // interval closed
                    res.remove(e);
            }
            if (!empty && !res.isEmpty()) {
                it.remove();
            }
        }
        assert res.isEmpty();

        List<Double> segs = new ArrayList<>();
        double[] ts = theUtil.toDoubleArray(splits.keySet());
        // Keys come from a sorted map, so ts is ascending; the exact 0.0 and 1.0 tests rely on the
        // exact values set during shrinking.
        if (ts[0] != 0.0) { // open segment before first split
            segs.add(0.0);
            segs.add(ts[0]);
        }
        // Pairs (ts[1], ts[2]), (ts[3], ts[4]) and so on are the gaps between one blocked region's
        // end and the next one's start.
        for (int i = 1; i < ts.length - 1; i += 2) {
            segs.add(ts[i]);
            segs.add(ts[i + 1]);
        }
        if (ts[ts.length - 1] != 1.0) { // open segment after last split
            segs.add(ts[ts.length - 1]);
            segs.add(1.0);
        }

        double[] asegs = theUtil.toDoubleArray(segs);
        // A single segment from 0 to 1 means nothing is blocked, reported as null like an unsplit
        // edge.
        if (asegs.length == 2 && asegs[0] == 0 && asegs[1] == 1) {
            // whole edge open
            return null;
        }
        else {
            return new SplitEdge(edge, asegs);
        }
    }

    /**
     * Returns a tri bordering both edges, checking e1.t1 before e1.t2; null tris never match.
     */
    public static Tri getSharedTri(WingedEdge e1, WingedEdge e2) {
        if (e1.t1 != null && (e1.t1 == e2.t1 || e1.t1 == e2.t2)) {
            return e1.t1;
        }
        else if (e1.t2 != null && (e1.t2 == e2.t1 || e1.t2 == e2.t2)) {
            return e1.t2;
        }
        else
            assert false : "Edges do not share a triangle: " + e1 + ", " + e2;
        return null;
    }
}
