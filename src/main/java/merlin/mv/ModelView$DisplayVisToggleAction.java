/*
 * Toggle action that shows or hides the navigation mesh triangle display and repaints.
 */
package merlin.mv;

import merlin.Intl;
import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;

class ModelView$DisplayVisToggleAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$DisplayVisToggleAction(ModelView view) {
        super(Intl.intl("Show Mesh Triangles"), false);
        this.view = view;
        // The constructor hides the triangles so the display starts out matching the action's
        // unselected state.
        view.d_navMeshTris.setVisible(false);
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
        view.d_navMeshTris.setVisible(selected);
        view.repaint();
    }

    final ModelView view;
}
