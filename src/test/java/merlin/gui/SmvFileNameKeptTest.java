/*
 * Loads simulation parameters into the parameters dialog, with FDS data disabled and a results
 * file name set. It stores the dialog into a fresh SimParams and checks that the file name
 * survives. The value crosses from the event thread through an AtomicReference.
 */
package merlin.gui;

import static merlin.Editor.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.SimParams;

/** The Simulation Parameters dialog keeps the FDS results file named in the model while the FDS data is turned off. */
class SmvFileNameKeptTest {
    @Test
    void okWithFdsDataOffKeepsTheFileName() throws Exception {
        MerlinApp app = Editor.start();
        AtomicReference<String> stored = new AtomicReference<>();
        edt(() -> {
            SimParams p = new SimParams();
            p.set(SimParams.SMV_DATA_ENABLE, false);
            p.set(SimParams.SMV_DATA_FILE_NAME, "fire.smv");
            EditSimParamsDlg dlg = new EditSimParamsDlg(app.getMainFrame(), app.getData());
            dlg.load(p, app.getData().scenarios.getActive(), false);
            SimParams out = new SimParams();
            // The name is read from out, a separate SimParams from p, so it has to pass through
            // the dialog's load and store.
            dlg.store(app.getData(), out, true);
            stored.set(out.get(SimParams.SMV_DATA_FILE_NAME));
            dlg.dispose();
        });
        assertEquals("fire.smv", stored.get());
    }
}
