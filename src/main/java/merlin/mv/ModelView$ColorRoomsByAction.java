/*
 * Toggle action that picks how rooms are colored. Its label and tooltip come from the chosen mode.
 * Selecting it stores the mode in the display properties, recomputes the egress colors and
 * repaints.
 */
package merlin.mv;

import javax.swing.Action;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;
import merlin.mv.displays.MerlinDispProps;

class ModelView$ColorRoomsByAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$ColorRoomsByAction(ModelView view, MerlinDispProps.ColorRoomsBy colorByType) {
        super(colorByType.desc, false);
        this.view = view;
        putValue(Action.SHORT_DESCRIPTION, colorByType.longDesc);
        this.d_colorByType = colorByType;
    }

    @Override
    protected void work(final MerlinData data, boolean selected) {
        // Deselection is ignored, so the mode changes only when this action becomes selected.
        if(!selected) return;
        setMode();
        view.repaint();
    }

    private void setMode() {
        view.d_dispProps.setColorRoomsBy(d_colorByType);
        view.updateEgressColors();
    }

    private final MerlinDispProps.ColorRoomsBy d_colorByType;
    final ModelView view;
}
