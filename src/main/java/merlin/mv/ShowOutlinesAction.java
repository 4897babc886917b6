/*
 * Draw-mode option for solids with outlines: whatever boolean it receives, setProp turns wireframe
 * and materials off and outlines on in the view's draw properties, and the base class then
 * repaints the view.
 */
package merlin.mv;

import merlin.Intl;

class ShowOutlinesAction extends SetPropAction {
    private static final long serialVersionUID = 1L;
    final ModelView modelView;

    public ShowOutlinesAction( ModelView view, boolean b ) {
        super( view, b, Intl.intl( "Solid with Outlines" ), Intl.intl( "Show geometry as solids with outlines" ), "merlin/icons/outlines.png" );
        this.modelView= view;
    }

    @Override
    protected void setProp(boolean p) {
        modelView.d_drawMode.props.setDrawWireframe( false );
        modelView.d_drawMode.props.setDrawOutlines( true );
        modelView.d_drawMode.props.setShowMaterials( false );
    }        
}
