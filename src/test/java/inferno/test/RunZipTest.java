/*
 * Zips the small model's simulator input as small.txt inside small.zip and runs the problem suite
 * on that folder in a child JVM. The suite must load the input from the zip entry and then stop at
 * the licence refusal.
 */
package inferno.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;

/** The problem suite loads the .txt input held in a .zip from the entry, then stops at the licence. */
class RunZipTest {
    @TempDir
    File dir;

    @Test
    void zippedTxtInputLoads() throws Exception {
        SmallModel.write(dir);
        File in = new File(dir, "in");
        in.mkdir();
        // The entry is named small.txt; the output below shows the run is named after the zip
        // file, small.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(in, "small.zip")))) {
            zip.putNextEntry(new ZipEntry("small.txt"));
            zip.write(Files.readAllBytes(new File(dir, "small.txt").toPath()));
        }
        File log = new File(dir, "out.txt");
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Run.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(log);
        Map<String, String> env = pb.environment();
        // As in the other suite test, inherited settings are removed and only the source folder is
        // set.
        env.keySet().removeIf(k -> k.startsWith("PTH_TESTS_"));
        env.put(TestPrefs.SOURCE_DIR.key, in.getAbsolutePath());
        Process p = pb.start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "inferno.test.Run did not end");
        String out = Files.readString(log.toPath());

        assertTrue(out.contains("running small_STEERING"), out);
        // No loading error and the licence message together show that the zipped input parsed and
        // the run got as far as the engine.
        assertFalse(out.contains("error loading"), out);
        assertTrue(out.contains("Unable to start license manager."), out);
    }
}
