/*
 * Listener that resets the view's cameras on the render component's first resize, then repaints.
 */
package merlin.mv;

import java.awt.event.ComponentEvent;

import thunderheadeng.gui.AbstractComponentListener;

class ResizeListener extends AbstractComponentListener {
    @Override
    public void componentResized(final ComponentEvent e) {
        // Only react to the first resize event
        view.d_renderComp.removeComponentListener(this);

        view.resetCameras(view.d_cameras);
        view.d_renderComp.repaint();
    }
    
    final ModelView view;
    ResizeListener(ModelView view) { this.view = view; }
}
