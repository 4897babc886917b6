/*
 * Starts the editor once and works its dialogs on the event thread through the Editor helpers edt,
 * button and all. One test deletes a profile through ProfilesDlg while a timer answers the
 * confirmation. One checks that the Defaults button on the Rendering tab restores the buffer size
 * preference. The others check that LibraryDlg shown twice keeps its item count, and that loading
 * a value does not mark a wait-time panel modified.
 */
package merlin.gui;

import static merlin.Editor.all;
import static merlin.Editor.button;
import static merlin.Editor.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AddObject;
import merlin.actions.EditObjects;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.stat.CompactDistributedValPnl;

import org.jscience.physics.units.SI;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** The editor's dialogs and their panels as a user works them. */
class ManagedDialogsTest {
    /**
     * Shared by every test, so the model and preferences one test changes carry into the next; the
     * preference test restores what it changes.
     */
    static MerlinApp app;

    @BeforeAll
    static void startEditor() throws Exception {
        app = Editor.start();
    }

    @Test
    void deleteInTheProfilesDialogRemovesTheProfile() throws Exception {
        MerlinData data = app.getData();
        OccProfile p = new OccProfile();
        p.setName("Doomed");
        // Fires every 200 ms on the event thread, finds any showing JDialog titled Confirm and
        // clicks its Yes button, answering the question that Delete asks.
        Timer yes = new Timer(200, e -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && "Confirm".equals(((JDialog) w).getTitle()))
                    all(w).stream().filter(c -> c instanceof AbstractButton && "Yes".equals(((AbstractButton) c).getText()))
                            .forEach(c -> ((AbstractButton) c).doClick());
        });
        yes.start();
        try {
            edt(() -> {
                AddObject.add(data, data.profiles, 0, p);
                ProfilesDlg dlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
                EditObjects.editObject(app, data, p, OccProfile.PROP_NAME, data.profiles, (m, o) -> dlg.init(data, m, o), OccProfile.class);
                dlg.doModeless();
                button(dlg, "Delete...").doClick();
                dlg.setVisible(false);
                dlg.dispose();
            });
        } finally {
            // Stopped in finally, so the timer cannot go on clicking Yes in later tests when edt
            // throws.
            yes.stop();
        }
        // Filters by identity; an empty list means p is no longer among the profiles.
        assertEquals(List.of(), data.profiles.flatten(OccProfile.class).stream().filter(o -> o == p).toList());
    }

    @Test
    void renderingDefaultsButtonSetsTheBufferSizeOfTheDefaults() throws Exception {
        // Preferences outlive the test, so the stored value is put back in finally.
        long stored = MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE);
        try {
            edt(() -> {
                // Starts from 100 × 1024 = 102400 for the Defaults button to replace; commit then
                // stores the dialog's values, which the assertion reads back from MerlinPrefs.
                MerlinPrefs.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 100L * 1024);
                PreferencesDlg dlg = new PreferencesDlg(app.getMainFrame(), () -> app.getModelView().getRenderComp().getOpenGLInfo(),
                        () -> app.getModelView().getDefaultPrefs(), () -> app.getModelView().getPreferredPrefs(),
                        () -> app.getModelView().getCompatibilityPrefs());
                dlg.init(app);
                dlg.setTab(PreferencesDlg.Tabs.RENDERING);
                dlg.doModeless();
                button(dlg, "Defaults").doClick();
                dlg.commit(app);
                dlg.setVisible(false);
                dlg.dispose();
            });
            assertEquals(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE.defVal, MerlinPrefs.get(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE));
        } finally {
            MerlinPrefs.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, stored);
        }
    }

    @Test
    void profileLibrariesShownAgainListEachLibraryOnce() throws Exception {
        // An array, because the lambda cannot assign the method's local variables.
        int[] items = new int[2];
        edt(() -> {
            LibraryDlg dlg = new LibraryDlg(app.getMainFrame(), app.getData());
            // Made modeless, so setVisible(true) returns instead of blocking the event thread.
            dlg.setModalityType(Dialog.ModalityType.MODELESS);
            dlg.setVisible(true);
            items[0] = dlg.d_predefinedCb.getItemCount();
            dlg.setVisible(false);
            dlg.setVisible(true);
            items[1] = dlg.d_predefinedCb.getItemCount();
            dlg.setVisible(false);
            dlg.dispose();
        });
        assertEquals(items[0], items[1]);
    }

    @Test
    void aWaitTimeShownInItsPanelIsNoEdit() throws Exception {
        boolean[] modified = new boolean[2];
        edt(() -> {
            CompactDistributedValPnl pnl = new CompactDistributedValPnl("Wait Time:", 1);
            modified[0] = pnl.isModified();
            pnl.loadValue(new ConstantCurve(new UnitDouble(5, SI.SECOND)));
            modified[1] = pnl.isModified();
        });
        // Passes only when the panel reports no modification both fresh and after loadValue.
        assertFalse(modified[0] || modified[1]);
    }
}
