/*
 * Draw-mode action for plain solid or wireframe display, chosen by the flag given at construction:
 * when fired it sets wireframe to that flag, turns outlines and materials off and repaints the
 * view.
 */
package merlin.mv;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;

import thunderheadeng.gui.BooleanAction;

class UseWireframeAction extends BooleanAction {
    private static final long serialVersionUID = 1L;
    private final boolean d_wireframe;
    final ModelView modelView;
    
    public UseWireframeAction( ModelView view, String label, String description, boolean selected, String iconPath, boolean wireframe ) {
        super( label, selected, new ImageIcon( ClassLoader.getSystemResource( iconPath ) ) );
        this.modelView= view;
        putValue( Action.SHORT_DESCRIPTION, description );
        d_wireframe= wireframe;
    }
    
    @Override
    public void actionPerformed( ActionEvent ev ) {
        // Unlike the SetPropAction options, this runs without a data lock, wait cursor or native
        // flush.
        modelView.d_drawMode.props.setDrawWireframe( d_wireframe );
        modelView.d_drawMode.props.setDrawOutlines( false );
        modelView.d_drawMode.props.setShowMaterials( false );
        modelView.repaint();
    }
}
