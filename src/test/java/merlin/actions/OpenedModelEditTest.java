/*
 * Starts the editor once for the whole class, writes the small model into a class-wide temporary
 * directory, and has each test open small.pth on the Swing event thread and check the result.
 * Errors the editor would report are collected per test and must be empty at the end. Each test
 * then resets the editor with File > New, so every test opens the model into an editor that holds
 * no earlier test's work.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.util.IEventObserver;

/** A saved model opened in the running editor: it opens unmodified, an occupant's delete is undone, and selections follow its rooms. */
class OpenedModelEditTest {
    /**
     * Shared by every test because the editor is started only once.
     */
    static MerlinApp app;
    @TempDir
    static File dir;
    /**
     * The default handler in force before each test, put back afterwards.
     */
    Thread.UncaughtExceptionHandler crashes;
    /**
     * Filled by the handler installed before each test and asserted empty after it.
     */
    final List<Throwable> errors = new ArrayList<>();

    @BeforeAll
    static void startEditor() throws Exception {
        app = Editor.start();
        // Written once; every test opens the same small.pth.
        SmallModel.write(dir);
    }

    /** An error the editor reports is kept here rather than shown in a dialog that waits for a click. */
    @BeforeEach
    void keepErrors() {
        crashes = Thread.getDefaultUncaughtExceptionHandler();
        // Installed as the default handler for uncaught exceptions, with report overridden so that
        // an error ends up in the list instead of a dialog.
        Thread.setDefaultUncaughtExceptionHandler(new CrashCatcher(app, null) {
            @Override
            public void report(Component parent, String description, Thread thread, Throwable error) {
                errors.add(error);
            }
        });
    }

    /** File > New leaves the editor empty for the tests that follow. */
    @AfterEach
    void newModelAndNoErrors() throws Exception {
        SwingUtilities.invokeAndWait(() -> New.newModel(app, app.getData()));
        // The handler is restored before the assertion, so a failing check does not leave the
        // collecting handler in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(crashes);
        assertEquals(List.of(), errors);
    }

    private static MerlinData open() {
        MerlinData d = app.getData();
        // Open.open must report success; every caller runs this on the event thread.
        assertTrue(Open.open(app, d, new File(dir, "small.pth").getPath()));
        return d;
    }

    @Test
    void openedModelIsUnmodified() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = open();
            assertFalse(d.modified);
            // An unmodified model is shown without a leading asterisk in the window title.
            assertFalse(app.getMainFrame().getTitle().startsWith("*"), app.getMainFrame().getTitle());
        });
    }

    @Test
    void deletedOccupantComesBackOnUndo() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = open();
            // The occupant list is copied so it keeps its original order after the delete.
            List<EgressAgent> occs = List.copyOf(d.agents.flatten(EgressAgent.class));
            assertEquals(3, occs.size());
            // Deleting the middle occupant shows through the remaining order that the other two
            // kept their places.
            Delete.uiDelete(app, d, List.of(occs.get(1)), false);
            assertEquals(List.of(occs.get(0), occs.get(2)), List.copyOf(d.agents.flatten(EgressAgent.class)));
            Undo.undo(d);
            // undo adds the occupant back, at the end
            assertEquals(Set.copyOf(occs), Set.copyOf(d.agents.flatten(EgressAgent.class)));
        });
    }

    @Test
    void selectingARoomsOccupantsShowsNoEmptySelectionMidway() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = open();
            // Selects the first room; ROOM_OCCS then replaces the selection with that room's
            // occupants, while the observer records the selection size at every event.
            d.selection.set(d.floors.flatten(EgressRoom.class).iterator().next());
            List<Integer> seen = new ArrayList<>();
            IEventObserver o = e -> seen.add(d.selection.getSelected(Object.class).size());
            d.getEvents().addObserver(o);
            SelectConnectedObjs.ROOM_OCCS.run((Component) null);
            d.getEvents().removeObserver(o);
            assertEquals(2, d.selection.getSelected(EgressAgent.class).size());
            // No event may see an empty selection on the way from the room to its two occupants.
            assertFalse(seen.contains(0), seen.toString());
        });
    }

    @Test
    void cancelledSelectConnectedComponentsLeavesLaterStepsUndoable() throws Exception {
        // Fires on the event thread every 200 ms and closes the Select Connected Components dialog
        // whenever it is showing, as a user cancelling it would.
        Timer cancel = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Select Connected Components".equals(((JDialog) w).getTitle())) w.dispose();
        });
        cancel.start();
        SwingUtilities.invokeAndWait(() -> {
            MerlinData d = open();
            EgressRoom room = d.floors.flatten(EgressRoom.class).iterator().next();
            d.selection.set(room);
            SelectConnectedComps.UI_HOOK.run((Component) null);
            ClearSelection.UI_HOOK.run((Component) null);
            // After the cancel and the clear, one undo must bring back the room selection, so the
            // clear has to be recorded as its own undoable step.
            Undo.undo(d);
            assertEquals(Set.of(room), d.selection.getSelected(Object.class));
        });
        // Stopped after the test body so that it cannot close dialogs in later tests.
        cancel.stop();
    }
}
