package merlin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/** The running editor that the editor tests share: started once, as merlin.Run starts it. */
public final class Editor {
    private Editor() {
    }

    /** Starts the editor unless it runs already, and waits until its main window shows. */
    public static MerlinApp start() throws Exception {
        if (MerlinApp.getApp() == null) Run.main(new String[0]);
        final AtomicReference<MerlinApp> app = new AtomicReference<>();
        for (int i = 0; i < 600 && (app.get() == null || app.get().getMainFrame() == null || !app.get().getMainFrame().isShowing()); ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> app.set(MerlinApp.getApp()));
        }
        assertTrue(app.get() != null && app.get().getMainFrame().isShowing());
        return app.get();
    }
}
