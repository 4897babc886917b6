/*
 * Runs the problem suite in a child JVM on a folder holding four non-model files. The default
 * suite must run the .pth, .txt and .zip inputs in name order and skip the .dat file. Every input
 * fails to load, so the run ends with a non-zero exit code.
 */
package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The problem suite as it starts: the default suite runs every input of the folder named by
 * PTH_TESTS_SOURCE_DIR, and a failing problem gives a non-zero exit code.
 */
class RunTest {
    @TempDir
    File dir;

    @Test
    void defaultSuiteRunsEachInputOfTheFolder() throws Exception {
        File in = new File(dir, "in");
        in.mkdir();
        // The files are written in the order b, a, c, so the order of the runs shows a sort and
        // not the write order.
        for (String name : new String[] {"b.pth", "a.txt", "c.zip", "notes.dat"}) {
            Files.writeString(new File(in, name).toPath(), "not a model");
        }
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Run.class.getName())
                .directory(dir).redirectOutput(new File(dir, "out.txt")).redirectError(new File(dir, "err.txt"));
        Map<String, String> env = pb.environment();
        // Inherited PTH_TESTS_ settings are removed, so the only setting is the source folder and
        // every other one takes its default.
        env.keySet().removeIf(k -> k.startsWith("PTH_TESTS_"));
        env.put(TestPrefs.SOURCE_DIR.key, in.getAbsolutePath());
        Process p = pb.start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "inferno.test.Run did not end");
        String out = Files.readString(new File(dir, "out.txt").toPath(), StandardCharsets.UTF_8);

        // Exit code 255 is expected because every problem fails.
        assertEquals(255, p.exitValue(), out);
        int a = out.indexOf("running a_STEERING");
        int b = out.indexOf("running b_STEERING");
        int c = out.indexOf("running c_STEERING");
        // The "running" lines must come in the order a, b, c.
        assertTrue(a >= 0 && a < b && b < c, out);
        assertFalse(out.contains("notes"), out);
        assertTrue(out.contains("[Unable to start test] error loading a.txt"), out);
        // Three inputs were run and none passed, so the summary reads 0/3.
        assertTrue(out.contains("0/3 SUCCESSFUL tests."), out);
    }
}
