/*
 * Draw-mode option for realistic display with outlines: setProp ignores its boolean and turns
 * wireframe off while turning outlines and materials on, after which the base class repaints the
 * view under a read lock.
 */
package merlin.mv;

import merlin.Intl;

class ShowRealisticOutlinesAction extends SetPropAction {
    private static final long serialVersionUID = 1L;
    final ModelView modelView;

    public ShowRealisticOutlinesAction( ModelView view, boolean b ) {
        super( view, b, Intl.intl( "Realistic with Outlines" ), Intl.intl( "Show geometry using surface appearances with outlines" ), "merlin/icons/texturesOutline.png" );
        this.modelView= view;
    }

    @Override
    protected void setProp(boolean p) {
        modelView.d_drawMode.props.setDrawWireframe( false );
        modelView.d_drawMode.props.setDrawOutlines( true );
        modelView.d_drawMode.props.setShowMaterials( true );
    }
}
