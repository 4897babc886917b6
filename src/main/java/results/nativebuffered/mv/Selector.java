/*
 * Turns cursor-tool selection gestures into native scene picks. A click is unprojected at depths 0
 * and 1 to give near and far world points forming a pick ray, and a drag becomes a view frustum
 * turned into a convex hull. Holding Ctrl adds to the current selection instead of replacing it.
 */
package results.nativebuffered.mv;

import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import results.nativebuffered.session.Session;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.picking.GeomPicker;

public class Selector implements ISelectionLogic {

    private final ResultsSceneView d_sceneView;
    private final View d_view;

    public Selector(ResultsSceneView sceneView, Session session) {
        d_sceneView = sceneView;
        // The camera is read from the session on every use, so picks follow camera changes without
        // rebuilding the view.
        d_view = new View(d_sceneView.getComponent(),
            (Supplier<Camera>)() -> session.get(Session.CAMERA));
    }
    
    public void selectSingle(CursorTool tool, MouseEvent e,
        Point2d screenPos, GeomPicker unused) {
        // Set selection in the native scene
        View v = d_view;
        // Depth 0 and depth 1 are the near and far ends of the ray under the cursor.
        Point3d nearWorld = v.screenToWorld(new Point3d(
            screenPos.x, screenPos.y, 0));
        Point3d farWorld = v.screenToWorld(new Point3d(
            screenPos.x, screenPos.y, 1));
        d_sceneView.pickPoint(nearWorld, farWorld, e.isControlDown());
    }

    public void selectMultiple(CursorTool tool, MouseEvent e,
        Point2d startScreen, Point2d endScreen, GeomPicker unused) {
        // The frustum covers the screen rectangle between the drag start and end.
        Box3d frustum = d_view.toFrustum(startScreen, endScreen);

        d_sceneView.pickBox(frustum.toConvexHull(), e.isControlDown());
    }
}
