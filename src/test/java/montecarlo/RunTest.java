package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line as it starts: main builds the options and exits with picocli's code. */
class RunTest {
    @TempDir
    File dir;

    /** Runs montecarlo.Run in its own JVM (main ends in System.exit); returns exit code, stdout, stderr. */
    private String[] runMain(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Run.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "out.txt");
        File err = new File(dir, "err.txt");
        Process p = new ProcessBuilder(cmd).directory(dir)
                .redirectOutput(out).redirectError(err).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "montecarlo.Run did not end");
        return new String[] {Integer.toString(p.exitValue()),
                new String(java.nio.file.Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                new String(java.nio.file.Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8)};
    }

    @Test
    void helpPrintsUsageAndExitsZero() throws Exception {
        String[] r = runMain("--help");
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].startsWith("Usage: montecarlo"), r[1]);
        assertTrue(r[1].contains("PTHFILE N SCENARIOS..."), r[1]);
        assertTrue(r[1].contains("--room_rule=n"), r[1]);
    }

    @Test
    void missingRequiredParameterIsRefusedBeforeAnyWork() throws Exception {
        String[] r = runMain("model.pth");
        assertEquals("2", r[0], r[1] + r[2]);
        assertTrue(r[2].startsWith("Missing required parameter"), r[2]);
        assertTrue(r[2].contains("'N'"), r[2]);
    }
}
