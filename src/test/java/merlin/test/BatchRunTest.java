/*
 * Runs the batch stage of the program in a child JVM and checks its log and the files it leaves.
 * main reaches BatchFileTest's runBatch by reflection and passes it the batch file, the count 2
 * and false. With a second argument, main also starts a Swing timer that closes the progress
 * dialog. Each test writes the small model, copies its small.pth into one folder per model as
 * <name>/<name>_steering.pth, lists the models in a batch file, and starts main with the temporary
 * folder as its working folder.
 */
package merlin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JDialog;
import javax.swing.Timer;
import javax.swing.UIManager;

import merlin.actions.SmallModel;

/**
 * The batch program past its two dialogs: a batch file of two models and a missing one, two
 * concurrent runs. Each model is written and built (and refused by the licence stand-in), and the
 * program returns.
 */
class BatchRunTest {
    /** The batch as BatchFileTest.run hands it on after its dialogs, in a process of its own (it quits at the end). */
    public static void main(String[] args) throws Exception {
        Method batch = BatchFileTest.class.getDeclaredMethod("runBatch", File.class, int.class, boolean.class);
        // setAccessible lets the call through whatever access runBatch is declared with. invoke
        // gets null as its target, so runBatch must be static.
        batch.setAccessible(true);
        if (args.length > 1) // the user closes (cancels) the progress monitor once it shows
            new Timer(100, e -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog d && d.getTitle().equals(UIManager.getString("ProgressMonitor.progressText")))
                        d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
            }).start();
        batch.invoke(null, new File(args[0]), 2, false);
    }

    @Test
    void everyModelIsWrittenBuiltAndEnded(@TempDir File dir) throws Exception {
        SmallModel.write(dir);
        for (String name : new String[] {"alpha", "beta"}) {
            new File(dir, name).mkdir();
            Files.copy(new File(dir, "small.pth").toPath(), new File(dir, name + "/" + name + "_steering.pth").toPath());
        }
        File batchFile = new File(dir, "batch.txt");
        Files.writeString(batchFile.toPath(), "100 alpha\n100 beta\n100 gamma\n");
        File log = new File(dir, "out.txt");
        // The child uses the same java and class path as the test JVM. stderr is merged into
        // out.txt, so the logged SEVERE lines and the printed messages can be searched in one
        // string.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), BatchRunTest.class.getName(), batchFile.getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(180, TimeUnit.SECONDS), "the batch did not end");
        String out = Files.readString(log.toPath());
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("could not find file for gamma : steering"), out);
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // every occurrence, including one at the very end. For example, "xMyM" split on "M" gives
        // [x, y, ""], and 3 − 1 = 2: one refusal for each model that was found.
        assertEquals(2, out.split("SEVERE: java.lang.RuntimeException: Unable to start license manager.", -1).length - 1, out);
        for (String name : new String[] {"alpha", "beta"})
            assertTrue(new File(dir, name + "/" + name + "_steering/" + name + "_steering.txt").isFile(), name);
    }

    @Test
    void cancellingTheProgressEndsTheBatch(@TempDir File dir) throws Exception {
        SmallModel.write(dir);
        StringBuilder batch = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            new File(dir, "m" + i).mkdir();
            Files.copy(new File(dir, "small.pth").toPath(), new File(dir, "m" + i + "/m" + i + "_steering.pth").toPath());
            batch.append("100 m" + i + "\n");
        }
        File batchFile = new File(dir, "batch.txt");
        Files.writeString(batchFile.toPath(), batch);
        File log = new File(dir, "out.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), BatchRunTest.class.getName(), batchFile.getPath(), "cancel")
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        try {
            assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the batch did not end after cancel: " + Files.readString(log.toPath()));
            String out = Files.readString(log.toPath());
            assertEquals(0, p.exitValue(), out);
            // The last of the six models is never opened, so the cancel ended the batch before it
            // got there.
            assertFalse(out.contains("Opening " + new File(dir, "m5/m5_steering.pth")), out);
        } finally {
            // Kills the child whether or not it ended, so a hung batch does not outlive the test.
            // On a process that has already exited this does nothing.
            p.destroyForcibly();
        }
    }
}
