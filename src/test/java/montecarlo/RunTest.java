/*
 * Runs montecarlo.Run in a child JVM, since its main ends in System.exit, and checks exit code,
 * stdout and stderr. --help prints usage and exits 0. A missing positional N is refused with exit
 * 2 before any model is read. A real run writes two varied cases of the small model, and their
 * occupants are compared with the original's.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

/** The command line: main builds the options and exits with picocli's code; a run writes the cases of a model. */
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
        // stdout and stderr go to separate files, so usage text and errors can be checked apart.
        // The child works in the temporary folder.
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
        // 2 is picocli's exit code for a usage error, and its message goes to stderr.
        assertEquals("2", r[0], r[1] + r[2]);
        assertTrue(r[2].startsWith("Missing required parameter"), r[2]);
        assertTrue(r[2].contains("'N'"), r[2]);
    }

    @Test
    void casesOfAModelAreWrittenWithTheChosenOccupantsVaried() throws Exception {
        // write also returns the model in memory, which serves as the original the cases are
        // compared with.
        MerlinData base = SmallModel.write(dir).data;
        String[] r = runMain(new File(dir, "small.pth").getPath(), "2", "Default", "--rseed", "7",
                "--exclude_pos", "00003", "--include_profs", "00001", "--profiles", "100/Slow",
                "--install-folder", dir.getPath());
        assertEquals("0", r[0], r[1] + r[2]);

        List<String> c1 = occupants(new File(dir, "small_variations/small_1.pth"));
        List<String> c2 = occupants(new File(dir, "small_variations/small_2.pth"));
        List<String> orig = occupants(base);
        // In each case, the first occupant is in Room00 with profile Slow, the second differs from
        // the model's, and the third is unchanged.
        for (List<String> c : List.of(c1, c2)) {
            assertTrue(c.get(0).endsWith(" Room00 Slow"), c.toString());
            assertNotEquals(orig.get(1), c.get(1));
            assertEquals(orig.get(2), c.get(2));
        }
        // Both first entries end in Room00 Slow, so they differ in name or position: the two cases
        // are drawn differently.
        assertNotEquals(c1.get(0), c2.get(0));
    }

    private static List<String> occupants(File pth) throws Exception {
        return occupants(new MerlinIO().openModel(null, pth.getPath(), (progress, task) -> task.run(),
                MerlinOIS.DM_DEFAULT).data);
    }

    /** name, position, room and profile of each occupant */
    private static List<String> occupants(MerlinData data) {
        List<String> d = new ArrayList<>();
        for (EgressAgent a : data.agents.flatten(EgressAgent.class)) {
            d.add(a.getName() + " " + a.getLocation().point + " " + ((EgressRoom) a.getRoom()).getName() + " "
                    + a.getProfile().getName());
        }
        return d;
    }
}
