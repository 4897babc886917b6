/*
 * Toggle action that picks how occupant targets are colored. Its label and tooltip come from the
 * chosen mode. Selecting it stores the mode in the display properties, refreshes every OccTarget
 * display and repaints.
 */
package merlin.mv;

import javax.swing.Action;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.mv.displays.MerlinDispProps;

class ModelView$ColorOccTargetsByAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$ColorOccTargetsByAction(ModelView view, MerlinDispProps.ColorOccTargetsBy colorByType) {
        super(colorByType.desc, false);
        this.view = view;
        putValue(Action.SHORT_DESCRIPTION, colorByType.longDesc);
        this.d_colorByType = colorByType;
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
        // Deselection is ignored, so the mode changes only when this action becomes selected.
        if(!selected) return;
        setMode();
        view.repaint();
    }

    private void setMode() {
        view.d_dispProps.setColorOccTargetsBy(d_colorByType);
        // Every OccTarget display is updated so existing targets take on the new coloring.
        view.updateAll(OccTarget.class);
    }

    private final MerlinDispProps.ColorOccTargetsBy d_colorByType;
    final ModelView view;
}
