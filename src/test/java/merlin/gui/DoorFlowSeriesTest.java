/*
 * The first test writes the small model and drives the simulator's DoorUsageWriter to produce
 * door-usage output. It loads that file into Plot2dDlg in flow-rate mode and checks the names of
 * the series. The second test starts the editor with a new model and runs three plot hooks from
 * the menu. It records the title of each plot dialog that shows and disposes it.
 */
package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.output.DoorUsageWriter;
import merlin.Editor;
import merlin.MerlinApp;
import merlin.actions.New;
import merlin.actions.SmallModel;
import merlin.actions.TimeHistoryPlots;
import thunderheadeng.gui.LWSeries;

/** The door-flow plot reads the file the simulator's door writer writes: one series a door, by its plain name; each plot of the menu opens in its own type. */
class DoorFlowSeriesTest {
    @TempDir
    File dir;

    @Test
    void doorFlowPlotShowsOneSeriesADoor() throws Exception {
        SmallModel m = SmallModel.write(dir);
        // The writer is called in the order open, header, two frames, close, before the dialog
        // reads the file at m.param.out_door_usage.
        DoorUsageWriter w = new DoorUsageWriter(m.info.kb);
        w.open(m.param);
        w.writeHeader();
        w.writeFrame(0);
        w.writeFrame(1);
        w.close();
        SwingUtilities.invokeAndWait(() -> {
            // The charset function handed to the dialog answers UTF-8 for every file.
            Plot2dDlg dlg = new Plot2dDlg(f -> Optional.of(StandardCharsets.UTF_8));
            try {
                dlg.loadDataFile(m.data, new File(m.param.out_door_usage), dlg.getFlowRateMode(), Optional.empty());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // One name per door, each formed from the floor name, "->" and the door name.
            assertEquals(List.of("Floor 0 m->Door00", "Floor 0 m->Door01"), dlg.d_transformedData.stream().map(LWSeries::getName).toList());
            dlg.dispose();
        });
    }

    @Test
    void plotsFromTheMenuOpenInTheirTypeWithNoResults() throws Exception {
        MerlinApp app = Editor.start();
        List<String> titles = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            New.newModel(app, app.getData());
            for (var hook : List.of(TimeHistoryPlots.UI_HOOK_DOOR_FLOW, TimeHistoryPlots.UI_HOOK_ROOM_USAGE, TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES)) {
                hook.run((Component) null);
                // Each shown plot dialog is disposed right after its title is read, so the scan
                // after the next hook does not count it again.
                for (Window w : Window.getWindows())
                    if (w instanceof Plot2dDlg && w.isShowing()) {
                        titles.add(((Plot2dDlg) w).getTitle());
                        w.dispose();
                    }
            }
        });
        // One title per hook, in hook order; each ends in "null" for the new model, which has no
        // results.
        assertEquals(List.of("Flow Rates: null", "Occupant Counts: null", "Velocity: null"), titles);
    }
}
