/*
 * Runs three checks in one started editor. A stair typed into the two-edge stair tool's panel
 * joins a room at 0 m and one at 1.5 m. The one-click stair tool makes a stair from a left click
 * near a room edge but not from a right click. A door between two rooms drops the room that is
 * moved away and regains it when the move is undone. Each test uses its own x range, 5000, 6000 or
 * 8000, so its rooms stay clear of those of other tests in the same model.
 */
package merlin.mv;

import static merlin.Editor.all;
import static merlin.Editor.button;
import static merlin.Editor.edt;
import static merlin.Editor.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;

/** A stair typed into the two-edge stair tool's panel, and a door of a room moved away and back. */
class StairPanelAndMovedRoomTest {
    /**
     * Set once in startEditor and shared by every test and helper. The model is not reset between
     * tests.
     */
    static MerlinApp app;

    @BeforeAll
    static void startEditor() throws Exception {
        app = Editor.start();
    }

    @Test
    void stairBetweenTwoTypedEdgePointsJoinsBothRooms() throws Exception {
        Container panel = app.getModelView().getToolPropsPanel();
        edt(() -> {
            // The upper room spans 5014 to 5024 at 1.5 m and the lower one 5000 to 5010 at 0 m,
            // leaving a 4 m gap for the stair.
            room("1.5", 5014, 5024);
            room("0", 5000, 5010);
            button(app.getMainFrame(), "Create stairs between two edges by choosing a point on each").doClick();
        });
        edt(() -> {
            // The two points lie on the facing edges: x 5010 at z 0 on the lower room and x 5014
            // at z 1.5 on the upper, both at y 2.5.
            type(panel, "X1:", "5010");
            type(panel, "Y1:", "2.5");
            type(panel, "Z1:", "0");
            type(panel, "X2:", "5014");
            type(panel, "Y2:", "2.5");
            type(panel, "Z2:", "1.5");
            button(panel, "Create").doClick();
        });
        EgressStair stair = newest(EgressStair.class);
        // The rooms are told apart by their minimum x: 5000 is the lower room and 5014 the upper.
        assertEquals(Set.of("5000.0", "5014.0"), minXs(stair.getConnections()));
    }

    @Test
    void oneClickStairToolSnapsToAnEdgeNearTheCursorAndIgnoresRightClicks() throws Exception {
        ModelView mv = app.getModelView();
        Component view = mv.getMainView().getComponent();
        Point3d[] at = new Point3d[1];
        // One-element arrays carry values out of the event-thread lambdas.
        int[] stairs = new int[1];
        edt(() -> {
            room("1.5", 8014, 8024);
            room("0", 8000, 8010);
            mv.setMainCamera(mv.getCamera(ModelView.CAM_TOP));
            List<EgressRoom> rooms = new ArrayList<>(app.getData().floors.flatten(EgressRoom.class));
            mv.resetCurrentCamera(new ArrayList<>(rooms.subList(rooms.size() - 2, rooms.size())));
            at[0] = mv.getMainView().worldToScreen(new Point3d(8010, 2.5, 0)); // the cursor lands 2 pixels off the edge
            stairs[0] = app.getData().floors.flatten(EgressStair.class).size();
            button(app.getMainFrame(), "Create stairs by choosing one point on an edge").doClick();
        });
        // Right button first, then left. Each round sends a move, a press and a release 2 pixels
        // right of the edge's screen point, with no modifier mask and no button on the move.
        for (int button : new int[] { MouseEvent.BUTTON3, MouseEvent.BUTTON1 })
            edt(() -> {
                for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                    view.dispatchEvent(new MouseEvent(view, id, 0, 0, (int) at[0].x + 2, (int) at[0].y, 1, false,
                            id == MouseEvent.MOUSE_MOVED ? 0 : button));
                // A right click must leave the stair count unchanged. This is checked in the same
                // step, before the left click runs.
                if (button == MouseEvent.BUTTON3)
                    assertEquals(stairs[0], app.getData().floors.flatten(EgressStair.class).size());
            });
        edt(() -> mv.setMainCamera(mv.getCamera(ModelView.CAM_PERSP)));
        // The left click adds exactly one stair.
        assertEquals(stairs[0] + 1, app.getData().floors.flatten(EgressStair.class).size());
    }

    @Test
    void doorLeavesARoomMovedAwayAndFindsItWhenTheMoveIsUndone() throws Exception {
        Container panel = app.getModelView().getToolPropsPanel();
        List<EgressRoom> moved = new ArrayList<>();
        edt(() -> {
            room("0", 6000, 6010);
            room("0", 6010, 6020);
            // The room from 6010 to 6020 is the one to be moved, and it is the newest room right
            // after it is created.
            moved.add(newest(EgressRoom.class));
            button(app.getMainFrame(), "Add a New Door").doClick();
            // (6010, 4) lies on the shared edge of the two rooms, halfway along their 8 m depth.
            type(panel, "X:", "6010");
            type(panel, "Y:", "4");
            button(panel, "Create Door").doClick();
            // The selection is set to the second room, so the move tool acts on it alone.
            app.getData().selection.set(moved);
        });
        EgressDoor door = newest(EgressDoor.class);
        assertEquals(Set.of("6000.0", "6010.0"), minXs(door.getConnections()));
        edt(() -> button(app.getMainFrame(), "Copy/Move Objects").doClick());
        edt(() -> {
            button(panel, "Normal Mode").doClick();
            // Moving by 20 puts the room at 6030 to 6040, away from the door at x 6010.
            type(panel, "Move X:", "20");
            button(panel, "Move").doClick();
        });
        // The door keeps only the room that stayed, and the moved room has no connections left.
        assertEquals(Set.of("6000.0"), minXs(door.getConnections()));
        assertEquals(Set.of(), minXs(moved.get(0).getConnections()));
        edt(() -> Undo.undo(app.getData()));
        assertEquals(Set.of("6000.0", "6010.0"), minXs(door.getConnections()));
        // After the undo, the moved room's only connection is that door again.
        assertEquals(List.of(door), new ArrayList<>(moved.get(0).getConnections()));
    }

    /**
     * Draws an 8 m deep room from x0 to x1 on plane z with the rectangular room tool. Callers run
     * it inside an edt step.
     */
    private static void room(String z, double x0, double x1) {
        Container panel = app.getModelView().getToolPropsPanel();
        button(app.getMainFrame(), "Add a Rectangular Room").doClick();
        type(panel, "Z Plane:", z);
        type(panel, "X1:", String.valueOf(x0));
        type(panel, "Y1:", "0");
        type(panel, "X2:", String.valueOf(x1));
        type(panel, "Y2:", "8");
        button(panel, "Create").doClick();
    }

    /**
     * Collects minimum x values as strings in a TreeSet, sorted and without duplicates, so
     * connections are compared by position regardless of order.
     */
    private static Set<String> minXs(java.util.Collection<? extends IEgressObj> objs) {
        Set<String> r = new java.util.TreeSet<>();
        for (IEgressObj o : objs) r.add(String.valueOf(o.getBounds().getMinX()));
        return r;
    }

    /**
     * Takes the last of the flattened objects, which the tests treat as the one created most
     * recently.
     */
    private static <T extends ICompElement> T newest(Class<T> cls) {
        List<T> all = new ArrayList<>(app.getData().floors.flatten(cls));
        return all.get(all.size() - 1);
    }

    /**
     * Runs r, then two empty tasks, each through invokeAndWait. Work that r's handlers post with
     * invokeLater, and work that those tasks post in turn, is therefore done before the caller
     * continues.
     */
    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }
}
