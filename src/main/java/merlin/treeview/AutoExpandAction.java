/*
 * Toolbar toggle that switches the tree's auto-expansion on and off by keeping the expansion
 * helper's selection tracking and the selection scroller set to the same value. Both start
 * disabled to match the action's initial false state. Each state change runs as a logged operation
 * that flips both and, when turning them on, scrolls every currently selected object and its
 * children into view.
 */
package merlin.treeview;

import javax.swing.Icon;

import lombok.val;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import thunderheadeng.gui.BooleanAction;

/** Toggle action used for either enabling or disabling the auto-expansion
mode of the tree view */
class AutoExpandAction extends BooleanAction {
    public AutoExpandAction(TreeView tv) {
        super(Intl.intl("Auto Expand Selection"), false/* initial value */, ICON);
        d_tv = tv;
        d_tv.d_expansionHack.setEnableSelectionTracking(false);
        d_tv.d_selScroll.setEnabled(false);
    }

    @Override
    protected void stateChanged() {
        UIHook.run(null, UIHook.formatForActionLog(this), new AMerlinOp() {
            @Override
            public void run(MerlinApp merlinApp, MerlinData merlinData) {
                // The new state comes from the helper's current flag, not from this action's own
                // boolean.
                final boolean autoexpand = ! d_tv.d_expansionHack.isEnabledSelectionTracking();
                d_tv.d_expansionHack.setEnableSelectionTracking(autoexpand);
                d_tv.d_selScroll.setEnabled(autoexpand);
                if (autoexpand) {
                    for (val obj : merlinData.selection.getSelectedWithChildren(Object.class)) {
                        var path = d_tv.d_model.getPath(obj);
                        // Objects with no path in the tree model are skipped.
                        if (path != null) { d_tv.scrollPathToVisible(path); }
                    }
                }
            }
        }, 0);
    }

    public static final Icon ICON =
        UIHook.loadIcon("thunderheadeng/gui/graphics/Refresh16.gif");

    private static final long serialVersionUID = 7180023957755234151L;
    TreeView d_tv;
}
