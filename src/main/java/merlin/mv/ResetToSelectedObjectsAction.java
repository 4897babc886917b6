/*
 * Operation that resets the model view's current camera around the geometry sources deep-selected
 * in the data's selection, then updates the current tool and repaints the render component, in
 * that order.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;

class ResetToSelectedObjectsAction extends AMerlinOp {
    final ModelView modelView;

    public ResetToSelectedObjectsAction(ModelView view) {
        this.modelView= view;
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        modelView.resetCurrentCamera(data.selection.getDeepSelected(IMerlinGeomSrc.class));
        modelView.updateCurrentTool();
        modelView.d_renderComp.repaint();
    }
}
