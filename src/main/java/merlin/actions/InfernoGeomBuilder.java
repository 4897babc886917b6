/*
 * Builds navigation triangle meshes from a list of InfernoGeom shapes. constructMeshes adds every
 * face and curve to one shared Model, with each element tagged by the index of its source entry.
 * It then appends one constriction entry built from ModelConstrictor chains and clones the model
 * once per extra Param. A thread pool divides each model's edges and then triangulates each face.
 * extractBuilder turns one model into a deduplicated point list, MarkedEdges for door or BOUNDARY
 * edges, and NavTriangles, and ensureProperFaceOrient then fixes triangle winding. Model groups,
 * NavTriangle sources and MarkedEdge sources all hold positions in the same igeoms list.
 */
package merlin.actions;

import static merlin.Intl.intl;
import static merlin.geom.GeomUtil.addCurveToModel;
import static merlin.geom.GeomUtil.addFaceToModel;
import static thunderheadeng.util.Global.format;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.SpeedModifier;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.geom.ModelConstrictor.IEdgeClassifier;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.theTimer;

/**
 * Creates navigation meshes from Inferno geometry.
 *
 */
public class InfernoGeomBuilder {
    /**
     * Default maximum edge length for the no-argument Param, in Geometry.LENGTH_UNIT.
     */
    public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(0.5, Geometry.LENGTH_UNIT);
    public static final Face.RefinementOptions DEF_FACE_REFINEMENT = Face.NO_REFINEMENT;

    public static final Param DEF_PARAM = new Param();

    private static final Logger LOGGER = Logger.getLogger(InfernoGeomBuilder.class.getName());

    /**
     * Every index held by d_tris and d_specialEdges points into this list.
     */
    private final List<Point3d> d_points;
    private final List<NavTriangle> d_tris;

    /**
     * Model edges whose best source is a door type or BOUNDARY, that is, edges for which
     * isInternalEdgeType is false.
     */
    private final List<MarkedEdge> d_specialEdges;

    /**
     * Keeps the given lists without copying them, so later changes to them show through the
     * getters below.
     */
    public InfernoGeomBuilder(List<Point3d> points, List<NavTriangle> tris, List<MarkedEdge> specialEdges) {
        d_points = points;
        d_tris = tris;
        d_specialEdges = specialEdges;
    }

    /**
     * Read-only views over the stored lists, not snapshots.
     */
    public List<Point3d> getPoints() { return Collections.unmodifiableList(d_points); }
    public List<NavTriangle> getTriangles() { return Collections.unmodifiableList(d_tris); }
    public List<MarkedEdge> getMarkedEdges() { return Collections.unmodifiableList(d_specialEdges); }

