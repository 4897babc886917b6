/*
 * Binds a tool to its property editor and an optional display within a model scene. activate puts
 * the editor, possibly null, in the view's tool properties panel, adds the display's objects to
 * the scene and queues the editor's own activation on the Swing event thread; deactivate removes
 * the display's objects but leaves the panel's editor as it was set.
 */
package merlin.mv;

import javax.swing.SwingUtilities;

import merlin.gui.IPropEditor;
import merlin.mv.displays.IMerlinDisplay;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

class ToolPropsInfo {
    public final ModelScene d_scene;
    public final Tool d_tool;
    public final IPropEditor d_editor;
    public final IMerlinDisplay d_display;
    public final boolean d_clearSelOnActivate;
    final ModelView modelView;

    public ToolPropsInfo( ModelView view, Tool tool, IPropEditor editor, IMerlinDisplay disp ) {
        // Defaults to the main scene of d_dispMgr and a true d_clearSelOnActivate.
        this( view, view.d_dispMgr.mainScene.scene, tool, editor, disp, true );
    }
    public ToolPropsInfo( ModelView view, ModelScene scene, Tool tool, IPropEditor editor, IMerlinDisplay disp, boolean clearSel ) {
        this.modelView= view;
        d_scene= scene;
        d_tool= tool;
        d_editor= editor;
        d_display= disp;
        d_clearSelOnActivate= clearSel;
    }

    public void activate() {
        modelView.d_toolPropsPanel.setEditor( d_editor );
        if ( d_display != null ) {
            d_scene.addObjects( d_display.getDisplayObjs() );
        }
        if ( d_editor != null )
            SwingUtilities.invokeLater( () -> d_editor.activate() );
    }
    public void deactivate() {
        if ( d_display != null )
            d_scene.removeObjects( d_display.getDisplayObjs() );
    }
}
