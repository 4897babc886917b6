/*
 * runMain starts montecarlo.Run in a child JVM with the test's class path, working in the
 * temporary folder. It waits up to 60 seconds and returns the exit code, stdout and stderr as
 * strings. Tests cover help output, refusal of a missing parameter, and case files written to
 * small_variations and reopened with MerlinIO. They also cover bed orientation near a wall and the
 * batch scripts written with or without an install folder.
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

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

/** The command line: main builds the options and exits with picocli's code; a run writes the cases of a model. */
class RunTest {
    @TempDir
    File dir;

    /** Runs montecarlo.Run in its own JVM (main ends in System.exit); returns exit code, stdout, stderr. */
    private String[] runMain(String... args) throws Exception {
        // Uses the running JVM's own java launcher and class path, so the child loads the same
        // classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Run.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "out.txt");
        File err = new File(dir, "err.txt");
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe buffer
        // while the parent waits.
        Process p = new ProcessBuilder(cmd).directory(dir)
                .redirectOutput(out).redirectError(err).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "montecarlo.Run did not end");
        // The exit code is returned as a string, so tests compare it with "0" or "2" and pass the
        // streams as the failure message.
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
        // Exit code 2 is picocli's code for a usage error, and the message goes to stderr.
        assertEquals("2", r[0], r[1] + r[2]);
        assertTrue(r[2].startsWith("Missing required parameter"), r[2]);
        assertTrue(r[2].contains("'N'"), r[2]);
    }

    @Test
    void casesOfAModelAreWrittenWithTheChosenOccupantsVaried() throws Exception {
        MerlinData base = SmallModel.write(dir).data;
        // With seed 7, each of the 2 cases must put the first occupant in Room00 with profile Slow
        // and moved, move the second, and leave the third as in the base model.
        String[] r = runMain(new File(dir, "small.pth").getPath(), "2", "Default", "--rseed", "7",
                "--exclude_pos", "00003", "--include_profs", "00001", "--profiles", "100/Slow",
                "--install-folder", dir.getPath());
        assertEquals("0", r[0], r[1] + r[2]);

        List<String> c1 = occupants(new File(dir, "small_variations/small_1.pth"));
        List<String> c2 = occupants(new File(dir, "small_variations/small_2.pth"));
        // The base occupants come from the model in memory, before the run.
        List<String> orig = occupants(base);
        for (List<String> c : List.of(c1, c2)) {
            assertTrue(c.get(0).endsWith(" Room00 Slow"), c.toString());
            assertNotEquals(orig.get(1), c.get(1));
            assertEquals(orig.get(2), c.get(2));
        }
        // The first occupant differs between case 1 and case 2, so the cases are not copies of
        // each other.
        assertNotEquals(c1.get(0), c2.get(0));
    }

    @Test
    void aBedByTheWallIsTurnedAlongTheWall() throws Exception {
        MerlinData base = SmallModel.write(dir).data;
        SwingUtilities.invokeAndWait(() -> {
            // Under the write lock on the event thread, the first occupant's profile gets the
            // Default Bed shape and the occupant moves to (0.6, 2.5, 0). small.pth is then
            // rewritten so that the run reads the change.
            try (MerlinData.WriteLock l = base.lockWrite()) {
                EgressAgent a = base.agents.flatten(EgressAgent.class).iterator().next();
                a.getProfile().setProperty(OccProfile.PROP_VEHICLE_SHAPE, base.vehicleShapes.flatten(VehicleShape.class)
                        .stream().filter(v -> v.getName().equals("Default Bed")).findFirst().get());
                a.setLocation(new OccLocation(a.getRoom(), List.of(), false, false, new Point3d(0.6, 2.5, 0)));
                MerlinIO.writeModel(new File(dir, "small.pth").getPath(), base);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String[] r = runMain(new File(dir, "small.pth").getPath(), "2", "Default", "--rseed", "7",
                "--exclude_pos", "00001", "--install-folder", dir.getPath());
        assertEquals("0", r[0], r[1] + r[2]);
        for (int i = 1; i <= 2; i++) {
            EgressAgent a = new MerlinIO().openModel(null, new File(dir, "small_variations/small_" + i + ".pth").getPath(),
                    (progress, task) -> task.run(), MerlinOIS.DM_DEFAULT).data.agents.flatten(EgressAgent.class).iterator().next();
            // |cos θ| < 0.2 holds only within about 11.5° of 90° or 270°.
            assertTrue(Math.abs(Math.cos(a.getAngle().getValue(SI.RADIAN))) < 0.2, a.getAngle().toString());
        }
    }

    @Test
    void scriptsAreWrittenWhenNoInstallFolderIsFoundOrTheGivenOneIsAbsent() throws Exception {
        SmallModel.write(dir);
        // Without --install-folder, the output folder small_variations must still receive _run.bat
        // and _make_plots.bat.
        String[] r = runMain(new File(dir, "small.pth").getPath(), "1", "Default", "--rseed", "7");
        assertEquals("0", r[0], r[1] + r[2]);
        assertTrue(new File(dir, "small_variations/_run.bat").exists());
        assertTrue(new File(dir, "small_variations/_make_plots.bat").exists());

        // A second run in the same folder writes to small_variations1, next to the first run's
        // output.
        r = runMain(new File(dir, "small.pth").getPath(), "1", "Default", "--rseed", "7",
                "--install-folder", new File(dir, "absent").getPath());
        assertEquals("0", r[0], r[1] + r[2]);
        // The plot script names the given install folder even though that folder does not exist.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "small_variations1/_make_plots.bat").toPath()),
                StandardCharsets.UTF_8).contains(new File(dir, "absent").getPath()));
    }

    private static List<String> occupants(File pth) throws Exception {
        return occupants(new MerlinIO().openModel(null, pth.getPath(), (progress, task) -> task.run(),
                MerlinOIS.DM_DEFAULT).data);
    }

    /** name, position, room and profile of each occupant */
    private static List<String> occupants(MerlinData data) {
        // Follows flatten's order, so the same index compares the same occupant across files.
        List<String> d = new ArrayList<>();
        for (EgressAgent a : data.agents.flatten(EgressAgent.class)) {
            d.add(a.getName() + " " + a.getLocation().point + " " + ((EgressRoom) a.getRoom()).getName() + " "
                    + a.getProfile().getName());
        }
        return d;
    }
}
