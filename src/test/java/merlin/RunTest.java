/*
 * Starts the editor through merlin.Run.main and waits until its main frame shows. On the event
 * thread it then checks the frame has menus and finds the split pane, tree panel and 3D panel by
 * their component names.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The editor's start: merlin.Run opens the main window with its menus, model tree and 3D area. */
class RunTest {
    @Test
    void mainOpensTheEditorWindow() throws Exception {
        Run.main(new String[0]);
        final AtomicReference<JFrame> frame = new AtomicReference<>();
        // Polls up to 600 times at 100 ms, about 60 s, reading the app's frame on the event
        // thread.
        for (int i = 0; i < 600 && (frame.get() == null || !frame.get().isShowing()); ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                if (MerlinApp.getApp() != null) frame.set(MerlinApp.getApp().getMainFrame());
            });
        }
        assertNotNull(frame.get());
        assertTrue(frame.get().isShowing());
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(frame.get().getJMenuBar().getMenuCount() > 0);
            // Components are found by the name set on them, not by type or position.
            final JSplitPane split = (JSplitPane) find(frame.get().getContentPane(), "MerlinApp.splitPane");
            assertNotNull(split);
            assertNotNull(find(split, "MerlinApp.treePanel"));
            assertNotNull(find(split, "MerlinApp.panel3dCont"));
        });
    }

    /**
     * Searches depth first and returns the first component with this name, or null if there is
     * none.
     */
    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) return child;
            if (child instanceof Container) {
                final Component found = find((Container) child, name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
