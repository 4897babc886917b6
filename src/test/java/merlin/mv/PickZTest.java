/*
 * Switches to the top camera and creates a room on the 2.5 plane with the rectangular room tool.
 * It sets the tool's Z plane back to 0, frames the view on the new room and starts Pick Z from
 * Scene. A press and release over the room's center must bring back the room tool with its Z Plane
 * field showing 2.5 m. The finally block restores the perspective camera and a new model whether
 * or not the assertions pass.
 */
package merlin.mv;

import static merlin.Editor.all;
import static merlin.Editor.button;
import static merlin.Editor.edt;
import static merlin.Editor.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.actions.New;
import merlin.data.egress.geom.EgressRoom;

/** Pick Z from Scene of the room tool's panel, clicked on a raised room in the top view. */
class PickZTest {
    @Test
    void pickedZIsTheRoomToolsZPlaneAgain() throws Exception {
        MerlinApp app = Editor.start();
        ModelView mv = app.getModelView();
        Container panel = mv.getToolPropsPanel();
        Component view = mv.getMainView().getComponent();
        // A one-element array lets the first event-thread step hand the screen point to the
        // second.
        Point3d[] at = new Point3d[1];
        try {
            edt(() -> {
                mv.setMainCamera(mv.getCamera(ModelView.CAM_TOP));
                button(app.getMainFrame(), "Add a Rectangular Room").doClick();
                type(panel, "Z Plane:", "2.5");
                type(panel, "X1:", "0");
                type(panel, "Y1:", "0");
                type(panel, "X2:", "10");
                type(panel, "Y2:", "8");
                button(panel, "Create").doClick();
                // With the field set back to 0, a 2.5 can only come from the pick.
                type(panel, "Z Plane:", "0");
                List<EgressRoom> rooms = new ArrayList<>(app.getData().floors.flatten(EgressRoom.class));
                // The camera is fitted to the room just created, the last in flatten order, so its
                // center (5, 4, 2.5) maps to a point in the view.
                mv.resetCurrentCamera(rooms.subList(rooms.size() - 1, rooms.size()));
                at[0] = mv.getMainView().worldToScreen(new Point3d(5, 4, 2.5));
                button(panel, "Pick Z from Scene").doClick();
            });
            edt(() -> {
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                    view.dispatchEvent(new MouseEvent(view, id, 0, InputEvent.BUTTON1_DOWN_MASK, (int) at[0].x, (int) at[0].y, 1, false, MouseEvent.BUTTON1));
            });
            // After the pick, the room tool's button is selected again.
            assertTrue(button(app.getMainFrame(), "Add a Rectangular Room").isSelected());
            assertEquals("2.5 m", field(panel, "Z Plane:"));
        } finally {
            edt(() -> {
                mv.setMainCamera(mv.getCamera(ModelView.CAM_PERSP));
                New.newModel(app, app.getData());
            });
        }
    }

    /**
     * Returns the text of the first text field that shares a parent with a showing label of the
     * given text, or null if there is none. Labels in panels that are not shown are skipped.
     */
    private static String field(Container root, String label) {
        for (Component c : all(root))
            if (c instanceof JLabel && c.isShowing() && label.equals(((JLabel) c).getText()))
                for (Component s : c.getParent().getComponents())
                    if (s instanceof JTextField) return ((JTextField) s).getText();
        return null;
    }
}
