package merlin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        batch.setAccessible(true);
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
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), BatchRunTest.class.getName(), batchFile.getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(180, TimeUnit.SECONDS), "the batch did not end");
        String out = Files.readString(log.toPath());
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("could not find file for gamma : steering"), out);
        assertEquals(2, out.split("SEVERE: java.lang.RuntimeException: Unable to start license manager.", -1).length - 1, out);
        for (String name : new String[] {"alpha", "beta"})
            assertTrue(new File(dir, name + "/" + name + "_steering/" + name + "_steering.txt").isFile(), name);
    }
}
