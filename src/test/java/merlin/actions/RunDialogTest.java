/*
 * Opens the small model in a fresh editor and starts Run Simulation or Resume Simulation. It then
 * polls from the test thread until the run dialog shows the licence manager's refusal in its text.
 * Actions are queued with invokeLater, so the event thread is free to show dialogs while the test
 * thread polls. Window lookups and text reads still run on the event thread through invokeAndWait.
 * Each test ends by closing the dialog and starting a new model.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.io.SnapshotWriter;
import inferno.sim.Engine;
import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.RunSimDlg;

/**
 * Simulation > Run Simulation and Resume Simulation (from the simulator's own snapshot): the run
 * dialog shows, with the run's messages, the licence refusal among them.
 */
class RunDialogTest {
    @Test
    void runShowsItsDialogWithTheRunsMessages(@TempDir File dir) throws Exception {
        final MerlinApp app = open(dir);
        // invokeLater rather than invokeAndWait, so the test thread goes on to poll instead of
        // waiting for the action to return.
        SwingUtilities.invokeLater(() -> new RunInferno(false).run(app, app.getData()));
        awaitRefusal(app);
    }

    @Test
    void resumeShowsTheRunsMessages(@TempDir File dir) throws Exception {
        final MerlinApp app = open(dir);
        final SmallModel m = SmallModel.write(dir);
        final File pth = new File(dir, "small.pth");
        // The engine comes from the KB and params built with the model, so the snapshot matches
        // the model that was opened.
        final Engine engine = new Engine(m.info.kb, m.param, null);
        final String scenario = app.getData().scenarios.flatten(Scenario.class).iterator().next().getName();
        // The snapshot goes where the output folder for the first scenario places it, so Resume
        // offers it.
        final File snapshot = ScenarioUtil.getOutputDir(pth.getPath(), scenario, 1).getSnapshotFilePath().toFile();
        // The output folder does not exist yet, and the writer needs it.
        snapshot.getParentFile().mkdirs();
        new SnapshotWriter(snapshot.getPath()).write(engine);

        SwingUtilities.invokeLater(() -> new ResumeInferno().run(app, app.getData()));
        final Window chooser = await(ResumeInferno.SnapshotDlg.class);
        SwingUtilities.invokeAndWait(() -> Editor.button(chooser, "OK").doClick());
        awaitRefusal(app);
    }

    /** The editor with the small model opened from its file. */
    private static MerlinApp open(File dir) throws Exception {
        final MerlinApp app = Editor.start();
        SmallModel.write(dir);
        SwingUtilities.invokeAndWait(() -> assertTrue(Open.open(app, app.getData(), new File(dir, "small.pth").getPath())));
        return app;
    }

    /** Waits for the run dialog to show the licence refusal, then closes it and starts a new model. */
    private static void awaitRefusal(MerlinApp app) throws Exception {
        final Window runDlg = await(RunSimDlg.class);
        // The size check catches a dialog that shows but is laid out empty or collapsed.
        assertTrue(runDlg.getWidth() > 100 && runDlg.getHeight() > 100, runDlg.getSize().toString());
        String log = "";
        // Polls every 100 ms, up to 300 times, so it gives up after about 30 seconds.
        for (int i = 0; i < 300 && !log.contains("Unable to start license manager."); ++i) {
            Thread.sleep(100);
            final AtomicReference<String> text = new AtomicReference<>("");
            SwingUtilities.invokeAndWait(() -> text.set(text(runDlg)));
            log = text.get();
        }
        assertTrue(log.contains("Unable to start license manager."), log);
        SwingUtilities.invokeAndWait(() -> {
            runDlg.dispose();
            New.newModel(app, app.getData()); // the other editor tests start from a new model
        });
    }

    /**
     * Also bounded at about 30 seconds. If several matching windows are showing, the last one in
     * getWindows order is returned; if none shows, the assertion names the type.
     */
    private static Window await(Class<?> type) throws Exception {
        final AtomicReference<Window> found = new AtomicReference<>();
        for (int i = 0; i < 300 && found.get() == null; ++i) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) found.set(w);
            });
        }
        assertNotNull(found.get(), type.getSimpleName());
        return found.get();
    }

    /**
     * Collects the text of every text component, depth first. It does not look inside a text
     * component's own children.
     */
    private static String text(Container c) {
        final StringBuilder s = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent) s.append(((JTextComponent) child).getText()).append('\n');
            else if (child instanceof Container) s.append(text((Container) child));
        }
        return s.toString();
    }
}
