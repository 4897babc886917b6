/*
 * Checks that the combined JSON output still gets the occupants from the cumulative file when the
 * occupant parameters file exists but is empty.
 */
package inferno.sim.output.json;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.KB;
import inferno.sim.Param;

/**
 * The combined output is still written when the occupant parameters file is there but empty.
 */
class CombinedOutputEmptyFileTest {
    @TempDir
    File dir;

    @Test
    void emptyParamsFileKeepsTheOccupants() throws Exception {
        // The Param built from the folder gives the paths of the cumulative, parameters and
        // combined files used below.
        Param param = new Param("run", "<default>", dir.getPath());
        // One occupant is written under the key "00001"; that key must appear in the combined
        // output.
        Files.write(new File(param.out_occ_cummulative_json).toPath(), "{\"00001\":{\"name\":\"A\"}}".getBytes());
        Files.write(new File(param.out_occ_params_json).toPath(), new byte[0]);

        CombinedOutputWriterJson writer = new CombinedOutputWriterJson(new KB(param));
        // The writer is opened, consolidated and closed in that order before the combined file is
        // read.
        writer.open(0, param);
        writer.consolidate();
        writer.close();

        String out = new String(Files.readAllBytes(new File(param.out_combined_json).toPath()));
        assertTrue(out.contains("00001"), out);
    }
}
