/*
 * Writes a small trajectory text file and a .pfr file that names it through AnimFile into a
 * temporary folder. It then imports the .pfr with ImportTraj on the Swing event thread, against a
 * freshly reset MerlinData. The first test reads the spawn locations of the first occupant source
 * the import returns. The second expects a missing trajectory and a non-numeric field each to
 * raise their own exception out of read.
 */
package merlin.actions.importgeom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.MerlinData;
import merlin.data.OccSourceObj;

/** A trajectory file imported as occupant sources. */
class ImportTrajTest {
    @TempDir
    File dir;

    @Test
    void zOverrideFlattensUnscaledPoints() throws Exception {
        // The expected result is the single point (1, 2, 2.5): x and y are the first row's 1.0 and
        // 2.0 unchanged, and its height 0.0 is replaced by the override 2.5.
        Files.writeString(new File(dir, "walk.txt").toPath(), "1 0 1.0 2.0 0.0\n1 1 1.5 2.0 0.5\n");
        // no TrajScale entry: points keep their size
        Files.writeString(new File(dir, "walk.pfr").toPath(), "AnimFile=walk.txt\nTrajZOverride=2.5\n");
        // The import runs on the event thread, so its result is carried out through an
        // AtomicReference and checked after invokeAndWait returns.
        AtomicReference<List<Point3d>> locs = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                MerlinData data = new MerlinData(false);
                data.reset();
                IImporter.Result r = new ImportTraj().read(null, new File(dir, "walk.pfr").getPath(), new ImportOptions(data));
                // The second value of the first additional object is cast to an occupant source
                // composite, and its first OccSourceObj member is taken; an empty result makes
                // get(0) or next() throw.
                OccSourceObj src = ((OccSourceObj.OccSourceComp) r.additionalObjs.get(0).v2).getMembers(OccSourceObj.class).iterator().next();
                locs.set(src.get(OccSourceObj.PROP_SPAWN_LOCS));
            } catch (Exception e) {
                // Wrapping lets a checked exception from read leave the Runnable, so invokeAndWait
                // rethrows it and the test fails.
                throw new RuntimeException(e);
            }
        });
        assertEquals(List.of(new Point3d(1, 2, 2.5)), locs.get());
    }

    /** A trajectory that cannot be read fails the import, which the editor reports, instead of importing nothing. */
    @Test
    void unreadableTrajectoryFailsTheImport() throws Exception {
        // The second row has "two" where a number is due, so reading it must throw
        // NumberFormatException.
        Files.writeString(new File(dir, "walk.txt").toPath(), "1 0 1.0 2.0 0.0\n1 1 1.5 two 0.0\n");
        Files.writeString(new File(dir, "walk.pfr").toPath(), "AnimFile=walk.txt\n");
        // gone.pfr names a trajectory that is never written, so reading it must throw
        // FileNotFoundException.
        Files.writeString(new File(dir, "gone.pfr").toPath(), "AnimFile=gone.txt\n");
        SwingUtilities.invokeAndWait(() -> {
            MerlinData data = new MerlinData(false);
            data.reset();
            assertThrows(FileNotFoundException.class, () -> new ImportTraj().read(null, new File(dir, "gone.pfr").getPath(), new ImportOptions(data)));
            assertThrows(NumberFormatException.class, () -> new ImportTraj().read(null, new File(dir, "walk.pfr").getPath(), new ImportOptions(data)));
        });
    }
}
