/*
 * Panel with a bold "New Egress Components" heading and a group combo whose model is an egress
 * node combo model over the given data. Binding and floor-sort events both recompute the enabled
 * state: the combo and its label are disabled while the floor-sort auto-select-floor option is on.
 */
package merlin.mv.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Collection;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.gui.NodeComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Events;

class SelectionEditorPanel$NewCompGroupPnl extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 5997508668479008215L;
    private final NodeComboBox<?> d_nodeCB;
    private final guiLabel d_nodeLbl;
    private final MerlinData d_md;

    public SelectionEditorPanel$NewCompGroupPnl(MerlinData md) {
        d_md = md;
        SelectionEditorPanel$EgressNodeComboModel cbm = new SelectionEditorPanel$EgressNodeComboModel(md);
        d_nodeCB = new NodeComboBox(cbm);
        Dimension comboPrefSize = d_nodeCB.getPreferredSize();
        // Any preferred width below 300 is set to 120, so widths between 120 and 299 shrink and
        // smaller widths grow. Example: 250 becomes 120, and 80 also becomes 120.
        if (comboPrefSize.width < 300) {
            comboPrefSize.width = 120;
            d_nodeCB.setPreferredSize(comboPrefSize);
        }
        SelectionEditorPanel.adjustHeight(d_nodeCB);
        d_nodeLbl = new guiLabel(Intl.intl("Group:"));

        guiLabel lblNewCompGroupPnl = new guiLabel(Intl.intl("New Egress Components"));
        lblNewCompGroupPnl.setFont(lblNewCompGroupPnl.getFont().deriveFont(Font.BOLD));

        GridBagHelper nh = new GridBagHelper(this, false);
        nh.rowSpace = 1;
        nh.addRow(new Object[] { lblNewCompGroupPnl, GridBagHelper.REMAINING });
        nh.addIdentRow(new Object[] { d_nodeLbl, d_nodeCB });
        nh.finalizeRows();
    }

    private void updateEnabledStatus() {
        // The controls are enabled exactly when automatic floor selection is off.
        boolean en = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
        d_nodeLbl.setEnabled(en);
        d_nodeCB.setEnabled(en);
    }

    @Override
    public void bind(Collection<ICompElement> sel) {
        // Enabled state is refreshed after the base binding on every bind, not only when a
        // floor-sort event arrives.
        super.bind(sel);
        updateEnabledStatus();
    }

    @Override
    public void update(Events event) {
        // Only events that affect FloorSort refresh the enabled state; all other events are
        // ignored here.
        if (event.isAffected(FloorSort.class)) {
            updateEnabledStatus();
        }
    }
}
