/*
 * Writes a small model and runs the simulator's door usage writer over it for a header and two
 * frames. It then loads the resulting file into the plot dialog in flow-rate mode on the event
 * thread and checks the series names. The charset function passed to the dialog returns UTF-8 for
 * every file.
 */
package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.output.DoorUsageWriter;
import merlin.actions.SmallModel;
import thunderheadeng.gui.LWSeries;

/** The door-flow plot reads the file the simulator's door writer writes: one series a door, by its plain name. */
class DoorFlowSeriesTest {
    @TempDir
    File dir;

    @Test
    void doorFlowPlotShowsOneSeriesADoor() throws Exception {
        SmallModel m = SmallModel.write(dir);
        DoorUsageWriter w = new DoorUsageWriter(m.info.kb);
        w.open(m.param);
        w.writeHeader();
        w.writeFrame(0);
        w.writeFrame(1);
        // The writer is closed before the dialog opens m.param.out_door_usage, the same path it
        // was opened with.
        w.close();
        SwingUtilities.invokeAndWait(() -> {
            Plot2dDlg dlg = new Plot2dDlg(f -> Optional.of(StandardCharsets.UTF_8));
            try {
                dlg.loadDataFile(m.data, new File(m.param.out_door_usage), dlg.getFlowRateMode(), Optional.empty());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Each series is named floor name, "->", door name. Two doors give two series, not one
            // per frame.
            assertEquals(List.of("Floor 0 m->Door00", "Floor 0 m->Door01"), dlg.d_transformedData.stream().map(LWSeries::getName).toList());
            dlg.dispose();
        });
    }
}
