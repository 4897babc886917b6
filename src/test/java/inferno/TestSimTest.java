package inferno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import merlin.actions.SmallModel;

/**
 * A single input run as its own process (TestSim ends with System.exit): the editor's .txt and
 * .pth inputs load, and the engine stops at the licence refusal instead of simulating.
 */
class TestSimTest {
    @TempDir
    File dir;

    @ParameterizedTest
    @ValueSource(strings = {"small.txt", "small.pth"})
    void inputLoadsAndTheRunStopsAtTheLicence(String input) throws Exception {
        SmallModel.write(dir);
        File log = new File(dir, "log.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TestSim.class.getName(), new File(dir, input).getPath())
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 120 s for the child, so a hung engine fails the test instead of blocking
        // it.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "TestSim did not end");
        String out = Files.readString(log.toPath());

        // The licence refusal still gives exit code 0, so the log decides the result: no parse
        // error, the refusal message, and no .csv results in the working folder.
        assertEquals(0, p.exitValue(), out);
        assertFalse(out.contains("parse error"), out);
        assertTrue(out.contains("Unable to start license manager."), out);
        assertEquals(0, dir.list((d, n) -> n.endsWith(".csv")).length, "the engine wrote results");
    }
}
