/*
 * A developer tool that, when activated, shows a yellow line actor in the main scene and runs an
 * operation that splits every deep-selected EgressRoom using a number of walls entered by the
 * user. For each face with a single loop, the edges are sorted shared-first and then
 * longest-first. Wall segments are taken from points spaced along the first two edges. All
 * segments are then applied under one write lock and one undo group, and rooms that split are
 * replaced in their parent by the pieces. Helpers build polyline objects, map the two stored
 * points into a local frame, refill the actor, and print sub-task timings.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.util.Pair;

public class DeveloperTool extends CursorTool {

    private final MerlinData d_data;
    private final ModelScene d_scene;
    private final GenericActor d_actor;
    /**
     * Static, so the last entered wall count becomes the dialog default for later activations of
     * any instance; it starts at 1.
     */
    private static int s_lastWallCount = 1;

    /**
     * Cleared on each left-button press.
     */
    Plane3d d_isectPlane = null;

    private Point3d d_p1 = new Point3d(), d_p2 = new Point3d();

    private List<Point3d> d_isects = new ArrayList<>();

    /**
     * The fixed seed of 0 makes the random sequence repeat from run to run.
     */
    private static Random s_random = new Random(0);

    public DeveloperTool(ModelView mv, MerlinData data) {
        super(mv, new Func());
        d_data = data;
        d_scene = mv.getMainScene();
        d_actor = new GenericActor();
        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3.0);
        d_actor.setLineStipplePattern(1, (short)-256);
        d_actor.setPointSize(10.0);
    }

    @Override
    public void activate() {
        // The actor is added to the scene before the base activation, and deactivate removes it
        // again.
        d_scene.addRenderableObjects(d_actor);
        super.activate();
        // Any exception from the operation is printed, so activation still completes.
        try {
            doSomeWork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deactivate() {
        d_scene.removeRenderableObjects(d_actor);
        super.deactivate();
    }

    private void doSomeWork() throws Exception {
        UIHook.run(getAttachedComponent(), "dev op", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                addWalls(app, data);
            }
        }, 0);
    }

    final void addWalls(MerlinApp app, MerlinData data) {
        final Integer countObj = data.ui(() -> guiInputDlg.getInteger(
                app.getActiveFrame(), "Num Walls", "Enter number of walls", s_lastWallCount));
        // A null result, as when the dialog is cancelled, ends the operation with no data changes.
        if (countObj == null) {
            return;
        }
        // The entered count also becomes the next default.
        int count = s_lastWallCount = countObj;

        List<Pair<EgressRoom, List<LineSeg>>> toSplitList = new ArrayList<>();
        for (EgressRoom room : data.selection.getDeepSelected(EgressRoom.class)) {
            List<LineSeg> walls = new ArrayList<>();
            for (Face face: room.getModel().getFaces()) {
                // Only faces with exactly one loop of at least two edges are used, so the loop
                // below runs once per such face and edgeUses has at least two entries.
                if (face.edgeLoops.size() != 1 || face.edgeLoops.get(0).edges.size()<2) {
                    continue;
                }
                for (FaceLoop faceLoop: face.edgeLoops) {
                    List<EdgeUse> edgeUses = new ArrayList<>(faceLoop.edges);

                    // Edges shared with another room sort first, and within each group longer
                    // edges sort first. Example: unshared lengths 3 and 5 and a shared length 2
                    // give the order 2, 5, 3.
                    edgeUses.sort((use2, use3) -> {
                        boolean isShared2 = isShared(data, room, use2);
                        boolean isShared3 = isShared(data, room, use3);
                        if (isShared2 != isShared3) {
                            if (isShared2) {
                                return -1;
                            } else if (isShared3) {
                                return +1;
                            }
                        }
                        return Double.compare(use3.edge.curve.length(), use2.edge.curve.length());
                    });

                    EdgeUse use1 = edgeUses.get(0);
                    EdgeUse use2 = edgeUses.get(1);

                    for (int i=0; i<count; ++i) {
                        // Walls start at evenly spaced fractions, and the second edge is sampled
                        // at the mirrored fraction. Example: count 3 gives t = 0.25, 0.5, 0.75 and
                        // t2 = 0.75, 0.5, 0.25.
                        double t = (i+1.0) / (count+1.0);

                        double t2 = 1.0 - t;
                        Point3d pt1 = use1.curve().get(t);
                        Point3d pt2 = use2.curve().get(t2);
                        // Each wall runs from the point on the first edge to the midpoint between
                        // that point and the point on the second edge, so it covers half the gap.
                        walls.add(new LineSeg(pt1, Util3D.getMidPoint(pt1, pt2)));
                    }
                }
            }
            // Rooms that yield no walls are left out of the split phase.
            if (! walls.isEmpty()) {
                toSplitList.add(new Pair<>(room, walls));
            }
        }

        // The dialog and the wall computation run before the write lock is taken; only the
        // boundary edits run while it is held.
        try (WriteLock lock = data.lockWrite()) {
            Undo.begin("Split Rooms");
            for (Pair<EgressRoom, List<LineSeg>> pair : toSplitList) {
                final EgressRoom v1 = pair.v1;
                // The restore entry is recorded before addBoundary modifies the room, so undo can
                // bring back its earlier shape.
                Undo.insertUndoEntry_restore(data, v1);
                List<EgressRoom> splits = v1.addBoundary(pair.v2,
                        MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
                // When the room splits into more than one piece, it is replaced in its parent. An
                // add entry lets undo put the original back, and a delete entry lets undo remove
                // the pieces. The parent cast throws ClassCastException if the parent is not a
                // Composite.
                if (splits.size() > 1) {
                    final Composite parent = (Composite)data.hierarchy.getParent(v1);
                    Undo.insertUndoEntry_add(data, v1);
                    parent.remove(v1);
                    Undo.insertUndoEntry_delete(data, parent, splits);
                    RoomUtil.assignSeparatedProps(splits, data.roomNameGen);
                    parent.addAll(splits);
                }
            }
            Undo.end(data);
        }
    }

    private static boolean isShared(MerlinData data, EgressRoom room, EdgeUse use) {
        // The search box spans only the two endpoints of the edge's curve, so only rooms whose
        // indexed bounds touch that box are tested.
        final AABox edgeBox = new AABox();
        edgeBox.add(use.edge.curve.get(0.0));
        edgeBox.add(use.edge.curve.get(1.0));

        // A one-element array lets the search callback set the result from inside the lambda.
        final boolean[] ret = {false};

        final IResult res = (resObj, test) -> {
            IDisplayableGeomSrc resRoom = (IDisplayableGeomSrc) resObj;
            // The room being split and any result that is not an EgressRoom are skipped.
            if (resRoom != room && (resRoom instanceof EgressRoom) ) {
                for (Face face: ((EgressRoom)resRoom).getModel().getFaces()) {
                    for (FaceLoop faceLoop: face.edgeLoops) {
                        for (EdgeUse use2: faceLoop.edges) {
                            // Any overlap between this edge and an edge of another room, within
                            // the given tolerances, marks the edge as shared and stops the scan of
                            // that room.
                            double[] intersection = Inter3D.lineSeglineSegOverlap(use.curve().get(0.0), use.curve().get(1.0),
                                    use2.curve().get(0.0), use2.curve().get(1.0), 1E-9, 1E-12);
                            if (intersection != null) {
                                ret[0] = true;
                                return;
                            }
                        }
                    }
                }
            }
        };
        data.geomLocation.getLocator().find(edgeBox, res, 1);

        return ret[0];
    }

    private void makeObj(List<ImportedGeom> dest, List<Point3d> points) {
        if (points.size() > 1) {
            PolyLine polyLine = new PolyLine(points.toArray(new Point3d[points.size()]));
            IPrimProps.Edge edgeProps = new IPrimProps.Edge(Color.RED, 2.0, IPrimProps.DEF_STIPPLE, 0);
            dest.add(new ImportedGeom("Line " + (dest.size()+1) + ": " + (points.size()), new DisplayGeom(GeomNodeUtil.newNode(polyLine), edgeProps)));
        } else if (points.size() == 1) {
            System.err.println("Could not add point");
        }
    }

    private Point2d[] xformPoints(Matrix4d mat) {
        // Both stored points are inverse-transformed by mat; only their x and y are kept as 2D
        // points.
        Point3d p1 = ShapeUtil.invXform(mat, d_p1);
        Point3d p2 = ShapeUtil.invXform(mat, d_p2);
        return new Point2d[] { new Point2d(p1.x, p1.y), new Point2d(p2.x, p2.y) };
    }

    private void updateActor() {
        // The actor's data is cleared and rebuilt from the current line and intersection points,
        // then finalized, so earlier geometry does not remain.
        d_actor.resetData();
        Point3d c1 = d_p1;
        Point3d c2 = d_p2;
        d_actor.addLine(c1, c2);
        for (Point3d point: d_isects) {
            d_actor.addPoint(point);
        }
        d_actor.finalizeData();
    }

    private static long d_lastTime;
    private static List<LineSeg2D> allSegs = null;

    private static void beginSubTask(String name) {
        System.out.println(name);
        // Records the start time that endSubTask measures from; the static field is shared, so
        // sub-tasks must not overlap.
        d_lastTime = System.nanoTime();
    }

    private static void endSubTask() {
        long curTime = System.nanoTime();
        // The nanoTime difference is multiplied by 1e-9 and printed as seconds.
        System.out.println("took " + ((curTime - d_lastTime) * 1e-9));
    }

    public static class Func extends AToolFunction<DeveloperTool> {

        protected Func() {
        }

        @Override
        public Cursor getCursor(DeveloperTool tool) {
            return null;
        }

        @Override
        public void mouseDragged(DeveloperTool tool, MouseEvent e) {
        }

        @Override
        public void mouseMoved(DeveloperTool tool, MouseEvent e) {
        }

        @Override
        public void mousePressed(DeveloperTool tool, MouseEvent e) {
            // Only the left button is handled.
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            tool.d_isectPlane = null;
        }

        @Override
        public void mouseReleased(DeveloperTool tool, MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            CursorTool.Ray ray = tool.getPickRay(tool.getP1().referenceSnap);
            // The pick ray is intersected with the plane z = 0, given as normal (0, 0, 1) and
            // offset 0, with a tolerance of 1e-9.
            Inter3D.linePlaneIntersection(new Point3d(), ray.begin, ray.dir, new Plane3d(0.0,0.0,1.0,0.0), 1e-9);
        }
    }

}
