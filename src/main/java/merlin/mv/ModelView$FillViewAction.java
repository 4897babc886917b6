/*
 * Operation that fits the view's camera to fill the view and then repaints the render component.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;

class ModelView$FillViewAction extends AMerlinOp {
    @Override
    public void run(final MerlinApp app, final MerlinData data) {
        view.fillCamera();
        view.d_renderComp.repaint();
    }

    final ModelView view;
    
    ModelView$FillViewAction(ModelView view) { this.view = view; }
}
