/*
 * Operation that resets the model view's current camera with no arguments, then updates the
 * current tool and repaints the render component.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;

class ResetToAllObjectsAction extends AMerlinOp {
    final ModelView modelView;

    public ResetToAllObjectsAction(ModelView view) {
        this.modelView= view;
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        modelView.resetCurrentCamera();
        modelView.updateCurrentTool();                
        modelView.d_renderComp.repaint();
    }
}
