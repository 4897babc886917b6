/*
 * Draw-mode option for realistic display: setProp ignores its boolean, turns wireframe and
 * outlines off and materials on, and the base class's work then repaints the view.
 */
package merlin.mv;

import merlin.Intl;

class ShowRealisticAction extends SetPropAction {
    private static final long serialVersionUID = 1L;
    final ModelView modelView;
    
    public ShowRealisticAction( ModelView view, boolean b ) {
        super( view, b, Intl.intl( "Realistic" ), Intl.intl( "Show geometry using surface appearances" ), "merlin/icons/textures.png" );
        this.modelView= view;
    }
    
    @Override
    protected void setProp( boolean p ) {
        modelView.d_drawMode.props.setDrawWireframe( false );
        modelView.d_drawMode.props.setDrawOutlines( false );
        modelView.d_drawMode.props.setShowMaterials( true );
    }
}
