/*
 * Drives the editor's room, door, delete, copy and paste tools against the shared running editor,
 * then checks the model through undo and redo. The draw helper builds a rectangle room the way the
 * room tool does, and each draw shows up as one undo step. Rooms and doors are compared as lists
 * of "name area" or "name width room1 room2" strings. Each test draws at its own x range (0, 100,
 * 200) because the model is never cleared between tests.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.builders.RoomGeomBuilder$BooleanOp;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.gui.guiResponder;
import thunderheadeng.units.UnitPoint3D;

/** Rooms drawn with the editor's room tool and a door between them, deleted, undone and redone in the running editor. */
class RoomEditTest {
    static MerlinApp app;

    @BeforeAll
    static void startEditor() throws Exception {
        app = Editor.start();
    }

    @Test
    void roomToolRoomsUndoAndRedo() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = app.getData();
            List<String> before = rooms(d);
            // A 10 by 8 rectangle, so its area is 80.0, the value checked below.
            draw(d, 0, 0, 10, 8);
            draw(d, 20, 0, 24, 5);
            List<String> drawn = rooms(d);
            assertEquals(before.size() + 2, drawn.size(), drawn.toString());
            assertTrue(drawn.containsAll(before));
            assertTrue(drawn.stream().anyMatch(s -> s.endsWith(" 80.0")), drawn.toString());
            Undo.undo(d);
            Undo.undo(d);
            assertEquals(before, rooms(d));
            Undo.redo(d);
            // One redo brings back only the first room, which shows each draw is its own undo
            // entry.
            assertEquals(before.size() + 1, rooms(d).size());
            Undo.redo(d);
            assertEquals(drawn, rooms(d));
        });
    }

    @Test
    void deletedRoomLeavesItsDoorsAndUndoBringsItBack() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = app.getData();
            // Two 5 by 5 rooms sharing the wall at x = 105; the door from y 2 to 3 is drawn on
            // that wall.
            draw(d, 100, 0, 105, 5);
            draw(d, 105, 0, 110, 5);
            EgressRoom east = newest(d);
            DoorBuilder db = new DoorBuilder(d);
            db.setP1(new UnitPoint3D(105, 2, 0, SI.METER));
            db.setP2(new UnitPoint3D(105, 3, 0, SI.METER));
            assertTrue(db.isValidDoor());
            db.addDoor(app.getMainFrame());
            List<String> doors = doors(d);
            String door = doors.get(doors.size() - 1);
            List<String> rooms = rooms(d);

            Delete.headlessDelete(d, List.of(east), false);
            assertEquals(rooms.size() - 1, rooms(d).size());
            // the door stays, as an exit of the room left
            assertEquals(doors.size(), doors(d).size());
            // The deleted room's name is replaced by "null" because name() prints a missing room
            // with String.valueOf.
            assertEquals(door.replace(east.getName(), "null"), doors(d).get(doors.size() - 1));

            Undo.undo(d);
            assertEquals(rooms, rooms(d));
            assertEquals(doors, doors(d));
        });
    }

    @Test
    void copyPasteOfRoomGivesSecondRoomAndUndoRemovesIt() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = app.getData();
            draw(d, 200, 0, 204, 4);
            EgressRoom orig = newest(d);
            List<String> rooms = rooms(d);
            d.selection.set(orig);
            new merlin.actions.copypaste.Copy().run(app, d);
            // answers "Offset pasted geometry?" with yes and an offset of 10 m along x
            javax.swing.Timer answer = new javax.swing.Timer(200, e -> {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    if (w.isShowing() && w instanceof thunderheadeng.gui.guiDialog) {
                        thunderheadeng.gui.guiDialog dlg = (thunderheadeng.gui.guiDialog) w;
                        ((merlin.mv.gui.LocationPanel<?>) dlg.getDialogPane().getComponent(0)).setValue(new UnitPoint3D(10, 0, 0, SI.METER));
                        dlg.getButton(thunderheadeng.gui.guiDialog.OK).doClick();
                    } else if (w.isShowing() && w instanceof javax.swing.JDialog) {
                        for (java.awt.Component c : ((javax.swing.JDialog) w).getContentPane().getComponents()) {
                            // A plain option pane is answered with OK_OPTION.
                            if (c instanceof javax.swing.JOptionPane) ((javax.swing.JOptionPane) c).setValue(javax.swing.JOptionPane.OK_OPTION);
                        }
                    }
                }
            });
            answer.start();
            new merlin.actions.copypaste.Paste().run(app, d);
            // Stopped once paste returns, so the timer cannot answer a dialog opened later.
            answer.stop();
            List<String> pasted = rooms(d);
            assertEquals(rooms.size() + 1, pasted.size(), pasted.toString());
            EgressRoom copy = newest(d);
            assertTrue(copy != orig && d.floors.flatten(EgressRoom.class).contains(orig));
            // The original starts at x = 200; with the 10 m offset the copy starts at 210.
            assertEquals(210, copy.getBounds().getMinX(), 1e-9);
            assertEquals(orig.getName(), copy.getName()); // floor pastes keep the name
            Undo.undo(d);
            assertEquals(rooms, rooms(d));
        });
    }

    /**
     * Each call builds a new RectBuilder on a default working plane, with an ADD room builder, and
     * completes it like a finished drag.
     */
    private static void draw(MerlinData d, double x0, double y0, double x1, double y1) {
        RectBuilder rb = new RectBuilder(d, new WorkingPlane(d), new RoomGeomBuilder(RoomGeomBuilder$BooleanOp.ADD, new guiResponder(app.getMainFrame())));
        rb.setP1(new Point2d(x0, y0), true);
        rb.setP2(new Point2d(x1, y1), true);
        rb.complete(app.getMainFrame());
    }

    /**
     * Relies on the newest room coming last in the floor's flattened order.
     */
    private static EgressRoom newest(MerlinData d) {
        List<EgressRoom> all = new ArrayList<>(d.floors.flatten(EgressRoom.class));
        return all.get(all.size() - 1);
    }

    /**
     * Area is compared as its raw value, so "Room 80.0" for the 10 by 8 room above.
     */
    private static List<String> rooms(MerlinData d) {
        List<String> r = new ArrayList<>();
        for (EgressRoom room : d.floors.flatten(EgressRoom.class)) r.add(room.getName() + " " + room.getArea().getRawValue());
        return r;
    }

    private static List<String> doors(MerlinData d) {
        List<String> r = new ArrayList<>();
        for (EgressDoor door : d.floors.flatten(EgressDoor.class)) {
            r.add(door.getName() + " " + door.getWidth() + " " + name(door.getRoom1()) + " " + name(door.getRoom2()));
        }
        return r;
    }

    /**
     * Rooms print by name; anything else, including null, prints through String.valueOf.
     */
    private static String name(Object room) {
        return room instanceof EgressRoom ? ((EgressRoom) room).getName() : String.valueOf(room);
    }
}
