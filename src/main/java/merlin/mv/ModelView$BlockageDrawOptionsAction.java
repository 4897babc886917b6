/*
 * Toggle action that turns a set of blockage drawing options on or off in the view's display
 * properties, then rebuilds the egress blockage displays and repaints.
 */
package merlin.mv;

import java.util.EnumSet;

import javax.swing.Action;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.geom.IMerlinDispProps$BlockageOptions;

class ModelView$BlockageDrawOptionsAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$BlockageDrawOptionsAction(ModelView view, String text, String tooltip,
        EnumSet<IMerlinDispProps$BlockageOptions> options, boolean selected) 
    {
        super(text, selected, null);
        this.view = view;
        // A null tooltip leaves the short description unset.
        if(tooltip != null) {
            putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
        d_options = options;
    }

    @Override
    protected void work(final MerlinData data, boolean selected)
    {
        view.d_dispProps.setBlockageOptions(d_options, selected);
        view.updateAll(EgressBlockage.class);
        view.repaint();
    }

    private final EnumSet<IMerlinDispProps$BlockageOptions> d_options;
    final ModelView view;
}
