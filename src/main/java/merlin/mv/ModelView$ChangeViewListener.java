/*
 * Toggle action that switches the view's main camera to one of its preset cameras, chosen by index
 * into the view's camera array, and repaints.
 */
package merlin.mv;

import javax.swing.Action;
import javax.swing.ImageIcon;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;

class ModelView$ChangeViewListener extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;

    public ModelView$ChangeViewListener(ModelView view, String name, String tooltip, String iconResourceName,
        int camera)
    {
        // The icon is loaded as a system resource under the given name.
        super(name, false, new ImageIcon(ClassLoader.getSystemResource(iconResourceName)));
        this.view = view;
        putValue(Action.SHORT_DESCRIPTION, tooltip);
        d_camera = camera;
    }

    @Override
    protected void work(MerlinData data, boolean selected) {
        // Deselection does nothing, so the camera changes only when this action becomes selected.
        if(!selected) {
            return;
        }

        view.setMainCamera(view.d_cameras[d_camera]);

        view.d_renderComp.repaint();
    }

    int d_camera;
    final ModelView view;
}
