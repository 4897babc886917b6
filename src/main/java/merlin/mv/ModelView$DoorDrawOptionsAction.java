/*
 * Toggle action that applies or removes an int options value among the door drawing options, then
 * rebuilds both corridor and egress connector displays before repainting.
 */
package merlin.mv;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressConnector;

class ModelView$DoorDrawOptionsAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$DoorDrawOptionsAction(ModelView view, String text, final int options, boolean selected)
    {
        super(text, selected, null);
        this.view = view;
        d_options = options;
    }

    @Override
    protected void work(final MerlinData data, boolean selected)
    {
        view.d_dispProps.setDoorDrawOptions(d_options, selected);
        // Corridor displays are rebuilt as well as connector displays, and both are rebuilt before
        // the repaint so that frame shows the new options.
        view.updateAll(EgressCorridor.class);
        view.updateAll(IEgressConnector.class);
        view.repaint();
    }

    private final int d_options;
    final ModelView view;
}
