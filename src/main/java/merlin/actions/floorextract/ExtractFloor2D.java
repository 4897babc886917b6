/*
 * Extracts a 2D floor room around a picked point. run hands extractRoom to a cancellable long read
 * task. extract starts from a rectangle covering the visible scene at the pick elevation, flattens
 * scene geometry onto that plane and adds its edges, nearest first, in widening search boxes,
 * until the face containing the pick no longer touches the rectangle or all 100 steps pass.
 * completeFace then adds the remaining nearby geometry, and closeGaps bridges small openings
 * before extractRoom wraps the face as an EgressRoom. Back in run, under a write lock and a single
 * undo step, the room is added, cut out of the rooms it overlaps, and selected.
 */
package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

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
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.ModelConstrictor.IEdgeClassifier;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class ExtractFloor2D extends AMerlinOp {
    /**
     * Reset at the start of each run, polled by checkCancelled in the search loops, and passed to
     * gap closing through validateOnly().
     */
    private final TaskProgress d_progress = new TaskProgress();
    private Point3d d_pickLoc = null;
    /**
     * Selects the locator mode used in geometry searches (1 when true, 0 when false) and whether
     * hidden geometry counts toward the scene bounds.
     */
    private boolean d_searchHidden = false;
    /**
     * Largest gap bridged by closeGaps; the constructor's value replaces the one-inch default.
     */
    private double d_closeGapSize = Util.inchesToMeters(1);

    public ExtractFloor2D(Point3d pickLoc, double closeGapSize) {
        d_pickLoc = pickLoc;
        d_closeGapSize = closeGapSize;
    }

    public TaskProgress getProgress() {
        return d_progress;
    }

    protected void checkCancelled() {
        // Delegates to the progress object's check. It is called once per geometry in extract and
        // once per segment in sortGeoms, so the check runs often during long searches.
        d_progress.check();
    }

    @Override
    public void run(MerlinApp app, final MerlinData data) {
       // Without a pick location there is nothing to extract.
       if (d_pickLoc == null) {
            return;
        }
        // Clears state left by an earlier run, so a repeated run starts fresh.
        d_progress.reset();

        // Do the actual extraction.
        Optional<Nullable<EgressRoom>> extractedRoomOpt = execLongReadTaskNoThrowOpt(app.getMainFrame(),
                data,
                Intl.intl("Extracting Room"),
                d_progress,
                () -> {
            return extractRoom(data);
        });

        // Both checks stop before any change to the model, so nothing needs undoing. extractRoom
        // also yields null when no face contains the pick.
        if (extractedRoomOpt.isEmpty()) return;
        if (extractedRoomOpt.get().val == null) return; // User cancelled.

        // User didn't cancel, so add this to the model.
        EgressRoom resultRoom_ = extractedRoomOpt.get().val;
        // The try-with-resources holds the write lock for every model change below and releases it
        // even if one of them throws.
        try (WriteLock lock = data.lockWrite()) {
            Undo.begin(Intl.intl("Extract Room"));

            // Extract the actual EgressRoom object from the Nullable wrapper. Make one change: give it a random color.
            final EgressRoom resultRoom = resultRoom_;
            resultRoom.setColor(theUtil.newRandomColor());
            // extractRoom named the room with the generator's current name, so the generator is
            // advanced only now, inside the undo step, once that name is taken.
            data.roomNameGen.nextName();

            // Containers for events resulting from the subtraction operation.
            List<EgressRoom> resultingRooms = new ArrayList<>();
            // Collects every room the subtraction changes, starting with the new room, so cleanup
            // can process them all at the end.
            List<EgressRoom> modifiedRooms = new ArrayList<>();
            modifiedRooms.add(resultRoom);
            
            // Listener for handling resulting room changes during subtraction.
            BiConsumer<EgressRoom,EgressRoom> onModify = (original, dupe)->{
                // Only copies made of the new room itself are kept. They become the selection if
                // the new room does not remain in the model.
                if (original.equals(resultRoom)) resultingRooms.add(dupe);
            };
            
            // Add the extracted room to the model...
            NewCompUtil.addEgressComp(data, false, resultRoom);

            // Subtract it from everything it's over-lapping.
            SubtractAction.subtract(app, data, 0, modifiedRooms::add, onModify, resultRoom);
            
            // The undo entry that restores the selection is inserted before the selection is
            // changed.
            Undo.insertUndoEntry_restoreSelection(data);
            
            // If the room no longer belongs to data after subtraction, the copies collected by
            // onModify are selected in its place.
            if (resultRoom.getDomain() == data) {
                data.selection.set(extractedRoomOpt.get().val);
            } else {
                data.selection.set(resultingRooms);
            }

            // Cleanup runs last, after selection, over the new room and every room the subtraction
            // touched.
            EgressRoom.cleanup(data, modifiedRooms);

            Undo.end(data);
        }
    }

    /**
     * Returns null when no face contains the pick. Otherwise the face is copied into a fresh model
     * and its edges and vertices are regrouped before the room is built.
     */
    private EgressRoom extractRoom(final MerlinData data) {
        Face face = extract(data);
        if (face == null) return null;

        Model m = new Model();
        m.addFace(face, new int[]{0});

        int[] innerGroups = new int[]{0};
        int[] boundaryGroups = new int[]{1};
        for (Edge e : m.getEdges()) {
            // Each edge gets group 1 if isBoundaryEdge holds and group 0 otherwise; every edge
            // shares one of the two arrays created above.
            e.groups = isBoundaryEdge(e) ? boundaryGroups : innerGroups;
        }
        for (Vertex v : m.getVerts()) {
            v.groups = innerGroups;
        }

        // The name is the generator's current one; run advances the generator only after this.
        return new EgressRoom(data.roomNameGen.getCurrentName(), m);
    }

    private static boolean isBoundaryEdge(Edge e) {
        // True for a group-0 edge with at least one face, or for an edge outside group 0 with
        // exactly one face. For example, a group-0 edge with no faces counts as inner.
        return (e.partOfGroup(0) && !e.faces.isEmpty()) || //
                (!e.partOfGroup(0) && e.faces.size() == 1);
    }

    private Face closeGaps(final Model m) {
        // Edges in group 1, which are the scene-geometry edges added in extract, are the boundary
        // and the only split targets. No edge is internal, and any edge may be split. The pick is
        // then looked up in the model that gap closing returns, giving null if it lies in no face.
        Model finalMdl = CloseGapsAction.closeGaps(d_progress.validateOnly(), m, d_closeGapSize, new IEdgeClassifier() {
            @Override
            public boolean isBoundary(Edge e) {   return (e.partOfGroup(1));  }
            @Override
            public boolean isInternal(Edge e) {   return false;  }
            @Override
            public boolean canSplit(Edge e) {   return true;  }
            @Override
            public boolean isSplitTarget(Edge e) {   return isBoundary(e);  }
        });

        return finalMdl.findFace(d_pickLoc);
    }

    private Face extract(MerlinData data) {
        // Compute the bounds of the scene geometry.
        AABox sceneBounds = new AABox();
        // Only geometry with 2D primitives sets the scene bounds, and hidden geometry counts only
        // when hidden search is on.
        for (ImportedGeom geom : data.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            checkCancelled();
            if (geom.getGeom().getNumPrims(2) <= 0) continue;
            if (!d_searchHidden && !data.isVisible(geom)) continue;
            sceneBounds.add(geom.getBounds());
        }
        
        // Group of the edges of the starting quad.
        int boundaryGroup = 0;
        // The start rectangle lies at the pick's height and has its edges in group 0. Null means
        // the bounds were invalid or had no XY extent.
        Model m = ExtractFloor2DSel.getStartModel(sceneBounds, d_pickLoc.z, boundaryGroup);
        if (m == null) {
            return null;
        }

        // A pick outside the rectangle lies in no face, so nothing is extracted.
        Face face = m.findFace(d_pickLoc);
        if (face == null) {
            return null;
        }

        final AABox bounds = face.getBounds();
        // Uses the start face's XY extent with the full scene height, so the growing search boxes
        // below catch geometry at any elevation.
        final AABox sceneBoundsSizedBox = new AABox(bounds.getMinX(), bounds.getMinY(), sceneBounds.getMinZ(), //
                bounds.getMaxX(), bounds.getMaxY(), sceneBounds.getMaxZ());

        // Search from a growing distance, scanning for geoms within the search-box and adding lines to the face-envelope as we go.
        // The transformation projects the 3D geometry onto the plane at the pick elevation.
        Matrix4d transf = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, d_pickLoc.z, 0, 0, 0, 1);
        
        // Group of the edges added from the scene geometry.
        int edgeGroup = 1;
        // The transform keeps x and y and sets z to the pick height, so a point (3, 4, 10) with a
        // pick at z 2 lands at (3, 4, 2). Processed geometry is tracked by identity, so each one
        // is added only once across all steps.
        Set<ImportedGeom> alreadyUsed = new IdentityHashSet<>();

        //Find geoms within the search-box; add their lines to the face-envelope.
        int NUM_STEPS = 100;
        // Step i searches a square around the pick whose half-size is i/100 of the larger of the
        // sizing box's width and depth. For example, width 40 and depth 20 give a half-size of 4
        // at step 10 and 40 at step 100, which is enough to cover the whole box.
        for (int i = 1; i <= NUM_STEPS; ++i) {
            Collection<ImportedGeom> searchSet = getSearchSet(data, sceneBoundsSizedBox, i, NUM_STEPS, alreadyUsed);

            // Geometry is visited nearest the pick first, so edges close to the pick are added
            // before farther ones.
            for (ImportedGeom geom : sortGeoms(data, searchSet)) {
                checkCancelled();
                // Skips geometry already handled in an earlier step; add also records each new
                // one.
                if (!alreadyUsed.add(geom)) continue;

                // Find lines that belong in the 2D floor, add them to the face-model.
                for (LineSeg line:  getProjCurves(data, geom, transf)) GeomUtil.addCurveToModel(line, m, edgeGroup, 0);

                // Re-found after every geometry because the added lines can split faces.
                Face selFace = m.findFace(d_pickLoc);
                // A face whose outer loop no longer touches any starting-rectangle edge is taken
                // as enclosed by scene geometry.
                if (!isOuterFace(selFace, boundaryGroup)) {
                    // We found a face not connected to the edge.
                    // Now find all OTHER geoms in the general area and add their lines:
                    return completeFace(data, m, selFace, edgeGroup, boundaryGroup, transf, sceneBoundsSizedBox, alreadyUsed);
                }

                // Pruning keeps only the face containing the pick, so later lines split only that
                // face.
                if(m.getFaces().size()>1) {
                    // Delete all faces except the selected one.
                    List<Face> faces = new ArrayList<>(m.getFaces());
                    for(Face f : faces) {
                        if(f==selFace) continue;  //We want to keep this one.
                        m.deleteFace(f, true, true);
                    }
                }
            }
        }

        // Reached when no step enclosed the pick, so start-rectangle edges may still bound the
        // face here.
        return closeGaps(m);
    }
    
    /**
     * Geometry is kept only if it is not marked as ignored and its bounds, enlarged by a factor of
     * 1.000001, fall at least partly inside the clipping region of some visible floor. With no
     * visible floor, everything is filtered. The scaled bounds are computed once, at the first
     * visible floor.
     */
    static public boolean isFiltered(MerlinData data, ImportedGeom p) {
        if (p.isIgnoredInModelGeneration()) return true;
        
        AABox bounds = null;
        for (Floor f : data.floors.getMembers(Floor.class)) {
            if (!f.isVisible()) continue;
            ConvexHull clip = data.floors.getClippingRegion(f);
            if (bounds == null) bounds = p.getBounds().scale(1.000001);
            if (clip.containsAtLeastPart(bounds)) return false;
        }
        return true;
    }
    
    /**
     * Returns each geometry matched by the test that isFiltered lets through; includeHidden
     * selects locator mode 1 instead of 0.
     */
    static public Collection<ImportedGeom> findSceneGeom(final MerlinData data, ITest<AABox> t, boolean includeHidden) {
        //Ignore irrelevant geoms:
        Predicate<ImportedGeom> pFilter = new Predicate<ImportedGeom>() {
            @Override
            public boolean test(ImportedGeom p) {
                return !isFiltered(data, p);
            }
        };
        CollResult<IDisplayableGeomSrc, ImportedGeom> result = new CollResult<>(ImportedGeom.class, pFilter);
        data.geomLocation.getLocator().find(t, result, includeHidden ? 1 : 0);
        return new ArrayList<>(result.coll);
    }

    /**
     * Checks every edge of the outer loop. An empty loop counts as not outer.
     */
    private static boolean isOuterFace(Face selFace, int edgeGroup) {
        // Returns true as soon as one outer-loop edge is in the given group. extract passes group
        // 0, so true means the face still touches the start rectangle.
        FaceLoop outerLoop = selFace.outerLoop();
        for (Object o : outerLoop.edges) {
            if (((EdgeUse) o).edge.partOfGroup(edgeGroup)) return true;
        }
        return false;
    }

    private static void setZExtents(AABox b, double minZ, double maxZ) {
        // Only the z range changes; the x and y of b are written back unchanged.
        Point3d min = b.getMin();
        Point3d max = b.getMax();
        min.z = minZ;
        max.z = maxZ;
        b.set(min, max);
    }

    private Face completeFace(MerlinData data, final Model m, Face f, int edgeGroup, int faceGroup, Matrix4d transf, AABox sceneBounds, //
            Set<ImportedGeom> alreadyUsed) {
        // There may be geoms that intersect the bounds of the face; add them.
        // Build a 2D-style bounding box. We really only care about the XY plane.
        AABox rBounds = new AABox(f.getBounds());
        // The enclosed face's XY bounds with the full scene height define where the remaining
        // geometry is looked for.
        setZExtents(rBounds, sceneBounds.getMinZ(), sceneBounds.getMaxZ());
        // Unlike the stepped search, this takes every match at once and unsorted, skipping
        // geometry that extract already added.
        for (ImportedGeom geom : findSceneGeom(data, new AABoxTest(rBounds, 1e-6), d_searchHidden)) {
            if (alreadyUsed.contains(geom)) continue;
            // Find lines that belong in the 2D floor, add them to the face-model.
            for (LineSeg line:  getProjCurves(data, geom, transf)) 
                GeomUtil.addCurveToModel(line, m, edgeGroup, 0);

            if (m.getFaces().size()>1) {
                // Delete all faces except the selected one.
                Face selFace = m.findFace(d_pickLoc);
                List<Face> faces = new ArrayList<>(m.getFaces());
                for (Face f_ : faces) {
                    if (f_ == selFace) continue; //We want to keep this one.
                    m.deleteFace(f_, true, true);
                }
            }
        }

        return closeGaps(m);
    }
    
    private static List<LineSeg> getProjCurves(MerlinData data, ImportedGeom geom, Matrix4d transf) {
        // Segments from getCurves are mapped through transf one at a time and returned in the same
        // order.
        Collection<LineSeg> lines = getCurves(data, geom);
        List<LineSeg> result = new ArrayList<>(lines.size());
        TransformInfo info = new TransformInfo(transf);
        for (LineSeg line :  lines) 
            result.add(line.transform(info, 0));
        return result;
    }

    private Collection<ImportedGeom> getSearchSet(MerlinData data, AABox sceneBounds, int iter, final int NUM_ITERS, //
            final Set<ImportedGeom> alreadyUsed) {
        double scale = (double) iter / NUM_ITERS;
        double size = Math.max(sceneBounds.getWidth() * scale, sceneBounds.getDepth() * scale);
        AABox b = new AABox(d_pickLoc.x - size, d_pickLoc.y - size, sceneBounds.getMinZ(), //
                d_pickLoc.x + size, d_pickLoc.y + size, sceneBounds.getMaxZ());
        AABoxTest test = new AABoxTest(b, 1e-6);
        final List<ImportedGeom> list = new ArrayList<>();
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc o, Containment contain) {
                // The locator's marks are kept only for ImportedGeom that is not yet used and not
                // filtered, so each step returns just the new candidates.
                if (!(o instanceof ImportedGeom) || alreadyUsed.contains(o)) return;
                
                ImportedGeom g = (ImportedGeom) o;
                if (isFiltered(data, g)) return;
                
                list.add(g);
            }
        };
        data.geomLocation.getLocator().find(test, result, d_searchHidden ? 1 : 0);
        if (list.isEmpty()) return Collections.emptyList();
        return list;
    }

    private static Collection<LineSeg> getCurves(MerlinData data, ImportedGeom p) {
        // The geometry is flattened, and its local form is converted to line segments within the
        // EDGE_ERROR tolerance taken from the simulation parameters.
        IGeom lgeom = p.getGeom().flatten().getLocalGeom();
        double errorTol = data.simParams.get(SimParams.EDGE_ERROR);
        return thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(errorTol, lgeom);
    }

    /**
     * Sort by distance from pick ray.
     */
    private Collection<ImportedGeom> sortGeoms(MerlinData data, Collection<ImportedGeom> searchSet) {
        // Keyed by squared distance, so the values come back nearest first. Two geometries at
        // exactly the same distance share one key, and only the one put last is kept.
        TreeMap<Double, ImportedGeom> map = new TreeMap<>();

        Point3d pickPt = d_pickLoc;
        // The pick is treated as a vertical line through the pick point.
        Vector3d pickDir = new Vector3d(0, 0, 1);
        Point3d pickN = new Point3d();
        Point3d geomN = new Point3d();
        for (ImportedGeom geom : searchSet) {
            double min = Double.MAX_VALUE;
            for (LineSeg line :  getCurves(data, geom)) {
                checkCancelled();
                // When the call returns true, the closest points between that line and the segment
                // are in pickN and geomN, and the smallest squared gap across segments is kept.
                if(Inter3D.lineLineSegProximity(pickN, geomN, pickPt, pickDir, line.evaluate(0), line.evaluate(1))) {
                    double dSq = pickN.distanceSquared(geomN);
                    if (dSq < min) min = dSq;
                }
            }
            // Geometry for which no segment gave a result is left out of the sorted collection.
            if (min != Double.MAX_VALUE) map.put(min, geom);
        }
        return map.values();
    }
}
