/*
 * Loads the editor's small model into an engine, runs only the engine's set-up steps, and asks one
 * path estimate to be sure it holds a computed value. The engine is then written as a snapshot
 * into the scenario output folder and read back. Reading it back goes through the listing that
 * Resume Simulation uses. The set-up calls must come in the order shown: meshes are trimmed and
 * updated before the path estimates are initialised, and the occupant is initialised before its
 * path filter is built. The test ends by comparing occupant counts before and after.
 */
package inferno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.ANode;
import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader$SnapshotInfo;
import inferno.io.SnapshotWriter;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.profiling.TimeAccum;
import merlin.actions.SmallModel;
import merlin.data.scenario.ScenarioUtil;

/**
 * A snapshot of an engine whose path estimates hold a computed door-to-exit distance, written by
 * the simulator's writer where Resume Simulation looks for it, is listed and opens again. The
 * engine does not run (its licence check stays in force); its path estimates are asked as an
 * occupant asks them.
 */
class SnapshotTest {
    @TempDir
    File dir;

    @Test
    void snapshotWithPathEstimatesOpensAgain() throws Exception {
        SmallModel.write(dir);
        // loadEngine is private to TestSim, so it is reached by reflection; invoking it with a
        // null target means it is static.
        Method load = TestSim.class.getDeclaredMethod("loadEngine", File.class, TimeAccum.class);
        load.setAccessible(true);
        Engine engine = (Engine) load.invoke(null, new File(dir, "small.txt"), new TimeAccum());
        KB kb = engine.getKB();
        // the engine's first steps before its occupants ask (Engine.runSingleThread)
        kb.setDt(kb.getParams().dt_init);
        // Trimming must come before updateTrimmedMeshes and the path-estimate init, since both
        // work on the trimmed meshes.
        kb.trimMeshes(kb.getParams().max_trim_error);
        kb.updateTrimmedMeshes();
        kb.getPathEstimates().init();
        OccAgent a = kb.getAgents().get(0);
        // The occupant must be initialised before generatePathFilter is called on it below.
        a.init(kb, kb.getParams());
        // The model has a non-exit door and an exit door, and the estimate runs from the first to
        // the second.
        ANode door = kb.getDoorNodes().stream().filter(d -> !d.isExitDoor()).findFirst().get();
        ANode exit = kb.getDoorNodes().stream().filter(ANode::isExitDoor).findFirst().get();
        Estimate.DoorToGoalValue dist = kb.getPathEstimates().doorToGoalDistance(door, PathGen.newDoorGoal(exit), null,
                a.generatePathFilter(kb, TriFilters.rejectClosed(), EdgeFilters.acceptAll(), PathFilterType.DOOR_TO_GOAL)).get();
        // The allowed error of 1 accepts anything from 4 to 6 for the door-to-exit distance.
        assertEquals(5, dist.minDist.dist, 1, "Door00 to the exit");

        // The scenario output folder is derived from the .pth path, the scenario name and the
        // index 1; it is not created for us, hence the mkdirs.
        ScenarioUtil.ScenarioOutputDir out = ScenarioUtil.getOutputDir(new File(dir, "small.pth").getPath(), "Default", 1);
        out.outputDirPath.toFile().mkdirs();
        new SnapshotWriter(out.getSnapshotFilePath().toString()).write(engine);
        // Exactly one snapshot must be listed, so the writer's file name has to match what the
        // reader scans for.
        List<SnapshotReader$SnapshotInfo> snapshots = SnapshotReader.getSnapshots(out);
        assertEquals(1, snapshots.size());
        Engine read = SnapshotReader.openSnapshot(out.getSnapshotFilePath().toFile(), snapshots.get(0), false);
        assertEquals(kb.getAgents().size(), read.getKB().getAgents().size());
    }
}
