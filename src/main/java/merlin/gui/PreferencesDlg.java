/*
 * A two-tab preferences dialog that shows application and rendering settings and writes them back
 * on request. `init` fills the fields from `MerlinPrefs`, the recent-files menu and the app's tool
 * prefs, then clears the modified state. `commit` writes scalar values one by one through
 * `MerlinApp.setPref`. It gathers the render and tool settings into a fresh `TeciProps`, which it
 * hands to `MerlinApp.setPrefs` last. Since `commit` writes whatever the fields hold, `init`
 * should run first. Otherwise defaults reach the stored preferences.
 */
package merlin.gui;

import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinActionMap;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXDirectoryChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.gui.ToolPrefsPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class PreferencesDlg extends guiDialog {

    /**
     * Each constant's `desc` becomes its tab title, and `setTab` finds the tab's index through
     * `d_tabMap`.
     */
    public static enum Tabs {
        GENERAL(Intl.intl("General")),
        RENDERING(Intl.intl("Rendering"));
        public final String desc;
        Tabs(String desc) {
            this.desc = desc;
        }
    }


    private static final long serialVersionUID = 3687627459355463425L;

    // Crash reporting option on the 'general' panel
    private guiCheckBox d_crashCatcherNag = new guiCheckBox(Intl.intl("Always Prompt for Additional Info on Crash"));

    // Components on the 'rendering' panel
    private ValueField<Integer> d_maxVBSizeFld = ValueFields.intFld();
    /**
     * `true` means hardware animation and `false` means software. `commit` stores the chosen
     * `Boolean` only when the selection was modified.
     */
    private final guiComboBox<Boolean> d_occAnim = guiUtil.newCombo(true, Intl.intl("Animate in Hardware"), false, Intl.intl("Animate in Software"));
    /**
     * Holds the remaining render settings. It takes part in `validateData`, loads from property
     * sets and saves into the `TeciProps` built by `commit`.
     */
    private final RenderPrefs.PrefsUI d_rprefs = new RenderPrefs.PrefsUI("Pathfinder");

    // Components on the 'general' panel
    private final ValueField<Integer> d_maxMruEntries = ValueFields.intFld(IntVR.between(0, 50, false, true));
    /**
     * Bounded to 0 to 200 and stored under `UNDO_STACK_SIZE`.
     */
    private final ValueField<Integer> d_maxUndoHistory = ValueFields.intFld(IntVR.between(0, 200, false, true));

    private final guiCheckBox d_autosaveCB = new guiCheckBox(Intl.intl("Autosave:"));
    /**
     * Interval in minutes that must be above zero, starting at 10. `commit` converts it back to a
     * minute count before storing.
     */
    private final ValueField<UnitDouble> d_autosaveIntervalFld = ValueFields.udFld(10, DoubleVR.above(0, false), NonSI.MINUTE);
    private final guiCheckBox d_backupCB = new guiCheckBox(Intl.intl("Create Backup on Open"));
    private final guiCheckBox d_customBackupDirCB = new guiCheckBox(Intl.intl("Custom Backup Directory:"));
    /**
     * Read-only, so the path changes only through `init` or `showCustomDirChooser`.
     */
    private final guiTextField d_customBackupDirTF = new guiTextField();
    private final JButton d_customBackupDirButton = new JButton("Edit...");
    private final guiCheckBox d_writeSnapshotsByDefaultCB = new guiCheckBox(Intl.intl("Write Snapshots by Default"));
    /**
     * The edge and face tolerances must both be above zero.
     */
    private final ValueField<Double> d_displayEdgeError = ValueFields.doubleFld(DoubleVR.above(0, false));
    private final ValueField<Double> d_displayFaceError = ValueFields.doubleFld(DoubleVR.above(0, false));
    private final guiCheckBox d_meshOptimization;

    private final ToolPrefsPnl d_toolPrefs;

    private final JTabbedPane d_tabs;
    /**
     * Maps each tab to the index it received when added, so `setTab` does not depend on the order
     * tabs are added.
     */
    private final Map<Tabs, Integer> d_tabMap = new HashMap<>();

    /**
     * `glInfo` feeds the GPU panel. The three property-set suppliers back the render-prefs
     * buttons, and each button loads its set with override on and migration off.
     */
    public PreferencesDlg(JFrame parent, Supplier<IRenderSurface.OpenGLInfo> glInfo, Supplier<IPropertySet> propSupplier1, Supplier<IPropertySet> propSupplier2, Supplier<IPropertySet> propSupplier3) {
        super(parent, Intl.intl("Preferences"), 9);

        d_customBackupDirTF.setEditable(false);
        // Pins the preferred width at 100 while keeping the field's own preferred height, so the
        // width does not follow the length of the path text.
        d_customBackupDirTF.setPreferredSize(new Dimension(100, d_customBackupDirTF.getPreferredSize().height));
        d_customBackupDirButton.addActionListener(event -> showCustomDirChooser());

        LinkStatus.link(d_autosaveCB, d_autosaveIntervalFld);
        LinkStatus.link(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);

        guiLabel crossSectionError = new guiLabel(Intl.intl("Curve error:"));
        crossSectionError.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD lines."));
        guiLabel crossSectionFaceError = new guiLabel(Intl.intl("Face error:"));
        crossSectionFaceError.setToolTipText(Intl.intl("Sets the amount of error when displaying curved CAD faces."));

        d_meshOptimization = new guiCheckBox(Intl.intl("Optimize Navigation Geometry"));

        guiLabel editShortcutsLabel = new guiLabel(Intl.intl("Keyboard Shortcuts:"));
        JButton editCustomShortcutsBtn = new JButton(Intl.intl("Edit..."));
        // The shortcut editor saves as soon as it returns 1. This is separate from `commit`, so
        // cancelling this dialog does not undo shortcut changes.
        editCustomShortcutsBtn.addActionListener(evt -> {
            CustomKeyAcceleratorDlg dlg = new CustomKeyAcceleratorDlg(parent, new MerlinActionMap.MerlinCustomUIHelper());
            if (dlg.doModal() == 1) {
                dlg.saveData();
            }
        });

        d_toolPrefs = new ToolPrefsPnl();

        d_tabs = new JTabbedPane();

        // The tab count read before `addTab` equals the index the new tab gets, because tabs are
        // appended. `GENERAL` gets 0 and `RENDERING` gets 1.
        BiConsumer<Tabs, guiPanel> addTab = (Tabs tab, guiPanel tabPanel) -> {
            int i = d_tabs.getTabCount();
            d_tabs.addTab(tab.desc, tabPanel);
            d_tabMap.put(tab, i);
        };

        // General

        guiPanel panel1 = new guiPanel();
        GridBagHelper gbh1 = new GridBagHelper(panel1, true);

        gbh1.addFilledRow(new TitleSeparator(Intl.intl("General")));
        gbh1.indent();
        gbh1.addRow(editShortcutsLabel, editCustomShortcutsBtn);
        gbh1.addRow(guiUtil.lbl(Intl.intl("Number of Recent Files:"), "<html>" + Intl.intl("Sets the maximum number of files to show in the <b>Recent Files</b> menu.")), d_maxMruEntries, 0);
        gbh1.addRow(guiUtil.lbl(Intl.intl("Undo/Redo History:"), "<html>" + Intl.intl("Sets the maximum number of actions to remember for <b>Undo</b> and <b>Redo</b>.")), d_maxUndoHistory, 0);
        gbh1.unindent();
        gbh1.addFilledRow(new TitleSeparator(Intl.intl("File Backup")));
        gbh1.indent();
        gbh1.addRow(d_autosaveCB, d_autosaveIntervalFld, 0);
        gbh1.addRow(d_backupCB, 0);
        gbh1.addRow(d_customBackupDirCB, d_customBackupDirTF, d_customBackupDirButton);
        gbh1.addRow(d_writeSnapshotsByDefaultCB, 0);
        gbh1.unindent();
        gbh1.addFilledRow(new TitleSeparator(Intl.intl("Reporting")));
        gbh1.indent();
        gbh1.addRow(d_crashCatcherNag, 0);
        gbh1.unindent();
        gbh1.addFilledRow(new TitleSeparator(Intl.intl("Display")));
        gbh1.indent();
        gbh1.addRow(crossSectionError, d_displayEdgeError, 0);
        gbh1.addRow(crossSectionFaceError, d_displayFaceError, 0);
        gbh1.unindent();
        gbh1.addFilledRow(new TitleSeparator(Intl.intl("Navigation Geometry")));
        gbh1.indent();
        gbh1.addRow(d_meshOptimization, 0);
        gbh1.unindent();
        gbh1.addFilledRow(d_toolPrefs);
        gbh1.finalizeRows();

        addTab.accept(Tabs.GENERAL, panel1);
        

        // Rendering

        guiPanel panel2 = new guiPanel();
        GridBagHelper gbh2 = new GridBagHelper(panel2, true);

        gbh2.addTitle(Intl.intl("GPU Information"));

        gbh2.indent();

        gbh2.addFilledRow(new GPUInfoPnl(glInfo, true));        
        

        gbh2.unindent();

        gbh2.addSeparator();


        // Choosing a set from these buttons calls `loadRenderPrefs` with `override` true, so the
        // set's values replace what the fields show.
        guiPanel renderPrefsBtns = RenderPrefs.getRenderPrefsBtns(propSupplier1, propSupplier2, propSupplier3, set -> loadRenderPrefs(set, true, false));

        gbh2.addRow(renderPrefsBtns,
            1.0, 0, GridBagHelper.Anchor.CENTER);

        gbh2.addRow(Intl.intl("Occupant Animation:"), d_occAnim, 1.0);
        gbh2.addRow(Intl.intl("Max. Graphics Buffer Size (KB):"), d_maxVBSizeFld, 1.0);

        d_rprefs.addTo(gbh2);

        gbh2.finalizeRows();

        addTab.accept(Tabs.RENDERING, panel2);

        getDialogPane().add(d_tabs);
        
    }

    /**
     * Short-circuits: the render prefs are validated only when the base dialog's checks pass.
     */
    @Override
    public boolean validateData(boolean reportErrors, boolean warningsAsErrors) {
        if (!super.validateData(reportErrors, warningsAsErrors)) {
            return false;
        }

        return d_rprefs.validateData(reportErrors, warningsAsErrors);
    }
    

    /**
     * Both tabs are registered in the constructor, so any non-null constant has an index. A null
     * `tab` makes the map return null, and unboxing it throws.
     */
    public void setTab(Tabs tab) {
        d_tabs.setSelectedIndex(d_tabMap.get(tab));
    }

    /**
     * Loads app prefs first, then render prefs with `override` off and `migrating` on.
     * `setModified(false)` comes last so loaded values are not treated as user edits.
     */
    public void init(MerlinApp app) {
        loadPrefs(app);
        loadRenderPrefs(MerlinPrefs.instance(), false, true);
        setModified(false);
    }

    private void loadPrefs(MerlinApp app) {
        d_crashCatcherNag.setSelected(MerlinPrefs.getBoolean(CrashCatcher.PROP_INFO_NAG));

        d_autosaveCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
        d_autosaveIntervalFld.setValue(MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE));
        d_backupCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_customBackupDirCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_CUSTOMDIR));
        d_customBackupDirTF.setText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_customBackupDirTF.setToolTipText(MerlinPrefs.getString(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_writeSnapshotsByDefaultCB.setSelected(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT));
        d_displayEdgeError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR));
        d_displayFaceError.setValue(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
        d_meshOptimization.setSelected(MerlinPrefs.get(MerlinPrefs.MESH_OPTIMIZATION));

        // The recent-files count comes from the live menu, not a preference key, matching where
        // `commit` writes it.
        d_maxMruEntries.setValue(app.getMruMenu().getNumMenuItems());
        d_maxUndoHistory.setValue(MerlinPrefs.get(MerlinPrefs.UNDO_STACK_SIZE));

        d_toolPrefs.load(app.getPrefs());
    }

    /**
     * `canLoadPref` decides per key whether `set` may replace the field. The buffer size is stored
     * in bytes and shown in KB using integer division, so 65536 becomes 64 and 1500 becomes 1.
     * Marking the field modified makes `commit` write the loaded value back.
     */
    private void loadRenderPrefs(IPropertySet set, boolean override, boolean migrating) {
        guiUtil.loadPref(set, override, d_occAnim, MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140);
        if (guiUtil.canLoadPref(set, override, MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE)) {
            d_maxVBSizeFld.setValue((int) (set.get(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE) / 1024));
            d_maxVBSizeFld.setModified(true);
        }

        d_rprefs.loadData(set, override, migrating);
    }


    /**
     * Shorthand that writes one typed preference immediately through `MerlinApp.setPref`.
     */
    private static <T> void set(TypedProp<T> prop, T val) {
        MerlinApp.setPref(prop, val);
    }

    /**
     * `newProps` collects the render and tool settings and is applied as a whole at the end. Every
     * other value is written individually as it is reached.
     */
    public void commit(MerlinApp app) {
        TeciProps newProps = new TeciProps();

        d_rprefs.saveData(newProps);

        set(CrashCatcher.PROP_INFO_NAG, d_crashCatcherNag.isSelected());

        // Updating the hardware-animation choice also sets the `VP10` skinning key to `false`.
        // Both are skipped when the combo was not modified.
        if (d_occAnim.isModified()) {
            set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
            set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, (Boolean) d_occAnim.getSelectedItem());
        }

        // Written only when the user edited the field or loaded a set into it with a button, so an
        // untouched value never overwrites the stored byte count. The 1024L keeps the multiply in
        // long arithmetic, avoiding int overflow for large KB entries.
        if (d_maxVBSizeFld.isModified()) {
            set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 1024L * d_maxVBSizeFld.getValue());
        }

        set(MerlinPrefs.DISPLAY_EDGE_ERROR, d_displayEdgeError.getValue());
        set(MerlinPrefs.DISPLAY_FACE_ERROR, d_displayFaceError.getValue());
        set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveCB.isSelected());
        set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue().get(NonSI.MINUTE));
        set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupCB.isSelected());
        set(MerlinPrefs.BACKUP_CUSTOMDIR, d_customBackupDirCB.isSelected());
        // The path is saved only while the custom-directory box is checked. An unchecked box
        // leaves the stored path as it was.
        if (d_customBackupDirCB.isSelected()) {
            set(MerlinPrefs.BACKUP_CUSTOMDIR_PATH, d_customBackupDirTF.getText());
        }
        set(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT, d_writeSnapshotsByDefaultCB.isSelected());

        // Write the change back to MerlinApp's MRU List
        app.getMruMenu().setNumMenuItems(d_maxMruEntries.getValue());

        set(MerlinPrefs.UNDO_STACK_SIZE, d_maxUndoHistory.getValue());
        // Compares against the stored value before overwriting it. The optimization prompt appears
        // only when the option changes from off to on.
        if (d_meshOptimization.isSelected() != MerlinPrefs.<Boolean>get(MerlinPrefs.MESH_OPTIMIZATION)) {
            set(MerlinPrefs.MESH_OPTIMIZATION, d_meshOptimization.isSelected());

            if (d_meshOptimization.isSelected()) {
                optimizeMesh();
            }
        }

        // Tool prefs go into the same `newProps` as the render prefs before the single `setPrefs`
        // call.
        d_toolPrefs.save(newProps);

        MerlinApp.setPrefs(newProps);
    }

    /**
     * Runs only if the user answers Yes. It records an undo entry for all egress rooms before
     * cleaning them, so the whole cleanup reverts as one "Optimize Geometry" step.
     */
    private void optimizeMesh() {

        if (JOptionPane.showConfirmDialog(PreferencesDlg.this,
            Intl.intl("Would you like to optimize all navigation geometry now?"),
            Intl.intl("Optimize navigation geometry?"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

            MerlinData data = MerlinApp.getApp().getData();

            Collection<EgressRoom> rooms;

            // Rooms on every floor are collected under a read lock. That lock is released when the
            // try block closes, before the write lock is taken.
            try (MerlinData.ReadLock lk = data.lockRead()) {
                rooms = data.floors.flatten(EgressRoom.class);
            }

            try (MerlinData.WriteLock lk = data.lockWrite()) {
                Undo.begin(Intl.intl("Optimize Geometry"));

                // The restore entry must be recorded before `cleanup` changes the rooms, so undo
                // can bring back their earlier state.
                Undo.insertUndoEntry_restore(data, rooms);

                EgressRoom.cleanup(data, rooms);

                // `Undo.end` runs while the write lock is still held, closing the undo group the
                // cleanup belongs to.
                Undo.end(data);
                
            }
        }
    }

    /**
     * The chooser starts at the field's current text, falling back to the stored path when the
     * text is null. Cancelling returns null and leaves the field unchanged. The chosen path is
     * stored only by `commit`.
     */
    private void showCustomDirChooser() {
        String curDir = d_customBackupDirTF.getText();
        String prefDir = MerlinPrefs.get(MerlinPrefs.BACKUP_CUSTOMDIR_PATH);
        guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(curDir != null ? curDir : prefDir, null);
        File dir = chooser.showDirDialog();
        if (dir == null) {
            return;
        }
        d_customBackupDirTF.setText(dir.getAbsolutePath());
        d_customBackupDirTF.setToolTipText(dir.getAbsolutePath());
    }
}
