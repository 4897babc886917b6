/*
 * Applies a color scheme change event to the view's colors, then repaints the render component so
 * the new colors appear.
 */
package merlin.mv;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.data.MerlinData;

import thunderheadeng.gui.colorscheme.ColorChangedEvent;

class ColorChangeOp extends AMerlinOp {
    @Override public void run(final MerlinApp app, final MerlinData data) {
        view.updateColors(event);
        view.d_renderComp.repaint();
    }
    
    final ModelView view;
    final ColorChangedEvent event;
    
    ColorChangeOp(ModelView view, ColorChangedEvent event) {
        this.view = view;
        this.event = event;
    }
}
