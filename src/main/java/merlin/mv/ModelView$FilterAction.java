/*
 * Visibility toggle for one object type and filter. Selecting it shows the matching objects and
 * deselecting hides them through ModelView.setVisible. Its icon overlays a lit or unlit bulb on
 * the base icon to show the current state.
 */
package merlin.mv;

import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.actions.AMerlinBoolAction;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

class ModelView$FilterAction<T extends IMerlinObj> extends AMerlinBoolAction
{
    private static final long serialVersionUID = 1L;

    public ModelView$FilterAction(String text, Icon icon, boolean selected,
        Class<T> type, final Predicate<T> filter)
    {
        super(text, selected, icon);
        d_type = type;
        d_filter = filter;
        // Both overlay icons are built once here, and updateIcon only swaps between them.
        d_onIcon = ModelView.createVisibilityIcon(icon, guiUtil.loadMerlinIcon("lightbulb16.png", 8));
        d_offIcon = ModelView.createVisibilityIcon(icon, guiUtil.loadMerlinIcon("lightbulb_off16.png", 8));
        // This sets the icon for the initial selected flag.
        updateIcon();
    }

    @Override
    protected void work(final MerlinData data, final boolean selected) {
        ModelView.setVisible(MerlinApp.getApp(), data, d_type, d_filter, selected);
    }

    public void update(final MerlinData data) {
        // The action counts as selected when its filter is not registered in the display filter,
        // so this resyncs it from the data.
        setSelected(!data.displayFilter.isRegisteredFilter(d_type, d_filter));
    }

    public void updateIcon() {
        putValue(Action.SMALL_ICON, isSelected() ? d_onIcon : d_offIcon);
    }

    /**
     * Hooking the state change keeps the icon in step with the selected flag.
     */
    @Override protected void stateChanged() { super.stateChanged(); updateIcon(); }

    private final Class<T> d_type;
    private final Icon d_onIcon;
    private final Icon d_offIcon;
    private final Predicate<T> d_filter;
}
