package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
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

/** Simulation > Resume Simulation: the simulator's own snapshot opens and the run dialog shows the run's messages. */
class ResumeTest {
    @Test
    void resumeShowsTheRunsMessages(@TempDir File dir) throws Exception {
        final MerlinApp app = Editor.start();
        final SmallModel m = SmallModel.write(dir);
        final File pth = new File(dir, "small.pth");
        SwingUtilities.invokeAndWait(() -> assertTrue(Open.open(app, app.getData(), pth.getPath())));
        final Engine engine = new Engine(m.info.kb, m.param, null);
        final String scenario = app.getData().scenarios.flatten(Scenario.class).iterator().next().getName();
        final File snapshot = ScenarioUtil.getOutputDir(pth.getPath(), scenario, 1).getSnapshotFilePath().toFile();
        snapshot.getParentFile().mkdirs();
        new SnapshotWriter(snapshot.getPath()).write(engine);

        SwingUtilities.invokeLater(() -> new ResumeInferno().run(app, app.getData()));
        final Window chooser = await(ResumeInferno.SnapshotDlg.class);
        SwingUtilities.invokeAndWait(() -> button(chooser, "OK").doClick());
        final Window runDlg = await(RunSimDlg.class);
        String log = "";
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

    private static AbstractButton button(Container c, String label) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            if (child instanceof Container) {
                final AbstractButton b = button((Container) child, label);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static String text(Container c) {
        final StringBuilder s = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent) s.append(((JTextComponent) child).getText()).append('\n');
            else if (child instanceof Container) s.append(text((Container) child));
        }
        return s.toString();
    }
}
