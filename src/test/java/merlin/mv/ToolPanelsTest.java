/*
 * Drives the room, rotate and copy/move tools through their buttons and typed panels in one
 * started editor, and checks the bounding boxes of the rooms they produce. The rooms sit at x 300
 * and 400, apart from each other. The rotate-and-copy test also runs a timer that closes any Error
 * dialog and keeps its text, so errors end up in a list that must be empty.
 */
package merlin.mv;

import static merlin.Editor.all;
import static merlin.Editor.button;
import static merlin.Editor.edt;
import static merlin.Editor.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.geometry.AABox;

/** The 3D view's tools as a user works them: a tool button, its typed panel, and the panel's action button. */
class ToolPanelsTest {
    static MerlinApp app;

    @BeforeAll
    static void startEditor() throws Exception {
        app = Editor.start();
    }

    @Test
    void rectangularRoomFromItsPanelsCreate() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Taken before the room is created; the Create click must add exactly one.
            int rooms = rooms().size();
            button(app.getMainFrame(), "Add a Rectangular Room").doClick();
            Container panel = app.getModelView().getToolPropsPanel();
            type(panel, "X1:", "300");
            type(panel, "Y1:", "0");
            type(panel, "X2:", "310");
            type(panel, "Y2:", "8");
            button(panel, "Create").doClick();
            assertEquals(rooms + 1, rooms().size());
            assertBox(300, 0, 310, 8, newest().getBounds());
            // A 10 by 8 room has a raw area of 80.
            assertEquals(80, newest().getArea().getRawValue(), 1e-9);
        });
    }

    @Test
    void rotateAndCopyOfARoomWithTypedValues() throws Exception {
        List<String> errors = new ArrayList<>();
        // Every 200 ms on the event thread, as a Swing Timer runs, this collects the text areas of
        // showing dialogs titled Error and disposes of those dialogs.
        Timer closer = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().equals("Error")) {
                    for (Component c : all(w))
                        if (c instanceof JTextArea) errors.add(((JTextArea) c).getText());
                    w.dispose();
                }
        });
        closer.start();
        try {
            List<EgressRoom> room = new ArrayList<>();
            Container panel = app.getModelView().getToolPropsPanel();
            edt(() -> {
                button(app.getMainFrame(), "Add a Rectangular Room").doClick();
                type(panel, "X1:", "400");
                type(panel, "Y1:", "0");
                type(panel, "X2:", "410");
                type(panel, "Y2:", "8");
                button(panel, "Create").doClick();
                room.add(newest());
                // The new room is selected so that the rotate and move tools act on it.
                app.getData().selection.set(room);
            });
            edt(() -> button(app.getMainFrame(), "Rotate Objects").doClick());
            edt(() -> {
                type(panel, "Angle:", "90");
                button(panel, "Rotate").doClick();
            });
            // Rotating the 10 by 8 box 90 degrees about its center (405, 4) gives 8 by 10: x 401
            // to 409 and y -1 to 9.
            assertBox(401, -1, 409, 9, room.get(0).getBounds());

            int rooms = rooms().size();
            edt(() -> button(app.getMainFrame(), "Copy/Move Objects").doClick());
            edt(() -> {
                button(panel, "Copy Mode").doClick();
                type(panel, "Move X:", "20");
                button(panel, "Copy/Move").doClick();
            });
            assertEquals(rooms + 1, rooms().size());
            // Copy mode leaves the rotated original in place and adds a copy shifted 20 in x,
            // spanning 421 to 429.
            assertBox(401, -1, 409, 9, room.get(0).getBounds());
            assertBox(421, -1, 429, 9, newest().getBounds());
        } finally {
            // Stopped in finally so that a failing step does not leave the timer running.
            closer.stop();
        }
        // Checked after the timer has stopped, so it holds the messages from every step.
        assertEquals(List.of(), errors);
    }

    /**
     * Runs r, then two empty tasks through invokeAndWait, so follow-up work posted by r's handlers
     * and by those tasks finishes first.
     */
    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static List<EgressRoom> rooms() {
        MerlinData d = app.getData();
        return new ArrayList<>(d.floors.flatten(EgressRoom.class));
    }

    private static EgressRoom newest() {
        List<EgressRoom> all = rooms();
        return all.get(all.size() - 1);
    }

    /**
     * Compares each side of the box within 1e-6 and prints the box if one differs.
     */
    private static void assertBox(double x0, double y0, double x1, double y1, AABox b) {
        assertEquals(x0, b.getMinX(), 1e-6, b.toString());
        assertEquals(y0, b.getMinY(), 1e-6, b.toString());
        assertEquals(x1, b.getMaxX(), 1e-6, b.toString());
        assertEquals(y1, b.getMaxY(), 1e-6, b.toString());
    }
}
