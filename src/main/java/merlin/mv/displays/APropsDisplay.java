/*
 * Shows geometry built from a properties object in a GeomDispMgr.Display, rebuilding it when props
 * are set or when an observed change touches the relevant properties. The props are held through a
 * MerlinProps.WeakRef. When that reference is null, or constructGeom returns null, an empty
 * ImportedGeom is shown instead.
 */
package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

public abstract class APropsDisplay<T extends MerlinProps> implements Observer, IPropsDisplay<T> {
    private final ModelView d_mv;
    private final MerlinProps.WeakRef<T> d_builder;
    private final GeomDispMgr.Display d_geomDisplay;

    public APropsDisplay(ModelView mv) {
        d_mv = mv;
        d_builder = new MerlinProps.WeakRef(this);
        d_geomDisplay = new GeomDispMgr.Display(mv.getDisplayProps(), constructGeom());
    }

    protected abstract IMerlinGeomSrc constructGeom(T propsObj);


    protected abstract Object[] getInterestingChanges();

    private IMerlinGeomSrc constructGeom() {
        IMerlinGeomSrc geom = null;
        if (!d_builder.isNull()) {
            geom = constructGeom(d_builder.val());
        }
        if(geom == null)
            geom = new ImportedGeom("");
        return geom;
    }
    @Override
    public void update(Observable o, Object arg) {
        Object[] v = getInterestingChanges();
        // For example, an empty getInterestingChanges array makes every notification rebuild,
        // while {X} rebuilds only when aPropChanged(X) is true; a null reference never rebuilds.
        if (d_builder.isNull() || (v.length != 0 && !d_builder.val().aPropChanged(v))) {
            return;
        }
        updateDisplay();
        // Only the observer path repaints; setProps rebuilds the geometry without calling repaint.
        d_mv.repaint();
    }

    @Override
    public void setProps(T props) {
        d_builder.set(props);
        updateDisplay();
    }

    private void updateDisplay() {
        d_geomDisplay.setSource(constructGeom());
    }

    @Override
    public IMerlinDisplay getDisplay() {
        return d_geomDisplay;
    }
}
