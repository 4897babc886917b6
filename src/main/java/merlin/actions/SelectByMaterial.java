/*
 * Provides the menu action that replaces the selection with every imported geometry using the same
 * material as the selected geometry. A dependency snapshot filtered to Material is built under a
 * read lock and queried twice. The first query gathers the materials referenced by selected
 * geometry, and the second gathers all geometry referencing the chosen materials. When more than
 * one material is found, a modal dialog lets the user pick Any or one specific material. The
 * result is applied under a write lock as a single undoable step, followed by a message giving the
 * count.
 */
package merlin.actions;

import static java.lang.String.format;
import static merlin.Intl.intl;

import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.MerlinApp;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

public class SelectByMaterial extends AMerlinOp implements IEventObserver {
    /**
     * Shared action instance; creating it runs the constructor, which registers for ImportedGeom
     * selection changes and sets the initial enabled state.
     */
    public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), intl("Select All by Material..."));

    public SelectByMaterial() {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    /**
     * Geometry counted as selected is taken from the deep selection; the enabled check and the
     * material search both read this same collection.
     */
    protected Collection<ImportedGeom> getObjs(MerlinData data) {
        return data.selection.getDeepSelected(ImportedGeom.class);
    }

    /**
     * Enabled only while at least one ImportedGeom is deep-selected; the argument is ignored, so
     * the constructor can pass null.
     */
    public void update(Events e) {
        setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }

    public void run(MerlinApp app, MerlinData data) {
        Set<Material> mats = new LinkedIdentityHashSet<>();
        Set<ImportedGeom> rvGeoms = new LinkedIdentityHashSet<>();
        try (MerlinData.ReadLock lock = data.lockRead()) {
            MerlinDepSnapshot snap = new MerlinDepSnapshot(data,
                    MerlinDepSnapshot.ACTIVE_SCENARIO,
                    new TypeFilter(Material.class));
            snap.start(data, data.getChildren());
            // Copied into a set so the callback below can test whether each referencing geometry
            // is selected.
            Set<ImportedGeom> selGeoms = new LinkedIdentityHashSet<>();
            selGeoms.addAll(getObjs(data));
            // Every ImportedGeom-to-Material reference is visited, but only references from
            // selected geometry add their material, so mats holds each referenced material once.
            snap.getObjReferences(ImportedGeom.class, Material.class, Predicates.alwaysTrue(), (v1, b, v2) -> {
                if (selGeoms.contains(v1)) mats.add((Material) v2);
            });
            if (mats.isEmpty()) { // No materials at all
                JOptionPane.showMessageDialog(
                        app.getActiveFrame(),
                        intl("There are no materials in the selection."),
                        intl("No Materials in Selection"),
                        JOptionPane.INFORMATION_MESSAGE
                );
                return;
            }

            Collection<Material> mats_notlocked;
            // A single material needs no question, so the dialog is skipped and that material is
            // matched directly.
            if (mats.size() == 1) mats_notlocked = mats;
            else { // Materials exist; figure out if they want to match by "any" or a specific one
                //Make pretty dialog
                guiRadioButton any = new guiRadioButton(intl("Any"));
                guiRadioButton specific = new guiRadioButton("");
                new guiButtonGroup(any, specific);
                // The combo box offers only the materials found above and is linked to the
                // specific radio button.
                MerlinComboBox<Material> lockedCChooser = new MerlinComboBox<>(
                        data,
                        Material.class,
                        Filters.accept(mats),
                        new Material[0]
                );
                LinkStatus.link(specific, lockedCChooser);
                guiPanel pnl = new guiPanel();
                GridBagHelper grid = new GridBagHelper(pnl);
                grid.addRow(intl("The selection contains multiple materials.  Which one should be matched?"),
                        0);
                grid.indent();
                grid.addRow(any, 0);
                grid.addRow(specific, lockedCChooser, 0);
                grid.finalizeRows();
                // Any is the default, so pressing OK without changes matches all found materials.
                any.setSelected(true);

                //Ask which one they want to select
                int v = JOptionPane.showConfirmDialog(
                        app.getActiveFrame(),
                        pnl,
                        intl("Which Material?"),
                        JOptionPane.OK_CANCEL_OPTION
                );
                // Cancelling or closing the dialog returns before any selection change; the try
                // block still releases the read lock.
                if (v != JOptionPane.OK_OPTION) return;
                // Example: with materials M1, M2 and M3 found, Any keeps all three, while the
                // specific option reduces the set to the single material shown in the combo box.
                if (any.isSelected()) mats_notlocked = mats;
                else mats_notlocked = Sets.fromArrayIHS((Material) lockedCChooser.getSelectedItem());
            }

            //Fetch geometry using that material
            snap.getObjReferences(ImportedGeom.class, Material.class, Filters.accept(mats_notlocked),
                    (v1, b, v2) -> rvGeoms.add(v1));
        }

        // rvGeoms holds every geometry referencing a chosen material, not only selected geometry,
        // because the second callback adds each visited geometry without checking selGeoms; when
        // it is empty, nothing changes and no message appears.
        if (rvGeoms.isEmpty()) {
            assert false; // There will *always* be a Geom to select for a Material!
            return;
        }

        // Select the relevant geometry
        try (MerlinData.WriteLock lock = data.lockWrite()) {
            // The begin and end calls bracket the selection replacement so it forms one undoable
            // step.
            Undo.begin(intl("Select All by Material"));
            Undo.insertUndoEntry_restoreSelection(data);

            data.selection.set(rvGeoms);

            Undo.end(data);
        }

        // Show a message indicating how much was changed
        JOptionPane.showMessageDialog(
                app.getActiveFrame(),
                format(intl("%d objects selected."), rvGeoms.size()),
                intl("Selected Objects"),
                JOptionPane.INFORMATION_MESSAGE
        );
    }
}
