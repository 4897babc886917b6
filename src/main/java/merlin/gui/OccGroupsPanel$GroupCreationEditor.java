/*
 * Shows one group-creation value as a button whose text sums it up, and edits that value in a
 * modal dialog. Each click builds a fresh creation panel and loads the held value into it. On OK
 * the saved result is stored through setValue, the editor is marked modified and the shared Comm
 * is touched so listeners learn of the edit. A null value shows a mixed placeholder, and commit
 * clears the modified flag and hands back the held value.
 */
package merlin.gui;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IDistributedVal;

public class OccGroupsPanel$GroupCreationEditor extends HTMLBtn implements UnitUpdatableComponent, Modifiable, IValEditor<GroupCreationDataObj> {
    private static final long                   serialVersionUID = 1L;
    private final Comm                          d_comm;
    /**
     * Null means there is no single value, and update then shows the mixed placeholder instead of
     * a summary.
     */
    private GroupCreationDataObj                d_groupCreationData;
    private boolean                             d_modified;
    /**
     * A new panel replaces this on every click, so edits from a cancelled dialog are never carried
     * into the next one.
     */
    private OccGroupsPanel$GroupCreationPanel   d_pnl;

    public OccGroupsPanel$GroupCreationEditor(Comm comm, boolean includeMin) {
        super("");

        d_comm = comm;
        d_modified = false;

        addActionListener((ae) -> {
            guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Group Creation"), 9);

            // includeMin is handed on to the panel's member-count editors as the flag of their
            // zero lower bound.
            d_pnl = new OccGroupsPanel$GroupCreationPanel(includeMin);
            if (d_groupCreationData != null) {
                d_pnl.load(d_groupCreationData);
            }
            dlg.getDialogPane().add(d_pnl);

            int ok = dlg.doModal();

            // Only a result of 1 applies the edit; any other result leaves the held value and the
            // modified flag as they were.
            if (ok == 1) {
                GroupCreationDataObj gcData = d_pnl.save();

                // An unchanged result neither marks the editor modified nor touches Comm, so
                // reopening and pressing OK without edits fires nothing.
                if (!Objects.equals(gcData, d_groupCreationData)) {
                    setValue(gcData);
                    // setValue ends by clearing the modified flag, so the flag must be raised
                    // after it, not before.
                    setModified(true);

                    d_comm.touch(ae);
                }
            }

        });

        // The value is still null here, so the button first reads as the mixed placeholder.
        update();
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public <P extends Mediator> GroupCreationDataObj commit(P parent) {
        setModified(false);

        return getValue();
    }

    @Override
    public void add(GridBagHelper helper) {
        helper.add(new Object[] { this, 1.0 });
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public Class<GroupCreationDataObj> getType() {
        return GroupCreationDataObj.class;
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public void setValue(GroupCreationDataObj value) {
        // An equal value returns early, so it neither redraws the text nor clears a modified flag
        // already raised.
        if (Objects.equals(value, d_groupCreationData)) {
            return;
        }

        d_groupCreationData = value;
        update();

        // A value set from outside counts as the new baseline rather than as a user edit.
        setModified(false);
    }

    @Override
    public GroupCreationDataObj getValue() {
        return d_groupCreationData;
    }

    public void update() {
        // The angle brackets are written as HTML entities so the button text shows them literally.
        setText(d_groupCreationData != null ? format(d_groupCreationData) : Intl.intl("&lt;mixed&gt;"));
    }

    /**
     * Expects a non-null value; the minimum curve is read only when smaller groups are allowed, so
     * a null minimum never reaches guiCurveUtil.format.
     */
    public static String format(GroupCreationDataObj groupCreationData) {
        if (!groupCreationData.allowSmallerGroups) {
            return String.format(Intl.intl("Number of Members: %s"), guiCurveUtil.format((IDistributedVal) groupCreationData.prefNumberOfMembers));
        }

        return String.format(Intl.intl("Number of Members: %s, Min: %s"), guiCurveUtil.format((IDistributedVal) groupCreationData.prefNumberOfMembers),
                guiCurveUtil.format((IDistributedVal) groupCreationData.minNumberOfMembers));
    }

    @Override
    public void update(Unit unit) {
        update();
    }

    @Override
    public Unit getDisplayUnit() {
        // Member counts are dimensionless, so the display unit is always Unit.ONE and a unit
        // change only redraws the text.
        return Unit.ONE;
    }
}
