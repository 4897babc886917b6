/*
 * Builds a walkable floor region from a picked point on imported geometry and adds it to the scene
 * as an egress room. run executes findFloor as a cancellable background read task, then addRooms
 * commits the result under a write lock inside one undo entry. findFloor grows the floor outward
 * from the picked face in three steps. It merges in nearby geometry that touches each face
 * (intersectFaces), cuts away areas with obstructions inside the head-room slab above it
 * (subtractObstructions), and walks across shared edges to neighbours whose slope is below the
 * limit. Faces and edges are tracked with integer group ids on one shared mesh model, so faces are
 * looked up again by group after each edit.
 */
package merlin.actions.floorextract;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.sqrt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.SimParams;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Model.Group;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class ExtractFloor3D extends AMerlinOp {

    /**
     * Shared by the background task and checkCancelled; run resets it before starting the task.
     */
    private final TaskProgress d_progress = new TaskProgress();

    private ImportedGeom d_pickGeom = null;

    private Point3d d_pickLoc       = null;

    // 85 degrees
    private double    d_maxSlopeRad = 1.4835298641951802;

    /**
     * When false, findFloor lowers the slope limit by 1e-6 before any comparison.
     */
    private boolean   d_slopeInclusive  = false;

    /**
     * Passed unchanged to every geometry locator find call; no constructor argument sets it.
     */
    private int       d_searchOptions   = 3;

    private double    d_headHeight     = 1.8;

    /**
     * Gap size handed to CloseGapsAction after the floor is found.
     */
    private double    d_closeGapSize  = 0.0;

    public ExtractFloor3D(ImportedGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double headHeight, double closeGapSize) {
        super();
        d_pickGeom = pickGeom;
        d_pickLoc = pickLoc;
        d_maxSlopeRad = maxSlopeRad;
        d_headHeight = headHeight;
        d_closeGapSize = closeGapSize;
    }

    protected TaskProgress getProgress() {
        return d_progress;
    }

    protected void checkCancelled() {
        d_progress.check();
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data) {
        // Without a picked geometry and point there is nothing to grow from, so the action does
        // nothing.
        if (d_pickGeom == null || d_pickLoc == null) {
            return;
        }

        final theTimer timer = new theTimer();
        Model model;
        try {
            d_progress.reset();
            // findFloor runs inside the read task; the model it returns is then committed by
            // addRooms.
            model = execLongReadTask(app.getMainFrame(), data, Intl.intl("Extracting Room"), d_progress, () -> {
                return findFloor(data, d_maxSlopeRad, d_slopeInclusive, d_headHeight,
                    d_searchOptions, d_pickGeom, d_pickLoc);
            });

            addRooms(app, data, d_pickLoc, model);

        } catch(CancellationException e) {
            return;
        } catch(ExecutionException e) {
            // Expected extraction failures are shown to the user in an error dialog; any other
            // cause is rethrown as a RuntimeException.
            if (e.getCause() instanceof ExtractException) {
                JOptionPane.showMessageDialog(app.getActiveFrame(), e.getLocalizedMessage(), Intl.intl("Error Extracting Room"), JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                throw new RuntimeException(e.getCause());
            }
        }

        System.out.println("Elapsed: " + timer.curr());
    }

    /**
     * Commits an extracted floor model as a new room inside one undo entry. Group ids are
     * rewritten first: faces and vertices get group 0, and edges get group 1 when isBoundaryEdge
     * holds. This must happen before closeGaps, which floods only across edges without group 1.
     * The room is added and then subtracted against existing rooms. addedCallback collects the
     * rooms split from it, so those are selected when the original room is no longer in the data.
     */
    public void addRooms(final MerlinApp app, final MerlinData data, final Point3d pickLoc, Model model) {
        try(WriteLock lock = data.lockWrite()) {
            Undo.begin(Intl.intl("Extract Room"));

            // The same array instances are assigned to every element below.
            final int[] BOUNDARY_GROUP = new int[] {1};
            final int[] NO_GROUP = new int[] {0};

            for (Face face : model.getFaces()) {
                face.groups = NO_GROUP;
            }

            for (Edge edge : model.getEdges()) {
                edge.groups = isBoundaryEdge(edge) ? BOUNDARY_GROUP : NO_GROUP;
            }

            for (Vertex vert : model.getVerts()) {
                vert.groups = NO_GROUP;
            }

            model = closeGaps(model, pickLoc);

            // The room takes the generator's current name; nextName then advances it so the next
            // room gets a fresh one.
            EgressRoom room = new EgressRoom(data.roomNameGen.getCurrentName(), model);
            room.setColor(theUtil.newRandomColor());

            data.roomNameGen.nextName();

            List<EgressRoom> subtractor = new ArrayList<EgressRoom>();
            subtractor.add(room);

            final List<EgressRoom> addedRooms = new ArrayList<EgressRoom>();

            // Records only the rooms split from this new room, not those produced from other rooms
            // the subtraction touches.
            BiConsumer<EgressRoom, EgressRoom> addedCallback = (toRoom, subRoom) -> {
                if (toRoom.equals(room)) {
                    addedRooms.add(subRoom);
                }
            };

            NewCompUtil.addEgressComp(data, false, room);

            // subtractor::add lets the subtraction append rooms to the list that
            // EgressRoom.cleanup later receives.
            SubtractAction.subtract(app, data, 0, subtractor::add, addedCallback, room);

            Undo.insertUndoEntry_restoreSelection(data);

            // If the room still belongs to the data it survived the subtraction whole; otherwise
            // the pieces split from it are selected.
            if (room.getDomain() == data) {
                data.selection.set(room);
            } else {
                data.selection.set(addedRooms);
            }

            EgressRoom.cleanup(data, subtractor);

            Undo.end(data);
        }
    }

    /**
     * Closes small gaps in the floor model and keeps only the part connected to the picked point.
     * The input is returned unchanged if CloseGapsAction returns the same model, or if no face
     * lies under pickLoc in the new one. Otherwise a flood fill from the picked face crosses only
     * edges without group 1, the boundary group set in addRooms. A new model is built from the
     * faces reached, so regions joined to the pick only across a boundary edge are dropped.
     */
    private Model closeGaps(Model model, final Point3d pickLoc) {
        Model cgModel = CloseGapsAction.closeGaps(d_progress.validateOnly(), model, d_closeGapSize);

        if (cgModel == model) {
            return model;
        }

        Face pickFace = cgModel.findFace(pickLoc);

        if (pickFace == null) {
            return model;
        }

        // Flood fill from the picked face, stopping at boundary edges.
        Set<Face> closedFaces = new LinkedIdentityHashSet<>();
        // Faces enter closedFaces when pushed, so each face is queued at most once.
        Deque<Face> faceWork = new ArrayDeque<>();
        faceWork.push(pickFace);
        closedFaces.add(pickFace);

        while(!faceWork.isEmpty()) {
            Face face = faceWork.pop();
            for (FaceLoop floop : face.edgeLoops) {
                for (EdgeUse eu : floop.edges) {
                    if (eu.edge.partOfGroup(1)) {
                        continue;
                    }
                    for (Face ncface : eu.edge.faces) {
                        if (closedFaces.add(ncface)) {
                            faceWork.push(ncface);
                        }
                    }
                }
            }
        }

        Model closedModel = new Model();
        for (Face face : closedFaces) {
            closedModel.addFace(face);
        }

        return closedModel;
    }

    /**
     * An edge bounds the room when it carries the obstruction marker group (Integer.MAX_VALUE) and
     * has at least one face, or when it is unmarked and used by exactly one face. Example: an
     * unmarked edge shared by two floor faces is interior, while the same edge marked by
     * projectAndSubtract is a boundary.
     */
    private static boolean isBoundaryEdge(Edge edge) {
        return edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty() ||
            !edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1;
    }

    /**
     * Flattens the geometry into its local faces; polygons are returned as they are, and other
     * face types are triangulated using the FACE_ERROR tolerance from the simulation parameters.
     */
    private static Collection<IPolygon> getFaces(MerlinData data, ImportedGeom geom) {
        List<IFace> faces = GeomUtil.explode(geom.getGeom().flatten().getLocalGeom(), IFace.class);

        List<IPolygon> polys = new ArrayList<>(faces.size());
        for (IFace iface : faces) {
            if (iface instanceof IPolygon) {
                polys.add((IPolygon) iface);

            } else {
                polys.addAll(GeomUtil.convertToTriangles(data.simParams.get(SimParams.FACE_ERROR), iface));
            }
        }

        return polys;
    }

    private FaceExtraction extractFaces(MerlinApp app, MerlinData data, Map<ImportedGeom, Collection<IFace>> faces) {
        long start = System.nanoTime();

        List<Collection<IFace>> facesColl = new ArrayList<>();
        Map<ImportedGeom, Integer> geomGidMap = new LinkedIdentityHashMap<>();
        int numFaces = 0;
        for (Map.Entry<ImportedGeom, Collection<IFace>> entry : faces.entrySet()) {
            ImportedGeom geom = entry.getKey();
            Collection<IFace> geomFaces = entry.getValue();
            numFaces += geomFaces.size();

            int gid = facesColl.size();
            facesColl.add(geomFaces);
            geomGidMap.put(geom, gid);
        }

        long time;

        this.getProgress().setMax(numFaces);
        this.getProgress().setProgress(0);

        Model model = new Model();
        int progress = 1;
        for (int ix = 0; ix < facesColl.size(); ix++) {
            Collection<IFace> gfaces = facesColl.get(ix);
            for (IFace iface : gfaces) {
                checkCancelled();
                this.getProgress().setProgress(progress++);
                addFaceToModel(data, iface, model, ix);
            }
        }

        checkCancelled();
        this.getProgress().setIndeterminate(true);

        time = System.nanoTime();
        System.out.printf("Face extraction took %g seconds.%n", (time - start) * 1.0e-9);
        System.out.println("added " + numFaces + " faces");
        System.out.println("resulted in " + model.getFaces().size() + " faces");

        return new FaceExtraction(geomGidMap, model);
    }

    /**
     * Returns the face of group gid nearest to pickLoc among faces whose bounds contain the point.
     * A face qualifies only when projecting pickLoc onto its plane gives a point that
     * Model.compare accepts as equal to pickLoc, and that point is not outside the face. Of those,
     * the smallest squared distance wins; null means none qualified.
     */
    private static Face findPickFace(Model model, int gid, Point3d pickLoc) {
        List<Face> candidates = model.findFaces(new AABox(pickLoc));
        Face pickFace = null;
        double dist = Double.MAX_VALUE;
        for (Face face : candidates) {
            if (!face.partOfGroup(gid)) {
                continue;
            }
            Point3d proj = face.plane.projectOntoPlane(pickLoc);
            if (!Model.compare(pickLoc, proj)) {
                continue;
            }
            double ndist = pickLoc.distanceSquared(proj);
            if (ndist >= dist || model.testPointOnFace(face, proj).outside) {
                continue;
            }
            dist = ndist;
            pickFace = face;
        }
        return pickFace;
    }

    /**
     * Returns the first polygon whose plane passes within 1e-6 of pickLoc (squared distance below
     * 1e-12) and whose classify result for the projected point is positive. faceix is the
     * polygon's position in getFaces order, which GeomFace uses for equality.
     */
    private static GeomFace findPickFace(MerlinData data, ImportedGeom geom, Point3d pickLoc) {
        int faceix = 0;
        for (IPolygon poly : getFaces(data, geom)) {
            Point3d proj = poly.getPlane(true).projectOntoPlane(pickLoc);
            if (proj.distanceSquared(pickLoc) < 1.0e-12 && poly.classify(proj, 1.0e-6).positive) {
                return new GeomFace(geom, poly, faceix);
            }
            faceix++;
        }
        return null;
    }

    // Faces sharing a non-skipped edge with the given face that are not yet in the seen group.
    private static Set<Face> getNeighborFaces(Face face, int seenGroup, int skipEdgeGroup) {
        Set<Face> neighbors = new LinkedIdentityHashSet<>();
        for (FaceLoop floop : face.edgeLoops) {
            for (EdgeUse eu : floop.edges) {
                if (eu.edge.partOfGroup(skipEdgeGroup)) {
                    continue;
                }
                for (Face nface : eu.edge.faces) {
                    // The face itself is also in edge.faces, so it is returned too unless it
                    // already carries seenGroup.
                    if (!nface.partOfGroup(seenGroup)) {
                        neighbors.add(nface);
                    }
                }
            }
        }
        return neighbors;
    }

    /**
     * Grows the floor region and returns a model holding only floor faces. First it locates the
     * pick on the source geometry, checks its slope and loads that geometry's faces into a new
     * model. It then intersects nearby geometry with the picked face, subtracts obstructions above
     * it, and runs a depth-first walk across edges. Each step can split or remove the picked face,
     * so it is looked up again by GROUP_PICK after each one. Throws ExtractException with FAILED,
     * INVALIDSLOPE or NOT_ENOUGH_HEAD_ROOM.
     */
    private Model findFloor(MerlinData data, double maxSlope, boolean slopeInclusive, double headHeight, int searchOptions, ImportedGeom pickGeom, final Point3d pickLoc)
        throws ExtractException {

        // Faces are accepted only when their slope is strictly below the limit; lowering the limit
        // by 1e-6 also rejects faces within that margin below it.
        if (!slopeInclusive) {
            maxSlope -= 1.0e-6;
        }

        GeomFace pickGeomFace = findPickFace(data, pickGeom, pickLoc);
        if (pickGeomFace == null) {
            throw new ExtractException(ExtractExceptionType.FAILED);
        }

        double slopeAngle = getSlopeRad(pickGeomFace.face.getNormal(true));
        // A face is usable from either side: slope s from its normal, or PI - s with the normal
        // flipped. Example: normal (0,0,-1) gives s = PI, and PI - s = 0 passes; a vertical wall
        // gives PI/2 on both sides and fails for any limit up to PI/2.
        if (slopeAngle >= maxSlope && PI - slopeAngle >= maxSlope) {
            throw new ExtractException(ExtractExceptionType.INVALIDSLOPE);
        }

        // Head room is a purely vertical offset, applied above each floor face's bounds and plane.
        final Vector3d headVector = new Vector3d(0.0, 0.0, headHeight);

        // Searches consider only geometry not excluded from model generation.
        Locator<ImportedGeom> locator = new Locator<>(ImportedGeom.class, geom -> {
            return !geom.isIgnoredInModelGeneration();
        });

        int gid = 0;
        // Ids 0 to 5 are fixed labels. ISECT marks faces added by intersection, SEEN and SUBS_SEEN
        // mark faces already intersected or already subtracted against, USE marks faces queued by
        // the walk, FLOOR marks accepted faces, and PICK marks faces of the picked geometry.
        final int GROUP_ISECT = gid++;
        final int GROUP_SEEN = gid++;
        final int GROUP_SUBS_SEEN = gid++;
        final int GROUP_USE = gid++;
        final int GROUP_FLOOR = gid++;
        final int GROUP_PICK = gid++;
        // each processed face additionally gets its own group id, starting here
        int groupiter = gid++;

        // Edges carrying this id were laid down by obstruction subtraction and act as walls for
        // the walk.
        int FLOOR_MARKER_GROUP_ID = Integer.MAX_VALUE;

        Model model = new Model();

        Set<ImportedGeom> geomIntersected = new IdentityHashSet<>();

        for (IPolygon face : getFaces(data, pickGeom)) {
            addFaceToModel(data, face, model, GROUP_PICK);
        }

        // The picked geometry is already in the model, so intersectFaces must not add it again.
        geomIntersected.add(pickGeom);

        Face face0 = findPickFace(model, GROUP_PICK, pickLoc);
        if (face0 == null) {
            throw new ExtractException(ExtractExceptionType.FAILED);
        }

        intersectFaces(data, model, face0, locator, geomIntersected, searchOptions, maxSlope, GROUP_ISECT, GROUP_SEEN);

        // Intersection may have split or replaced the picked face, so it is located again.
        face0 = findPickFace(model, GROUP_PICK, pickLoc);
        if (face0 == null) {
            throw new ExtractException(ExtractExceptionType.FAILED);
        }

        subtractObstructions(data, model, face0, locator, headVector, searchOptions, GROUP_SUBS_SEEN, FLOOR_MARKER_GROUP_ID);

        // A null result here means subtraction cut away the picked face, so obstructions fill the
        // head room at the pick.
        face0 = findPickFace(model, GROUP_PICK, pickLoc);
        if (face0 == null) {
            throw new ExtractException(ExtractExceptionType.NOT_ENOUGH_HEAD_ROOM);
        }

        Stack<FaceUse> faceWork = new Stack<>();

        // The side chosen here is carried to every later face, because getAdjacentFace infers each
        // neighbour's side from this one.
        double slopeAngle0 = getFaceSlopeRad(face0, true);
        if (slopeAngle0 < maxSlope) {
            faceWork.push(new FaceUse(face0, true));
        } else if (PI - slopeAngle0 < maxSlope) {
            faceWork.push(new FaceUse(face0, false));
        } else {
            throw new ExtractException(ExtractExceptionType.INVALIDSLOPE);
        }

        // Marked as used so the walk never queues it again from a neighbour.
        face0.addGroup(GROUP_USE);

        while(!faceWork.isEmpty()) {
            checkCancelled();
            FaceUse faceUse = faceWork.pop();

            // Each popped face gets a fresh group id so it can be found again after neighbouring
            // edits replace it.
            faceUse.face.addGroup(GROUP_FLOOR);
            int gidi = groupiter++;
            faceUse.face.addGroup(gidi);

            // Intersecting neighbors may replace the face; it is looked up again by its own group id.
            for (Face neighFace : getNeighborFaces(faceUse.face, GROUP_SEEN, FLOOR_MARKER_GROUP_ID)) {
                intersectFaces(data, model, neighFace, locator, geomIntersected, searchOptions, maxSlope, GROUP_ISECT, GROUP_SEEN);
                checkCancelled();
            }

            // If the face vanished, the rest of its step is skipped; refindFace logs the loss.
            faceUse = refindFace(model, faceUse, gidi);
            if (faceUse == null) {
                continue;
            }

            for (Face neighFace : getNeighborFaces(faceUse.face, GROUP_SUBS_SEEN, FLOOR_MARKER_GROUP_ID)) {
                subtractObstructions(data, model, neighFace, locator, headVector, searchOptions, GROUP_SUBS_SEEN, FLOOR_MARKER_GROUP_ID);
                checkCancelled();
            }

            faceUse = refindFace(model, faceUse, gidi);
            if (faceUse == null) {
                continue;
            }

            for (FaceLoop floop : faceUse.face.edgeLoops) {
                for (EdgeUse eu : floop.edges) {
                    // edges marked by obstruction subtraction bound the floor
                    if (eu.edge.partOfGroup(FLOOR_MARKER_GROUP_ID)) {
                        continue;
                    }
                    FaceUse otherFaceUse = getAdjacentFace(faceUse, eu);
                    if (otherFaceUse == null) {
                        continue;
                    }
                    if (otherFaceUse.face.partOfGroup(GROUP_USE)) {
                        continue;
                    }

                    // Faces that are too steep are still marked GROUP_USE, so they are checked
                    // once and never pushed.
                    otherFaceUse.face.addGroup(GROUP_USE);

                    double sa = getFaceSlopeRad(otherFaceUse.face, otherFaceUse.positive);
                    if (sa < maxSlope) {
                        faceWork.push(otherFaceUse);
                    }
                }
            }
        }

        // The face list is copied because deleteFace changes the model; every face not accepted as
        // floor, including intersected and steep faces, is removed.
        for (Face face : new ArrayList<>(model.getFaces())) {
            if (!face.partOfGroup(GROUP_FLOOR)) {
                model.deleteFace(face, true, true);
            }
        }

        return model;
    }

    /**
     * Chooses which face continues the surface across edge eu, and which side of it is used. Every
     * use of the edge by any face is a candidate, except the current face's own use. A use running
     * the same way as eu means that face is wound opposite, so its other side is taken. The
     * candidate with the smallest angle from the current oriented normal, measured about the edge
     * tangent, wins; at an edge shared by many faces this picks the nearest face by rotation.
     * Returns null when the edge has no other use.
     */
    private static FaceUse getAdjacentFace(FaceUse faceUse, EdgeUse eu) {
        double dif = Double.MAX_VALUE;

        Face nface = null;
        boolean nposFace = false;

        Vector3d faceN = getNormal(faceUse.face, faceUse.positive);
        // localEu reverses the edge use for a negative-side face, so the tangent direction matches
        // the flipped normal.
        Vector3d euTangent = faceUse.localEu(eu).getTangent(0.5);

        for (Face ncface : eu.edge.faces) {
            List<EdgeUse> ncEus = getEdgeUses(ncface, eu.edge);
            assert !ncEus.isEmpty();
            for (EdgeUse ncEu : ncEus) {
                // A face can use one edge twice; only the use matching eu's orientation is
                // skipped.
                if (ncface == faceUse.face && ncEu.orient == eu.orient) {
                    continue;
                }

                boolean npos = eu.orient == ncEu.orient ? !faceUse.positive : faceUse.positive;
                double ndif = Util3D.angle(faceN, getNormal(ncface, npos), euTangent);
                if (ndif < dif) {
                    dif = ndif;
                    nface = ncface;
                    nposFace = npos;
                }
            }
        }

        if (nface == null) {
            return null;
        }

        return new FaceUse(nface, nposFace);
    }

    /**
     * Keeps the face if it is still in the model with group gid; otherwise takes the first face
     * holding gid and keeps the orientation flag. Returns null, with a logged message, when no
     * face holds gid any more.
     */
    private static FaceUse refindFace(Model model, FaceUse faceUse, int gid) {
        if (!model.getFaces().contains(faceUse.face) || !faceUse.face.partOfGroup(gid)) {
            Group group = model.getGroup(gid, true, false, false);
            if (group.faces.isEmpty()) {
                System.err.println("[239fd] Lost face during floor extraction.");
                return null;
            }
            faceUse = new FaceUse(group.faces.iterator().next(), faceUse.positive);
        }
        return faceUse;
    }

    /**
     * Collects every use of the edge in the face's loops; one edge can appear twice in the same
     * face, hence a list.
     */
    private static List<EdgeUse> getEdgeUses(Face face, Edge edge) {
        List<EdgeUse> ieus = new ArrayList<EdgeUse>(2);
        for (FaceLoop floop : face.edgeLoops) {
            for (EdgeUse ieu : floop.edges) {
                if (ieu.edge == edge) {
                    ieus.add(ieu);
                }
            }
        }
        return ieus;
    }

    private static Vector3d getNormal(Face face, boolean positive) {
        Vector3d faceN = face.plane.getNormal();
        if (!positive) {
            faceN.negate();
        }
        return faceN;
    }

    private static double getFaceSlopeRad(Face face, boolean positive) {
        return getSlopeRad(getNormal(face, positive));
    }

    /**
     * Slope is PI/2 minus the normal's elevation angle: 0 for an upward normal, PI/2 for a
     * horizontal one, PI for a downward one. Example: normal (1,0,1) has elevation PI/4, giving
     * slope PI/4.
     */
    private static double getSlopeRad(Vector3d normal) {
        return PI / 2.0 - atan2(normal.z, sqrt(normal.x * normal.x + normal.y * normal.y));
    }

    /**
     * Adds to the model the faces of nearby geometry that may meet face0, so the walk can cross
     * onto them. Candidates come from a bounds search around face0. A geometry is skipped if it
     * was added before, or if its bounding box lies strictly on one side of face0's plane.
     * Polygons too steep on both sides are dropped, and the geometry is kept only if at least one
     * remaining polygon passes maybeIntersects. geomAdded persists across calls, so each geometry
     * is added at most once per extraction.
     */
    private void intersectFaces(MerlinData data, Model model, Face face0, Locator<ImportedGeom> locator,
        Set<ImportedGeom> geomAdded, int searchOptions,
        double maxSlope, int labelAddGroup, int labelTestGroup) {

        // Marking happens even when nothing is found, so callers will not test this face again.
        face0.addGroup(labelTestGroup);

        locator.reset(face0.getBounds());

        data.geomLocation.getLocator().find(locator.test, locator.result, searchOptions);

        if (locator.getResult().isEmpty()) {
            return;
        }

        Point3d[] faceverts = getOuterVerts(face0);

        // Polygon lists are keyed by their geometry's bounds width times depth and added largest
        // first.
        NavigableMap<Double, List<IPolygon>> byAreaMap = new TreeMap<>(s_areaComp);

        for (ImportedGeom geom : locator.getResult()) {
            checkCancelled();

            if (geomAdded.contains(geom)) {
                continue;
            }

            AABox bounds = geom.getBounds();

            Point3d[] geomverts = bounds.getVerts();
            PlaneCat planeCat = categorizePointsForIsect(face0.plane, geomverts);
            if (planeCat.equals(PlaneCat.PLANE_ABOVE) || planeCat.equals(PlaneCat.PLANE_BELOW)) {
                continue;
            }

            Collection<IPolygon> gfaces = getFaces(data, geom);

            boolean any = false;
            List<IPolygon> polygons = new ArrayList<>(gfaces.size());
            for (IPolygon geomface : gfaces) {
                checkCancelled();
                Plane3d geomfacePlane = geomface.getPlane(true);

                double slopeRad = getSlopeRad(geomfacePlane.getNormal());
                if (slopeRad >= maxSlope && PI - slopeRad >= maxSlope) {
                    continue;
                }

                polygons.add(geomface);

                // This is only a plane-side test, and if any polygon passes, all of the geometry's
                // kept polygons are added.
                any = any || maybeIntersects(faceverts, face0.plane, getVerts(geomface, false), geomfacePlane);
            }
            if (!any) {
                continue;
            }

            byAreaMap.put(bounds.getWidth() * bounds.getDepth(), polygons);

            geomAdded.add(geom);
        }

        for (Collection<IPolygon> polys : byAreaMap.descendingMap().values()) {
            for (IPolygon poly : polys) {
                checkCancelled();
                addFaceToModel(data, poly, model, labelAddGroup);
            }
        }
    }

    /**
     * Returns false only if either polygon's vertices lie strictly on one side of the other's
     * plane; touching or straddling in both directions returns true.
     */
    private static boolean maybeIntersects(Point3d[] faceverts, Plane3d facePlane, Point3d[] polygonverts, Plane3d polygonPlane) {
        PlaneCat planeCatA = categorizePointsForIsect(polygonPlane, faceverts);
        if (planeCatA.equals(PlaneCat.PLANE_ABOVE) || planeCatA.equals(PlaneCat.PLANE_BELOW)) {
            return false;
        }

        PlaneCat planeCatB = categorizePointsForIsect(facePlane, polygonverts);
        if (planeCatB.equals(PlaneCat.PLANE_ABOVE) || planeCatB.equals(PlaneCat.PLANE_BELOW)) {
            return false;
        }

        return true;
    }

    private static final Comparator<Double> s_areaComp = new TieBreaker<Double>((d0, d1) -> d0.compareTo(d1));

    static theTimer timer = new theTimer();
    static double time = 0.0;

    /**
     * Removes from face0 the areas lying under geometry inside the head-room slab, bounded by
     * face0's plane and that plane raised by headSpace. Each obstructing polygon is clipped to the
     * slab, projected vertically onto face0's plane and cut out of a separate model holding face0.
     * Polygons that project as lines become marker edges instead. When any cut or marking
     * happened, face0 is replaced in the main model by what remains, which may be nothing.
     */
    private void subtractObstructions(MerlinData data, Model model, Face face0, Locator<ImportedGeom> locator,
        Vector3d headSpace, int searchOptions,
        int labelTestGroup, int labelSubtractGroup) {

        face0.addGroup(labelTestGroup);

        AABox bounds0 = face0.getBounds();

        // The search box spans from the face's lowest corner to its highest corner raised by the
        // head room.
        AABox searchBounds = new AABox(bounds0.getMin(), Util3D.add(bounds0.getMax(), headSpace));

        locator.reset(searchBounds);
        data.geomLocation.getLocator().find(locator.test, locator.result, searchOptions);

        if (locator.getResult().isEmpty()) {
            return;
        }

        NavigableMap<Double, Pair<ImportedGeom, AABox>> byAreaMap = new TreeMap<>(s_areaComp);
        for (ImportedGeom geom : locator.getResult()) {
            checkCancelled();
            AABox bounds = geom.getBounds();
            byAreaMap.put(bounds.getWidth() * bounds.getDepth(), new Pair<>(geom, bounds));
        }

        NavigableMap<Double, Pair<ImportedGeom, AABox>> dec = byAreaMap.descendingMap();

        Plane3d facePlane0 = face0.plane;
        // The plane is oriented upward so that above means into the head-room slab, whatever the
        // face's winding.
        if (facePlane0.z < 0.0) {
            facePlane0 = facePlane0.negate();
        }
        Matrix4d headSpaceMat = Util.translateMat(headSpace.x, headSpace.y, headSpace.z);
        // The floor plane shifted up by headSpace; it is the top of the slab.
        Plane3d planeHeadSpace = facePlane0.transformBy(headSpaceMat);

        Model subModel = new Model();
        subModel.addFace(face0);

        Plane3d fplane = face0.plane;
        // For the plane ax+by+cz+w=0 the projected z is -(ax+by+w)/c, which the third row of p2mat
        // computes; this divides by the plane's z component.
        double z_2 = 1.0 / fplane.z;

        // projects points along z onto the face plane
        Matrix4d p2mat = new Matrix4d(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, -fplane.x * z_2, -fplane.y * z_2, 0.0, -fplane.w * z_2, 0.0, 0.0, 0.0, 1.0);

        boolean subFound = false;

        AABox geomBounds = new AABox();

        for (Pair<ImportedGeom, AABox> entry : dec.values()) {
            checkCancelled();
            AABox geombounds = entry.v2;
            Point3d[] geomP = geombounds.getVerts();

            // Bounding-box tests come first, because geometry wholly below or on the floor plane,
            // or wholly above or on the head plane, cannot obstruct. Example: a slab from z=-1 to
            // z=0 under a floor at z=0 is BELOW and skipped.
            PlaneCat planeCatA = categorizePointsForSubtract(facePlane0, geomP);
            if (planeCatA.equals(PlaneCat.PLANE_BELOW) || planeCatA.equals(PlaneCat.PLANE_ALIGNED)) {
                continue;
            }

            PlaneCat planeCatB = categorizePointsForSubtract(planeHeadSpace, geomP);
            if (planeCatB.equals(PlaneCat.PLANE_ABOVE) || planeCatB.equals(PlaneCat.PLANE_ALIGNED)) {
                continue;
            }

            ImportedGeom geom = entry.v1;
            Collection<IPolygon> geomFaces = getFaces(data, geom);

            // The box lies strictly above the floor and at or below the head plane, so its
            // polygons need no clipping.
            if (planeCatA.equals(PlaneCat.PLANE_ABOVE) && planeCatB.equals(PlaneCat.PLANE_BELOW)) {
                for (IPolygon geomFace : geomFaces) {
                    checkCancelled();
                    geomFace.getBoundingBox(geomBounds);
                    if (!searchBounds.intersects(geomBounds, 1e-6)) {
                        continue;
                    }

                    subFound |= projectAndSubtract(subModel, getVerts(geomFace, false), geomFace.getPlane(true), face0.plane, p2mat, labelSubtractGroup);

                    // An empty subModel means the whole face is obstructed; further work cannot
                    // change that.
                    if (subModel.getFaces().isEmpty()) {
                        break;
                    }
                }
                if (subModel.getFaces().isEmpty()) {
                    break;
                }
                continue;
            }

            List<IPolygon> facesToProcess = new ArrayList<IPolygon>(2);
            List<IPolygon> facesTemp = new ArrayList<IPolygon>(2);

            for (IPolygon geomface : geomFaces) {
                checkCancelled();
                geomBounds.reset();
                geomface.getBoundingBox(geomBounds);
                if (!searchBounds.intersects(geomBounds, 1e-6)) {
                    continue;
                }

                Point3d[] geomverts = getVerts(geomface, false);

                // The box tests are repeated per polygon, so polygons of a straddling geometry
                // that lie outside the slab are skipped.
                PlaneCat planeCat2 = categorizePointsForSubtract(facePlane0, geomverts);
                if (planeCat2.equals(PlaneCat.PLANE_BELOW) || planeCat2.equals(PlaneCat.PLANE_ALIGNED)) {
                    continue;
                }

                PlaneCat planeCat3 = categorizePointsForSubtract(planeHeadSpace, geomverts);
                if (planeCat3.equals(PlaneCat.PLANE_ABOVE) || planeCat3.equals(PlaneCat.PLANE_ALIGNED)) {
                    continue;
                }

                facesToProcess.clear();
                facesToProcess.add(geomface);

                // The polygon is clipped to the part above the floor plane, then to the part below
                // the head plane; the two lists are swapped so each clip reads the previous
                // output.
                if (planeCat2.equals(PlaneCat.PLANE_INTERSECTING)) {
                    facesTemp.clear();
                    for (IPolygon f : facesToProcess) {
                        clipFace(f, facePlane0, true, facesTemp);
                    }
                    List<IPolygon> temp = facesToProcess;
                    facesToProcess = facesTemp;
                    facesTemp = temp;
                }

                if (planeCat3.equals(PlaneCat.PLANE_INTERSECTING)) {
                    facesTemp.clear();
                    for (IPolygon f : facesToProcess) {
                        clipFace(f, planeHeadSpace, false, facesTemp);
                    }
                    List<IPolygon> temp = facesToProcess;
                    facesToProcess = facesTemp;
                    facesTemp = temp;
                }

                Plane3d plane = geomface.getPlane(true);

                for (IPolygon f : facesToProcess) {
                    subFound |= projectAndSubtract(subModel, getVerts(f, false), plane, face0.plane, p2mat, labelSubtractGroup);
                }

                if (subModel.getFaces().isEmpty()) {
                    break;
                }
            }

            if (subModel.getFaces().isEmpty()) {
                break;
            }
        }

        // face0 is left untouched when no polygon actually removed area or laid down marker edges.
        if (subFound) {
            model.deleteFace(face0, true, true);
            for (Face face : subModel.getFaces()) {
                model.addFace(face);
            }
        }

        checkCancelled();
    }

    /**
     * Collects the start vertex of each edge use in the outer loop, in loop order; the result is
     * empty when the face has no outer loop.
     */
    private static Point3d[] getOuterVerts(Face face) {
        FaceLoop floop = face.outerLoop();
        if (floop == null) {
            return new Point3d[0];
        }

        List<Point3d> out = new ArrayList<>(floop.edges.size());

        for (EdgeUse eu : floop.edges) {
            out.add(eu.v1().loc);
        }

        return out.toArray(new Point3d[out.size()]);
    }

    private static Point3d[] getVerts(IPolygon geomFace, boolean includeHoleVerts) {
        return PolyUtil.getAllVerts(geomFace, includeHoleVerts);
    }

    /**
     * Keeps the part of a polygon on one side of the plane; positive means the side where the dot
     * product is non-negative within 1e-6. Non-convex polygons and those with holes are
     * triangulated first, and each triangle is clipped. For convex ones, each vertex on the kept
     * side is kept, and an intersection point is added on every edge that changes side. Results
     * with fewer than three points are dropped. Example: a triangle with one vertex above the
     * plane, clipped with positive true, yields a smaller triangle.
     */
    private static void clipFace(IPolygon face, final Plane3d plane, boolean positive, Collection<IPolygon> clippedFaces) {
        if (!isConvex(face)) {
            List<Triangle> tris = GeomUtil.convertToTriangles(0.0, face);

            for (Triangle triangle : tris) {
                clipFace(triangle, plane, positive, clippedFaces);
            }

            return;
        }

        assert (face.getNumLoops() == 1);
        int numPoints = face.getNumPoints(0);

        List<Point3d> clippedPolys = new ArrayList<>(numPoints);

        for (int vix = 0; vix < numPoints; vix++) {
            Point3d v0 = face.getPoint(0, vix);
            Point3d v1 = face.getPoint(0, (vix + 1) % numPoints);

            boolean xif0 = theUtil.ge0(plane.dot(v0), 1.0e-6);
            boolean xif1 = theUtil.ge0(plane.dot(v1), 1.0e-6);
            if (xif0 == positive) {
                clippedPolys.add(v0);
            }
            if (xif0 != xif1) {
                Point3d isect = Inter3D.lineSegPlaneIntersection(v0, v1, plane, 0.0);
                if (isect != null) {
                    clippedPolys.add(isect);
                }
            }
        }

        if (clippedPolys.size() > 2) {
            clippedFaces.add(PolyUtil.newPoly(clippedPolys.toArray(new Point3d[clippedPolys.size()])));
        }
    }

    /**
     * Polygons with holes count as non-convex; triangles are always convex.
     */
    private static boolean isConvex(IPolygon face) {
        if (face.getNumLoops() > 1) {
            return false;
        }
        Point3d[] verts = PolyUtil.getAllVerts(face, false);
        return verts.length == 3 || Util3D.isConvex(1.0e-6, verts);
    }

    /**
     * Points within 1e-6 of the plane count as on it. ABOVE needs every point strictly above,
     * ALIGNED every point on it, and BELOW every point below or on it; anything else is
     * INTERSECTING. Example: box corners at z=0 and z=2 against the plane z=0 give INTERSECTING.
     */
    private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... ptags) {
        int numAbove = 0, numBelow = 0, numAligned = 0;
        for (Point3d vert : ptags) {
            double dot = plane.dot(vert);
            if (theUtil.eq0(dot, 1.0e-6)) {
                numAligned++;
            } else if (dot > 0.0) {
                numAbove++;
            } else {
                numBelow++;
            }
        }

        if (numAbove == ptags.length) {
            return PlaneCat.PLANE_ABOVE;
        } else if (numAligned == ptags.length) {
            return PlaneCat.PLANE_ALIGNED;
        } else if (numBelow + numAligned == ptags.length) {
            return PlaneCat.PLANE_BELOW;
        } else {
            return PlaneCat.PLANE_INTERSECTING;
        }
    }

    /**
     * Unlike the subtract version, BELOW here needs every point strictly below, so a set touching
     * the plane from either side is INTERSECTING and stays a candidate.
     */
    private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d... ptags) {
        int numAbove = 0;
        int numBelow = 0;
        int numAligned = 0;

        for (Point3d vert : ptags) {
            double dot = plane.dot(vert);
            if (theUtil.eq0(dot, 1.0e-6)) {
                numAligned++;
            } else if (dot > 0.0) {
                numAbove++;
            } else {
                numBelow++;
            }
        }

        if (numAbove == ptags.length) {
            return PlaneCat.PLANE_ABOVE;
        } else if (numBelow == ptags.length) {
            return PlaneCat.PLANE_BELOW;
        } else if (numAligned == ptags.length) {
            return PlaneCat.PLANE_ALIGNED;
        } else {
            return PlaneCat.PLANE_INTERSECTING;
        }
    }

    // Projects the polygon along z onto the plane and cuts it out of the model's faces.
    private static boolean projectAndSubtract(Model model, Point3d[] polyverts, Plane3d polyPlane, Plane3d plane, Matrix4d p2mat, int labelSubtractGroup) {
        // The boundary segments are the polygon's edges mapped by p2mat onto the face plane.
        List<LineSeg3D> bound = new ArrayList<>();
        for (int vix = 0; vix < polyverts.length; vix++) {
            Point3d v0 = polyverts[vix];
            Point3d v1 = polyverts[(vix + 1) % polyverts.length];

            bound.add(new LineSeg3D(Util3D.xform(p2mat, v0), Util3D.xform(p2mat, v1)));
        }
        // A non-vertical polygon projects to an area and is added as a face in a temporary group.
        // Faces of that group carrying more than one group add to the cut area, and then every
        // face of the group is deleted. Returns true only if more than 1e-6 of area was counted.
        if (!theUtil.eq0(polyPlane.z, 1.0e-6)) {
            int groupid = Integer.MAX_VALUE - 1;
            if (addFaceToModel(model, groupid, plane, bound)) {
                double subtractArea = 0.0;
                for (Face newFace : model.getGroup(groupid, true, false, false).faces) {
                    if (newFace.groups.length > 1) {
                        subtractArea += newFace.getArea();
                    }
                    model.deleteFace(newFace, true, true);
                }

                return theUtil.gt0(subtractArea, 1.0e-6);
            }
        }

        // A vertical polygon, or one whose face could not be added, projects to lines. Its
        // segments become edges; those lying on a face get the marker group that stops the floor
        // walk, and dangling ones are deleted.
        Integer markERGroup = Integer.MAX_VALUE - 2;
        addEdgesToModel(model, markERGroup, bound);
        boolean intercede = false;
        int[] gid = new int[] {labelSubtractGroup};
        for (Edge edge : model.getGroup(markERGroup, false, true, false).edges) {
            if (!edge.faces.isEmpty()) {
                edge.groups = gid;
                intercede = true;
            } else {
                model.deleteEdge(edge, true);
            }
        }

        return intercede;
    }

    /**
     * Adds a geometry face to the model under groupid, with edge and face tolerances taken from
     * the simulation parameters.
     */
    private static boolean addFaceToModel(MerlinData data, IFace face, Model model, int groupid) {
        return merlin.geom.GeomUtil.addFaceToModel(face, model, groupid, data.simParams.get(SimParams.EDGE_ERROR), data.simParams.get(SimParams.FACE_ERROR));
    }

    private static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> edges) {
        return merlin.geom.GeomUtil.addFaceToModel(model, groupid, plane, edges);
    }

    private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> edges) {
        model.addEdges(groupid, edges);
    }

    private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> bound, Model model) {
        AABox box = new AABox();
        double dist = 0.01;

        Map<Point3d, Point3d> cmap = new HashMap<>();

        List<LineSeg3D> segs = new ArrayList<>(bound.size());

        for (IParametric3D curve : bound) {
            Point3d v0 = getModelPoint(model, curve.get(0.0), cmap, box, dist);
            Point3d v1 = getModelPoint(model, curve.get(1.0), cmap, box, dist);
            segs.add(new LineSeg3D(v0, v1));

        }

        return segs;
    }

    private static Point3d getModelPoint(Model model, Point3d p, Map<Point3d, Point3d> cmap, AABox box, double dist) {
        Point3d val = cmap.get(p);
        if (val == null) {
            box.set(p.x - dist, p.y - dist, p.z - dist, p.x + dist, p.y + dist, p.z + dist);
            List<Vertex> verts = model.findVerts(box);
            if (verts.isEmpty()) {
                val = p;
            } else {
                val = verts.get(0).loc;
            }
            cmap.put(p, val);
        }
        return val;
    }

}
