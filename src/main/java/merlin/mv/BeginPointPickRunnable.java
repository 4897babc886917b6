/*
 * Starts an interactive point pick by finding the PointPicker inside the view's point picker tool,
 * giving it the listener, and switching the view to that tool as a temporary tool.
 */
package merlin.mv;

import java.util.Optional;

import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.PointPicker;

class BeginPointPickRunnable implements Runnable {
    @Override public void run() {
        final Optional<PointPicker> op =
             view.d_pointPickerTool.findFunc(PointPicker.class);
        assert(op.isPresent());

        // If no PointPicker is found and assertions are off, nothing happens and the listener is
        // never called.
        op.ifPresent( (p) -> {
            p.setListener(listener);
            view.beginTempTool(view.d_pointPickerTool);
        });
    }
    
    final ModelView view;
    final IPointPickListener listener;
    
    BeginPointPickRunnable(ModelView view, final IPointPickListener listener) {
        this.view = view;
        this.listener = listener;
    }
}
