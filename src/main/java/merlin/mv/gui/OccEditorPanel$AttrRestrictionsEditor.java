/*
 * Shows the current attractor filter as the text of a button. Clicking the button opens
 * AttrRestrDlg seeded with that filter; if the dialog returns 1 with a different filter, the new
 * filter is kept, the editor is marked modified and the label is refreshed. init is used by the
 * connection to load a value without marking the editor modified, and commit hands back the held
 * value.
 */
package merlin.mv.gui;

import java.awt.Window;
import java.util.Objects;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiPanel;

class OccEditorPanel$AttrRestrictionsEditor extends guiPanel {
    private static final long serialVersionUID = 1L;
    private final HTMLBtn editor;
    /**
     * A null value means the selection has no single shared filter.
     */
    private ObjsFilter<Attractor> currentVal;

    public OccEditorPanel$AttrRestrictionsEditor(MerlinData data) {
        editor = new HTMLBtn("");
        editor.setWrapEnabled(false);
        editor.setPreferredWidth(150);
        editor.addActionListener(e ->
        {
            // Clicks are ignored while the button is disabled, so no dialog opens.
            if (!editor.isEnabled()) {
                return;
            }
            Window parent = SwingUtilities.getWindowAncestor(this);
            OccEditorPanel$AttrRestrDlg dlg = new OccEditorPanel$AttrRestrDlg(parent, data);
            dlg.restrPanel.setValue(currentVal);
            int result = dlg.doModal();
            if (result == 1) {
                ObjsFilter<Attractor> newVal = dlg.restrPanel.getValue();
                // Objects.equals also treats two nulls as equal, so accepting an unchanged or
                // still-mixed value does not mark the editor modified.
                if (!Objects.equals(newVal, currentVal)) {
                    currentVal = newVal;
                    setModified(true);
                    updateDesc();
                }
            }
        });
        GridBagHelper helper = new GridBagHelper(this);
        helper.addRow(editor, new double[]{1., 1.});
    }

    public ObjsFilter<Attractor> commit() {
        return currentVal;
    }

    private void updateDesc() {
        if (currentVal != null) {
            String fmr = currentVal.toString();
            editor.setText(fmr);
            editor.setToolTipText(fmr);
        } else {
            // The angle brackets are written as HTML entities so the button shows "<mixed>" as
            // literal text.
            editor.setText(Intl.intl("&lt;mixed&gt;"));
            editor.setToolTipText(null);
        }
    }

    public void init(ObjsFilter<Attractor> val) {
        currentVal = val;
        updateDesc();
    }

    /**
     * Kept here because isModified below reports this flag rather than the base class's state.
     */
    protected boolean d_modified = false;

    @Override
    public void setModified(boolean arg0) {
        d_modified = arg0;
        super.setModified(arg0);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }
}
