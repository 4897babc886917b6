/*
 * Writes the small model and runs montecarlo.Run on it twice, with 2 cases, scenario Default and
 * seed 5. Each run gets a fresh JVM, so a match can come only from the seed, not from state left
 * in a JVM. The test then compares the occupants of each case from the first run, in
 * small_variations, with the same case from the second run, in small_variations1.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

/** montecarlo.Run twice with the same --rseed, each in its own JVM, writes the same cases. */
class RunRepeatTest {
    @TempDir
    File dir;

    @Test
    void sameSeedRepeatsTheCases() throws Exception {
        SmallModel.write(dir);
        run();
        run();
        for (int i = 1; i <= 2; i++) {
            assertEquals(occupants(new File(dir, "small_variations/small_" + i + ".pth")),
                    occupants(new File(dir, "small_variations1/small_" + i + ".pth")));
        }
    }

    private void run() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Run.class.getName(),
                new File(dir, "small.pth").getPath(), "2", "Default", "--rseed", "5", "--install-folder", dir.getPath())
                .directory(dir).redirectOutput(new File(dir, "out.txt")).redirectErrorStream(true).start();
        // A run that hangs fails after 60 s, and a finished run must exit with 0.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "montecarlo.Run did not end");
        assertEquals(0, p.exitValue());
    }

    /** name, position, room, profile and orientation seed of each occupant */
    private static List<String> occupants(File pth) throws Exception {
        List<String> d = new ArrayList<>();
        // The progress callback runs the load task at once on this thread, so the model is fully
        // read before the loop starts.
        for (EgressAgent a : new MerlinIO().openModel(null, pth.getPath(), (progress, task) -> task.run(),
                MerlinOIS.DM_DEFAULT).data.agents.flatten(EgressAgent.class)) {
            d.add(a.getName() + " " + a.getLocation().point + " " + ((EgressRoom) a.getRoom()).getName() + " "
                    + a.getProfile().getName() + " " + a.getOrientSeed());
        }
        return d;
    }
}
