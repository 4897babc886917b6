/*
 * Checks that Show Summary's default file equals the summary path the simulator params give for
 * the output folder a run of the active scenario would use.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Param;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;

/** Show Summary looks for the summary where a run of the model's scenario writes it. */
class ShowSummaryFileTest {
    @TempDir
    File dir;

    @Test
    void showSummaryOpensTheScenarioOutputSummary() throws Exception {
        SmallModel m = SmallModel.write(dir);
        // Only the path matters here; nothing is saved under two.pth.
        m.data.filename = new File(dir, "two.pth").getPath();
        // the output folder and base name as RunInferno gives them to the simulator
        ScenarioUtil.ScenarioOutputDir out = ScenarioUtil.getOutputDir(m.data.filename, m.data.scenarios.getActive().getName(),
                m.data.scenarios.flatten(Scenario.class).size());
        // The param is built the way a run builds it, from the scenario's output folder and base
        // name, and out_summary is read from it.
        Param p = InfernoUtil.mkInfernoParam(null, m.data, out.outputDirPath.toFile(), out.baseName.toString(), false);
        assertEquals(new File(p.out_summary), ((ShowFile) ShowFile.SHOW_SUMMARY_HOOK.getMerOp()).getDefaultFile(m.data));
    }
}