    /**
     * <p>
     * Constructs multiple meshes all using the same underlying {@link Model} for computation. The resulting meshes
     * are identical except for edge-division and triangle refinement.
     * </p>
     */
    public static InfernoGeomBuilder[] constructMeshes(ITaskProgress taskProgress,
                                                       List<InfernoGeom> igeoms,
                                                       List<SimError> errors,
                                                       double egressRad,
                                                       Param... params) {
        // The progress is split into five parent steps, one for each incrementParent below: add
        // the input geometry, find constrictions, add the constrictions, prepare and triangulate,
        // and extract the builders.
        taskProgress.setMessage(intl("Constructing meshes"));
        final long start = System.nanoTime();
        try (SplitProgress progress = taskProgress.split(5)) {
            final Model mainModel = new Model();

            // Starting at index 0 adds every input entry, and each list index becomes the group id
            // carried by the model edges and faces it produces.
            addGeomToModel(progress, mainModel, 0, igeoms);
            progress.incrementParent();

            // The size is read before getConstrictionGeom, which may append one CONSTRICTION entry
            // to the caller's igeoms list. The second addGeomToModel call therefore adds only that
            // new entry, or nothing.
            int startIx = igeoms.size();
            getConstrictionGeom(progress, mainModel, igeoms, egressRad);
            progress.incrementParent();
            // add the constrictions to the model (as main geom is already there).
            addGeomToModel(progress, mainModel, startIx, igeoms);
            progress.incrementParent();

            progress.setMessage(intl("Triangulating model"));
            // One pool runs both kinds of task, the ModelPreparers first and then the
            // Triangulators they enqueue.
            ExecutorService threadPool =
                    Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            CompletionService<Runnable> completionService = new ExecutorCompletionService<>(threadPool);
            // At least one Param is needed, because with none the store into models[0] throws.
            // Params after the first get clones taken before any edge division, so each Param
            // divides the same undivided model.
            final Model[] models = new Model[params.length];
            models[0] = mainModel;
            for (int i = 1; i < params.length; i++) { models[i] = (Model) mainModel.clone(); }
            for (int i = 0; i < params.length; i++) {
                ModelPreparer preparer = new ModelPreparer(models[i], params[i], i);
                // Passing the task as its own result lets the loop below tell from take() which
                // kind of task finished.
                completionService.submit(preparer, preparer);
            }
            // taskCount grows as each preparer finishes and submits one Triangulator per face. For
            // example, two Params whose models have 3 faces each take taskCount from 2 to 5 to 8,
            // and the loop stops after 8 results.
            int taskCount = params.length;
            int completed = 0;
            final List<ModelPreparer> preparers = new ArrayList<>();
            final List<Triangulator> triangulators = new ArrayList<>();
            while (completed < taskCount) {
                completed++;
                final Runnable task;
                try {
                    task = completionService.take().get();
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "InfernoGeomBuilder interrupted.");
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                    threadPool.shutdownNow();
                    return null;
                } catch (ExecutionException e) {
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                    threadPool.shutdownNow();
                    throw new RuntimeException(e.getCause());
                }
                if (task instanceof ModelPreparer) {
                    final ModelPreparer preparer = (ModelPreparer) task;
                    preparers.add(preparer);
                    int faceIx = 0;
                    for (Face face : preparer.d_model.getFaces()) {
                        // The preparer index and the per-face counter form the sort key used after
                        // the loop, because tasks finish in no fixed order.
                        Triangulator triangulator = new Triangulator(preparer.d_param, face, preparer.d_ix, faceIx++);
                        completionService.submit(triangulator, triangulator);
                        taskCount++;
                    }
                } else {
                    final Triangulator triangulator = (Triangulator) task;
                    triangulators.add(triangulator);
                }
            }
            threadPool.shutdown();
            progress.incrementParent();

            progress.setMessage(intl("Constructing navigation mesh"));
            // Sorting by preparer index and then face index makes the triangle order in each
            // result independent of thread timing.
            triangulators.sort(Comparator.
                    comparingInt((Triangulator t) -> t.d_preparerIx).
                    thenComparingInt(t -> t.d_triangulatorIx));
            final InfernoGeomBuilder[] res = new InfernoGeomBuilder[params.length];
            for (int i = 0; i < params.length; i++) {
                // Each builder is found by the identity of its Param, so res[i] matches params[i].
                res[i] = extractBuilder(params[i], preparers, triangulators, igeoms, errors);
            }
            progress.incrementParent();
            final long end = System.nanoTime();
            LOGGER.log(Level.FINE, String.format("Mesh constructed in %.4f s%n", (end - start) * 1.0e-9));
            return res;
        }
    }

    /**
     * Asks ModelConstrictor for constriction chains at a width of twice egressRad and turns each
     * chain of two or more points into a PolyLine. All the PolyLines are grouped into one
     * CONSTRICTION entry appended to igeoms. The classifier looks up edge groups in igeoms, so the
     * main geometry must already be in the model.
     */
    private static void getConstrictionGeom(ITaskProgress progress,
                                            Model model,
                                            List<InfernoGeom> igeoms,
                                            double egressRad) {
        progress.setMessage(intl("Calculating constriction edges"));

        final List<List<Point3d>> edgeChains = ModelConstrictor.findConstrictionEdges(
                progress, model,
                new IEdgeClassifier() {
                    // Both caches are keyed by object identity. The first records whether any
                    // discrete speed-modifier value of a blockage blocks movement, and the second
                    // records the boundary decision for each edge.
                    private final Map<EgressBlockage, Boolean> d_blockagesBlocking = new IdentityHashMap<>();
                    private final Map<Edge, Boolean> d_boundaryEdges = new IdentityHashMap<>();

                    @Override
                    public boolean isBoundary(Edge edge) {
                        // An edge is a boundary if any of its REMOVABLE sources has a blocking
                        // blockage, or if its best-priority source is BOUNDARY. REMOVABLE entries
                        // are expected to carry an EgressBlockage source, because of the cast.
                        return d_boundaryEdges.computeIfAbsent(edge, e -> {
                            final InfernoGeom[] sources = getSources(igeoms, e.groups);
                            for (InfernoGeom igeom : sources) {
                                if (igeom.type == InfernoType.REMOVABLE) {
                                    if (d_blockagesBlocking.computeIfAbsent((EgressBlockage) igeom.source,
                                                                            blockage -> {
                                                final SpeedModifier val =
                                                        blockage.getProp(EgressBlockage.SPEED_MODIFIER).get();

                                                return val.value.
                                                        getDiscreteValues(true).
                                                        stream().
                                                        anyMatch(entry -> val.isBlocking(entry.val));
                                            }))
                                        return true;
                                }
                            }
                            // This gives null only when the edge has no groups, and such an edge
                            // is then not a boundary.
                            final InfernoGeom igeom = pickBestSource(sources);
                            if (igeom == null) return false;
                            switch (igeom.type) {
                                case BOUNDARY:
                                    return true;
                                default:
                                    return false;
                            }
                        });
                    }

                    @Override
                    public boolean isInternal(Edge edge) {
                        final InfernoGeom igeom = pickBestSource(igeoms, edge.groups);
                        // An edge with no source counts as internal, as does one whose best source
                        // is neither a door nor BOUNDARY.
                        return igeom == null || isInternalEdgeType(igeom.type);
                    }

                    @Override
                    public boolean canSplit(Edge edge) { return true; }

                    @Override
                    public boolean isSplitTarget(Edge edge) {
                        final InfernoGeom igeom = pickBestSource(igeoms, edge.groups);
                        if (igeom == null) return false;
                        switch (igeom.type) {
                            case BOUNDARY:
                                return true;
                            default:
                                return false;
                        }
                    }
                },
                egressRad * 2);

        final List<IGeom> polys = new ArrayList<>();
        for (List<Point3d> chain : edgeChains) {
            // A chain needs at least two points to form a PolyLine, so shorter chains are dropped.
            if (chain.size() < 2) continue;
            polys.add(new PolyLine(chain.toArray(new Point3d[chain.size()])));
        }
        // When no chains exist, nothing is appended, and the later addGeomToModel call from
        // startIx adds nothing.
        if (!polys.isEmpty()) {
            igeoms.add(new InfernoGeom(null, InfernoType.CONSTRICTION, GeomUtil.group(polys), s_constrProps));
        }
    }

    /**
     * Edge display properties for the constriction entry. The colour has an alpha of 0, so it is
     * fully transparent.
     */
    private static final IPrimProps s_constrProps = new IPrimProps.Edge(new Color(255, 255, 255, 0), 1.0d, 255, 0);
    /**
     * For each entry from startIx on, the geometry is split into faces or curves according to the
     * type's face flag. Each piece is added to the model with the entry's list index as its group.
     * This is how model edges and faces later map back to igeoms.
     */
    private static void addGeomToModel(
            ITaskProgress progress, Model model, final int startIx, List<InfernoGeom> igeoms) {
        progress.setMessage(intl("Adding geometry to global model"));
        progress.reset(0, igeoms.size());
        for (int i = startIx; i < igeoms.size(); i++) {
            progress.incrementAndCheck();
            final InfernoGeom igeom = igeoms.get(i);
            final IGeom geom = igeom.geom;
            final int index = i;
            if (igeom.type.face) {
                var faces = (List<IFace>) GeomUtil.explode(geom, IFace.class);
                for (IFace face : faces) {
                    addFaceToModel(face, model, index, 0.0, 0.0);
                }
            } else {
                var paths = (List<ICurve>) GeomUtil.explode(geom, ICurve.class);
                for (ICurve curve : paths) {
                    addCurveToModel(curve, model, index, 0.0);
                }
            }
        }
    }

    /**
     * Finds the Model whose preparer holds this same Param instance and takes that Param's
     * Triangulators in their existing sorted order. It then builds index-based points, marked
     * edges and triangles, and fixes the triangle orientation. Matching uses ==, so two equal but
     * distinct Param objects still get separate models.
     */
    private static InfernoGeomBuilder extractBuilder(
            Param param, Collection<ModelPreparer> preparers, Collection<Triangulator> triangulators,
            List<InfernoGeom> igeoms, List<SimError> errors) {
        // Find matching preparer
        Model model = null;
        for (ModelPreparer md : preparers) {
            if (md.d_param == param) {
                model = md.d_model;
                break;
            }
        }
        // The face count only sizes the list and does not limit it.
        List<Triangulator> myTriangulators = new ArrayList<>(model == null ? 10 : model.getFaces().size());
        // Find triangulated faces
        for (Triangulator t : triangulators) {
            if (t.d_param == param) {
                myTriangulators.add(t);
            }
        }

        // Indices are handed out in first-seen order, so keySet order equals index order. Edge
        // endpoints are numbered first, then triangle vertices. For example, an edge
        // (0,0,0)-(1,0,0) gets 0 and 1, and a later triangle vertex at exactly (1,0,0) reuses 1
        // through Point3d equality.
        final LinkedHashMap<Point3d, Integer> pointIxs = new LinkedHashMap<>();
        final List<MarkedEdge> markedEdges = new ArrayList<>();
        final List<NavTriangle> tris = new ArrayList<>();

        assert model != null;
        if (model != null) {
            for (Edge edge : model.getEdges()) {
                final int ix1 = getPointIx(edge.v1.loc, pointIxs);
                final int ix2 = getPointIx(edge.v2.loc, pointIxs);
                // The lowest priority number wins, and only door and BOUNDARY edges are kept as
                // MarkedEdges.
                final InfernoGeom igeom = pickBestSource(igeoms, edge.groups);
                if (!isInternalEdgeType(igeom.type)) {
                    markedEdges.add(new MarkedEdge(igeom, ix1, ix2));
                }
            }
        }

        for (final Triangulator t : myTriangulators) {
            // Each triangle of a face stores all of the face's sources, not only the best one.
            final InfernoGeom[] srcs = getSources(igeoms, t.d_modelFace.groups);
            // A null triangulation or one with no triangles is treated as a failed face.
            if (t.d_triangulation != null && t.d_triangulation.tris.length != 0) {
                assert srcs.length > 0;
                final Point3d[] verts = t.d_triangulation.verts;
                final int tris_[] = t.d_triangulation.tris;
                // tris_ holds three indices into verts per triangle. For example, a length of 6
                // means two triangles.
                for (int i = 0; i < tris_.length; i += 3) {
                    final Point3d v1 = verts[tris_[i + 0]];
                    final Point3d v2 = verts[tris_[i + 1]];
                    final Point3d v3 = verts[tris_[i + 2]];

                    final int ix1 = getPointIx(v1, pointIxs);
                    final int ix2 = getPointIx(v2, pointIxs);
                    final int ix3 = getPointIx(v3, pointIxs);

                    tris.add(new NavTriangle(srcs, ix1, ix2, ix3));
                }
            } else {
                // A failed face is reported as a MODERATE SimError, naming the source and the
                // face's bounding box, when its best source is an IMerlinObj. Otherwise it is only
                // logged.
                final InfernoGeom src = pickBestSource(srcs);
                if (src != null && src.source instanceof IMerlinObj) {
                    final String name;
                    if (src.source instanceof INamed) {
                        name = ((INamed) src.source).getName();
                    } else { name = src.source.toString(); }

                    final Function<Point3d, String> formatter =
                            p -> String.format("(%s, %s, %s)",
                                               format(p.x), format(p.y), format(p.z));

                    final AABox bounds = t.d_modelFace.getBounds();
                    final String msg = String.format(
                            intl("Triangulation failed in room, \"%1$s\", in the region, {%2$s -> %3$s} m."),
                            name,
                            formatter.apply(bounds.getMin()), formatter.apply(bounds.getMax()));
                    String hint =
                            intl("Adjust the geometry of the room in this location or possibly redraw the room.");
                    errors.add(new SimError(
                            SimError.Level.MODERATE, msg, hint, src.source));
                } else {
                    LOGGER.log(Level.WARNING, "Triangulation failed");
                }
            }
        }
        // Point order here matches the indices stored in tris and markedEdges.
        List<Point3d> points = new ArrayList<>(pointIxs.keySet());

        var t = new theTimer();
        // Flips happen in place on the NavTriangles in tris, which the returned builder then
        // holds.
        ensureProperFaceOrient(new NavModel(tris, points));
        LOGGER.log(Level.FINE, String.format("Ensured proper face orient: %g s%n", t.curr()));

        return new InfernoGeomBuilder(points, tris, markedEdges);
    }

    /**
     * First flips near-horizontal downward faces up, then spreads outward from all near-horizontal
     * faces and flips neighbours whose winding disagrees. The order matters, because the second
     * pass takes every near-horizontal face as correct. That holds only after the first pass.
     * Flipping keeps the undirected edges, so the adjacency built in NavModel stays valid. Returns
     * true if any face was flipped.
     */
    public static boolean ensureProperFaceOrient(NavModel model) {
        boolean retVal = false;
        Collection<NavTriangle> flatFaces = findFlatFacesThatPointDown(model);
        for (NavTriangle f : flatFaces) {
            f.flipOrient();
            retVal = true;
        }
        {
            final Collection<NavTriangle> morePoorlyOriented = new LinkedHashSet<>();
            findInconsistentFaces(model, morePoorlyOriented, null);
            for (NavTriangle f : morePoorlyOriented) {
                f.flipOrient();
                retVal = true;
            }
            if (retVal) {
                LOGGER.log(Level.WARNING,
                           String.format("Fixed face orientation: %d downward; %d side%n",
                                         flatFaces.size(), morePoorlyOriented.size()));
            }
        }
        return retVal;
    }

    /**
     * Finds triangles that are flat and pointing downwards, i.e. whose normal lies within about
     * {@code 44.5\deg} of a downward pointing Z normal.
     */
    private static Collection<NavTriangle> findFlatFacesThatPointDown(NavModel model) {
        // The immutable empty set is replaced by an ArrayDeque at the first match, so nothing is
        // allocated and the warning is logged at most once.
        Collection<NavTriangle> flatDownFaces = Collections.emptySet();
        final Vector3d unitDown = new Vector3d(0, 0, -1);
        // maximum angle to the vertical, in radians (about 44.5 degrees)
        final double maxAngle = 0.7766715171374766;
        for (NavTriangle f : model.tris) {
            // Vector3d.angle gives radians in [0, pi], and 0 means the normal points straight
            // down.
            double angle = model.getPlane(f).getNormal().angle(unitDown);
            if (angle <= maxAngle) {
                if (flatDownFaces.isEmpty()) {
                    flatDownFaces = new ArrayDeque<>();
                    LOGGER.log(Level.WARNING, "Downward facing face detected.");
                }
                flatDownFaces.add(f);
            }
        }
        return flatDownFaces;
    }

    /**
     * Attempts to align faces such that they are all consistently oriented.
     */
    private static void findInconsistentFaces(NavModel model,
                                              Collection<NavTriangle> outFlipped,
                                              Collection<NavTriangle> outUnchecked) {
        // Near-horizontal faces, facing either up or down, are the seeds and are taken as correct.
        // A breadth-first walk across shared edges then decides each reached face. Each
        // ConnectedFace carries the edge as the previous face winds it, together with that face's
        // verdict. Faces never reached stay in unvisited and are reported only through
        // outUnchecked. With no seeds, nothing is marked.
        final Collection<NavTriangle> unvisited = new LinkedHashSet<>(model.tris);
        final Deque<NavTriangle> goodFaces = new ArrayDeque<>();
        final Collection<NavTriangle> badFaces = new LinkedHashSet<>();

        final Vector3d unitUp = new Vector3d(0, 0, 1);
        final Vector3d unitDown = new Vector3d(0, 0, -1);
        // maximum angle to the vertical, in radians (about 44.5 degrees)
        final double maxAngle = 0.7766715171374766;
        for (NavTriangle f : unvisited) {
            final Plane3d plane = model.getPlane(f);
            if (plane.getNormal().angle(unitUp) <= maxAngle ||
                    plane.getNormal().angle(unitDown) <= maxAngle) {
                goodFaces.add(f);
            }
        }
        unvisited.removeAll(goodFaces);

        final Collection<NavTriangle> visited = new LinkedHashSet<>(goodFaces);
        final Deque<ConnectedFace> frontier = new ArrayDeque<>();
        for (NavTriangle f : goodFaces) {
            visited.add(f);
            for (ConnectedFace connected : getNeighborFaces(model, f, true)) {
                if (!visited.contains(connected.face)) {
                    frontier.add(connected);
                }
            }
        }
        while (!frontier.isEmpty()) {
            ConnectedFace connected = frontier.removeFirst();
            // A face can be queued by several neighbours, and the first one taken decides it.
            // Later conflicting paths are ignored.
            if (visited.contains(connected.face)) { continue; }

            {
                final int[] from = connected.fromEdge;
                final boolean faceUsesEdge;
                final boolean fromFaceIsGood;
                // Two consistently wound neighbours traverse their shared edge in opposite
                // directions. Running the same direction therefore flips the verdict. For example,
                // with a good face (0,1,2) and edge (1,2), the face (1,2,3) uses (1,2) forward and
                // is bad, while (2,1,3) uses it reversed and is good.
                if (!(faceUsesEdge = getEdgeUse(connected.face, from))) {
                    fromFaceIsGood = connected.fromFaceIsGood;
                } else {
                    fromFaceIsGood = !connected.fromFaceIsGood;
                }

                unvisited.remove(connected.face);
                if (!fromFaceIsGood) {
                    badFaces.add(connected.face);
                }
                visited.add(connected.face);

                // Neighbours are queued with this face's verdict and with edges as this face
                // currently winds them, since none is flipped until after the walk.
                for (ConnectedFace neighbor : getNeighborFaces(model, connected.face, fromFaceIsGood)) {
                    if (!visited.contains(neighbor.face)) {
                        frontier.add(neighbor);
                    }
                }
            }
        }
        if (outFlipped != null) {
            outFlipped.addAll(badFaces);
        }
        if (outUnchecked != null) {
            outUnchecked.addAll(unvisited);
        }
    }

    /**
     * Returns {@code true} if {@code t} uses the edge {@code e} in its own winding order and {@code false} if it
     * uses it reversed. If {@code t} doesn't use the edge, {@link IllegalArgumentException} is thrown.
     */
    private static boolean getEdgeUse(NavTriangle t, int[] e) {
        // Checks the directed edges (v0,v1), (v1,v2) and (v2,v0). For example, t=(4,7,9) with
        // e={7,9} gives true, and with e={9,7} gives false.
        final int eNum = 3;
        for (int i = 0; i < eNum; i++) {
            final int t1 = t.getVert(i);
            final int t2 = t.getVert((i + 1) % eNum);
            if (t1 == e[0] && t2 == e[1])
                return true;
            if (t1 == e[1] && t2 == e[0]) {
                return false;
            }
        }
        throw new IllegalArgumentException("Face isn't using that edge.");
    }

    /**
     * Edge i of f runs from getVert(i) to getVert(i+1). A neighbour is added only where adjacency
     * holds another triangle, so at most three are returned.
     */
    private static Collection<ConnectedFace> getNeighborFaces(NavModel model,
                                                              NavTriangle f,
                                                              boolean isGoodOrient) {
        final Collection<ConnectedFace> output = new ArrayList<>(3);
        final int eNum = 3;
        for (int i = 0; i < eNum; i++) {
            final NavTriangle neighbor = model.getAdjTri(f, i);
            if (neighbor != null) {
                final int[] adjEdge = f.getEdge(i);
                output.add(new ConnectedFace(isGoodOrient, adjEdge, neighbor));
            }
        }
        return output;
    }

    /**
     * Door types and BOUNDARY are the only non-internal types.
     */
    static boolean isInternalEdgeType(InfernoType t) {
        return !t.door && t != InfernoType.BOUNDARY;
    }

    /**
     * The next index is the current map size, so indices run from 0 with no gaps.
     */
    private static int getPointIx(Point3d p, LinkedHashMap<Point3d, Integer> pointIxs) {
        Integer ix = pointIxs.get(p);
        if (ix == null) {
            ix = pointIxs.size();
            pointIxs.put(p, ix);
        }
        return ix;
    }

    /**
     * The result keeps the order of groups, and a group outside igeoms throws from List.get.
     */
    public static InfernoGeom[] getSources(List<InfernoGeom> igeoms, int[] groups) {
        final InfernoGeom[] srcs = new InfernoGeom[groups.length];
        for (int i = 0; i < groups.length; i++) {
            final InfernoGeom igeom = igeoms.get(groups[i]);
            srcs[i] = igeom;
        }
        return srcs;
    }

    public static InfernoGeom pickBestSource(List<InfernoGeom> igeoms, int[] groups) {
        return pickBestSource(getSources(igeoms, groups));
    }

    /**
     * The lowest priority number wins, ties keep the earliest entry, and an empty array gives
     * null.
     */
    public static InfernoGeom pickBestSource(InfernoGeom[] srcs) {
        InfernoGeom bestSrc = null;
        for (InfernoGeom src : srcs) {
            if (bestSrc == null || src.type.priority < bestSrc.type.priority) {
                bestSrc = src;
            }
        }
        return bestSrc;
    }

    /**
     * Adjacency from undirected edge to up to two triangles. A third triangle on the same edge
     * replaces the second slot.
     */
    static class NavModel {
        public final List<NavTriangle> tris;
        public final List<Point3d> verts;
        public final Map<NavEdge, NavTriangle[]> edgeAdj;
        public NavModel(List<NavTriangle> tris, List<Point3d> verts) {
            this.tris = tris;
            this.verts = verts;
            this.edgeAdj = calcEdgeAdj(tris);
        }

        private static Map<NavEdge, NavTriangle[]> calcEdgeAdj(List<NavTriangle> tris) {
            final Function<NavEdge, NavTriangle[]> creator = e -> new NavTriangle[] {null, null};
            final Map<NavEdge, NavTriangle[]> edgeAdj = new HashMap<>();
            for (NavTriangle f : tris) {
                final int[] verts = f.getVerts();
                for (int i = 0; i < 3; i++) {
                    final NavEdge edge = new NavEdge(verts[i], verts[(i + 1) % 3]);
                    final NavTriangle[] tris_ = edgeAdj.computeIfAbsent(edge, creator);
                    if (tris_[0] == null) {
                        tris_[0] = f;
                    } else { tris_[1] = f; }
                }
            }
            return edgeAdj;
        }

        /**
         * Edge numbering matches NavTriangle.getEdge. The result is the other triangle on the
         * edge, or null when the edge has no second triangle or f is in neither slot.
         */
        public NavTriangle getAdjTri(NavTriangle f, final int i) {
            final NavEdge edge;
            switch (i) {
                case 0:
                    edge = new NavEdge(f.i1, f.i2);
                    break;
                case 1:
                    edge = new NavEdge(f.i2, f.i3);
                    break;
                default:
                    edge = new NavEdge(f.i3, f.i1);
            }
            final NavTriangle[] tris = edgeAdj.get(edge);
            assert tris != null;
            if (tris[0] == f) return tris[1];
            if (tris[1] == f) return tris[0];
            return null;
        }

        public Plane3d getPlane(NavTriangle f) {
            final Point3d v1 = this.verts.get(f.i1);
            final Point3d v2 = this.verts.get(f.i2);
            final Point3d v3 = this.verts.get(f.i3);
            return new Plane3d(true, new Point3d[] { v1, v2, v3 });
        }
    }

    /**
     * An undirected pair of vertex indices. equals accepts either order, and hashCode uses the
     * sum, so (3,5) and (5,3) hash alike, as equals requires. The xor mask changes no collisions.
     */
    static class NavEdge {
        public final int e1, e2;

        public NavEdge(final int e1, final int e2) {
            this.e1 = e1;
            this.e2 = e2;
        }

        @Override
        public int hashCode() {
            final int mask = 0x23498f3; // just an arbitrary bit pattern.
            return mask ^ (e1 + e2);
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                    (obj instanceof NavEdge &&
                            ((((NavEdge) obj).e1 == e1 && ((NavEdge) obj).e2 == e2) ||
                                    (((NavEdge) obj).e1 == e2 && ((NavEdge) obj).e2 == e1)));
        }
    }

    private static final class ConnectedFace {
        public final boolean fromFaceIsGood;
        public final int[] fromEdge;
        public final NavTriangle face;
        public ConnectedFace(boolean fromFaceIsGood,
                             int[] fromEdge,
                             NavTriangle face) {
            this.fromFaceIsGood = fromFaceIsGood;
            this.fromEdge = fromEdge;
            this.face = face;
        }
    }

    /**
     * Divides the edges of one model to the Param's maximum length. Each preparer owns a distinct
     * Model, either the main model or a clone, so parallel runs touch different models. d_ix is
     * the Param's position in the array.
     */
    private static class ModelPreparer implements Runnable {
        final Param d_param;
        final Model d_model;
        public final int d_ix;

        public ModelPreparer(Model model, Param param, int ix) {
            d_param = param;
            d_model = model;
            d_ix = ix;
        }

        @Override
        public void run() {
            d_model.divideEdges(d_param.maxEdgeLength.getValue(Geometry.LENGTH_UNIT));
        }
    }

    /**
     * Triangulates one model face on a pool thread. The field is read only after the completion
     * service hands the finished task back through Future.get.
     */
    private static class Triangulator implements Runnable {
        final Param d_param;
        final Face d_modelFace;
        Triangulation d_triangulation;
        public final int d_triangulatorIx;
        final int d_preparerIx;

        public Triangulator(Param param, Face modelFace, int preparerIx, int triangulatorIx) {
            d_param = param;
            d_modelFace = modelFace;
            d_preparerIx = preparerIx;
            d_triangulatorIx = triangulatorIx;
        }

        @Override public void run() {
            d_triangulation = d_modelFace.triangulate(d_param.refOptions);
        }
    }

    /**
     * equals compares both fields, but extractBuilder matches Param objects by identity.
     */
    public static class Param {
        public final UnitDouble maxEdgeLength;
        public final Face.RefinementOptions refOptions;

        public Param() { this(DEF_MAX_EDGE_LENGTH, DEF_FACE_REFINEMENT); }

        public Param(UnitDouble maxEdgeLength, Face.RefinementOptions refOptions) {
            this.maxEdgeLength = maxEdgeLength;
            this.refOptions = refOptions;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Param)) return false;
            final Param param = (Param) obj;

            return this.maxEdgeLength.equals(param.maxEdgeLength) && this.refOptions.equals(param.refOptions);
        }
    }

    /**
     * i1 and i2 index the builder's point list.
     */
    public static class MarkedEdge {
        public final InfernoGeom igeom;
        public final int i1, i2;
        public MarkedEdge(InfernoGeom igeom, int i1, int i2) {
            this.igeom = igeom;
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    /**
     * The vertex indices are mutable so flipOrient can reverse the winding in place. getVert and
     * getEdge treat any index other than 0 or 1 as 2.
     */
    public static class NavTriangle {
        public final InfernoGeom[] igeoms;
        public int i1, i2, i3;
        public NavTriangle(final InfernoGeom[] igeoms, final int i1, final int i2, final int i3) {
            this.igeoms = igeoms;
            this.i1 = i1;
            this.i2 = i2;
            this.i3 = i3;
        }

        public InfernoGeom getBestSource() {
            return pickBestSource(igeoms);
        }

        public int getVert(int i) {
            switch (i) {
                case 0:
                    return i1;
                case 1:
                    return i2;
                case 2:
                default:
                    return i3;
            }
        }

        public int[] getEdge(int i) {
            switch (i) {
                case 0:
                    return new int[] { i1, i2 };
                case 1:
                    return new int[] { i2, i3 };
                case 2:
                default:
                    return new int[] { i3, i1 };
            }
        }

        public int[] getVerts() { return new int[] { i1, i2, i3 }; }

        /**
         * Swapping i1 and i3 turns (a,b,c) into (c,b,a). This reverses the winding and keeps the
         * same three undirected edges.
         */
        public void flipOrient() {
            final int t = i1;
            i1 = i3;
            i3 = t;
        }
    }
}
