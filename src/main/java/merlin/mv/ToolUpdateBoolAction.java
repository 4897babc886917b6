/*
 * Boolean option whose work, on every change, refreshes the model view's current tool and repaints
 * the render component; the new value itself is not read here.
 */
package merlin.mv;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;

class ToolUpdateBoolAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;
    final ModelView modelView;

    public ToolUpdateBoolAction( ModelView view, String s, boolean b ) {
        super( s, b );
        this.modelView= view;
    }

    @Override
    protected void work( MerlinData data, boolean p ) {
        modelView.updateCurrentTool();
        modelView.d_renderComp.repaint();
    }
}
