/*
 * Toggle action that applies or removes an int options value among the stair drawing options of
 * the view's display properties, then rebuilds every egress corridor display and repaints.
 */
package merlin.mv;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;

class ModelView$CorrDrawOptionsAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$CorrDrawOptionsAction(ModelView view, String text, final int options, boolean selected)
    {
        super(text, selected, null);
        this.view = view;
        d_options = options;
    }

    @Override
    protected void work(final MerlinData data, boolean selected)
    {
        // The same options value is added when selected and removed when not.
        view.d_dispProps.setStairDrawOptions(d_options, selected);
        view.updateAll(EgressCorridor.class);
        view.repaint();
    }

    private final int d_options;
    final ModelView view;
}
