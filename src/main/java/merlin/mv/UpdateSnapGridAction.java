/*
 * Boolean option that rebuilds the grid snapper display under a write lock on the data, releases
 * the lock, and only then hands the repaint to data.ui.
 */
package merlin.mv;

import merlin.actions.AMerlinBoolAction;
import merlin.data.MerlinData;

class UpdateSnapGridAction extends AMerlinBoolAction {
    private static final long serialVersionUID = 1L;
    final ModelView modelView;

    public UpdateSnapGridAction( ModelView view, String s, boolean b ) {
        super( s, b );
        this.modelView= view;
    }

    @Override
    protected void work( MerlinData data, boolean p ) {    	
    	try ( MerlinData.WriteLock lock= data.lockWrite() ) {
    		modelView.updateGridSnapperDisplay();
    	}
    	
    	data.ui( () -> modelView.repaint() );

    }
}
