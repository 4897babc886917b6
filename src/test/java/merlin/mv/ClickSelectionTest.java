package merlin.mv;

import static merlin.Editor.button;
import static merlin.Editor.edt;
import static merlin.Editor.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.actions.New;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomLocator;
import thunderheadeng.geometry.AABox;

/** The selection tool in the top view: a click inside a room, and a drag around it, select the room. */
class ClickSelectionTest {
    @Test
    void clickAndDragSelectTheRoom() throws Exception {
        MerlinApp app = Editor.start();
        Container panel = app.getModelView().getToolPropsPanel();
        edt(() -> {
            button(app.getMainFrame(), "Add a Rectangular Room").doClick();
            type(panel, "X1:", "7000");
            type(panel, "Y1:", "0");
            type(panel, "X2:", "7010");
            type(panel, "Y2:", "8");
            button(panel, "Create").doClick();
            button(app.getMainFrame(), "Switch to the Top View").doClick();
        });
        edt(() -> button(app.getMainFrame(), "Select/Edit Objects").doClick());
        List<EgressRoom> all = new ArrayList<>(app.getData().floors.flatten(EgressRoom.class));
        Set<Object> room = Set.of(all.get(all.size() - 1));

        mouse(app, 7005, 4, 7005, 4);
        assertEquals(room, app.getData().selection.getSelected(Object.class));
        edt(() -> app.getData().selection.clear());
        mouse(app, 6999, -1, 7011, 9);
        assertEquals(room, app.getData().selection.getSelected(Object.class));
        edt(() -> New.newModel(app, app.getData()));
    }

    /** The locator that clicks search holds nothing after a reset, an occupant (bounds without extent) included. */
    @Test
    void resetLocatorFindsNothing() {
        GeomLocator loc = new GeomLocator(new MerlinData(false));
        loc.add(new EgressAgent(new OccProfile(new OccProfile()), new Behavior("Any")));
        loc.reset();
        List<Object> found = new ArrayList<>();
        loc.find(new AABox(-1, -1, -1, 1, 1, 1), (src, c) -> found.add(src), GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED);
        assertEquals(List.of(), found);
    }

    /** Presses the left button over world point (x0, y0) of the 3D view and releases it over (x1, y1). */
    private static void mouse(MerlinApp app, double x0, double y0, double x1, double y1) throws Exception {
        Component c = app.getModelView().getMainView().getComponent();
        Point3d a = app.getModelView().getMainView().worldToScreen(new Point3d(x0, y0, 0));
        Point3d b = app.getModelView().getMainView().worldToScreen(new Point3d(x1, y1, 0));
        long t = System.currentTimeMillis();
        // posted, so that an error dialog the mouse opens leaves the test to fail, not wait
        SwingUtilities.invokeLater(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, (int) a.x, (int) a.y, 1, false, MouseEvent.BUTTON1));
            if (x0 != x1)
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, (int) b.x, (int) b.y, 0, false, 0));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, (int) b.x, (int) b.y, 1, false, MouseEvent.BUTTON1));
        });
        edt(() -> { });
    }
}
