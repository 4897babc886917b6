/*
 * Helpers that the editor tests share. start brings up the editor once per JVM and waits until its
 * main window shows. edt runs work on the event thread and lets what that work posts finish. The
 * component helpers search the whole component tree below a container and act only on components
 * that are showing. All of them throw AssertionError when what they look for is missing.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The running editor that the editor tests share: started once, as merlin.Run starts it. */
public final class Editor {
    /**
     * The class holds only static helpers and is never created.
     */
    private Editor() {
    }

    /** Starts the editor unless it runs already, and waits until its main window shows. */
    public static MerlinApp start() throws Exception {
        // The editor is started only when no app exists yet, so later tests reuse the running one.
        if (MerlinApp.getApp() == null) Run.main(new String[0]);
        final AtomicReference<MerlinApp> app = new AtomicReference<>();
        // Polls up to 600 times at 100 ms, about 60 s, reading the app on the event thread each
        // time until its main frame is showing.
        for (int i = 0; i < 600 && (app.get() == null || app.get().getMainFrame() == null || !app.get().getMainFrame().isShowing()); ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> app.set(MerlinApp.getApp()));
        }
        assertTrue(app.get() != null && app.get().getMainFrame().isShowing());
        return app.get();
    }

    /** Runs r on the event thread, then lets the events it posted run. */
    public static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        // An event posted by r is queued ahead of the first empty runnable, so it has run once
        // that returns; the second empty runnable covers events that those events post.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Types text into the field that follows the label in the shown panel. */
    public static void type(Container root, String label, String text) {
        for (Component c : all(root))
            if (c instanceof JLabel && c.isShowing() && label.equals(((JLabel) c).getText())) {
                Component[] sibs = c.getParent().getComponents();
                // Looks at the label's later siblings in order and takes the first text field
                // after the label.
                for (int i = List.of(sibs).indexOf(c) + 1; i < sibs.length; ++i)
                    if (sibs[i] instanceof JTextField) {
                        ((JTextField) sibs[i]).setText(text);
                        // A key-release event is sent after setText so that listeners that react
                        // to typing see the new text.
                        sibs[i].dispatchEvent(new KeyEvent(sibs[i], KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
                        return;
                    }
            }
        throw new AssertionError("no field " + label);
    }

    /** The shown button with this text or tool tip. */
    public static AbstractButton button(Container root, String textOrTip) {
        // The first showing button in tree order whose text or tool tip matches wins.
        for (Component c : all(root))
            if (c instanceof AbstractButton && c.isShowing()
                    && (textOrTip.equals(((AbstractButton) c).getText()) || textOrTip.equals(((AbstractButton) c).getToolTipText())))
                return (AbstractButton) c;
        throw new AssertionError("no button " + textOrTip);
    }

    /** All components below root. */
    public static List<Component> all(Container root) {
        // Collects components depth first, each container before its children.
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container) out.addAll(all((Container) c));
        }
        return out;
    }
}
