/*
 * Keeps the grid snapper display in step with the grid snapper: on any notification it reads the
 * spacing in the geometry length unit and gives it to the display.
 */
package merlin.mv;

import java.util.Observable;
import java.util.Observer;

import merlin.geom.Geometry;

class GridSnapObserver implements Observer {
    @Override
    public void update(final Observable arg0, final Object arg1) {
        view.d_gridSnapperDisp.setSpacing( view.d_gridSnapper
            .getSpacing().getValue(Geometry.LENGTH_UNIT));
    }
    
    final ModelView view;
    
    GridSnapObserver(ModelView view) { this.view = view; }
}
