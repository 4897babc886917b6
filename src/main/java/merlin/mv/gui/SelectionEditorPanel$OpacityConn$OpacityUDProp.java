/*
 * Wraps the stored opacity fraction as a whole-number percentage for a unit field, and converts
 * percentages back when writing. Filtering and storage go to a plain property on the model's
 * opacity key.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.Opacity;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Accesses the actual data as an Opacity, but transforms it to UnitDouble.
 *
 */
class SelectionEditorPanel$OpacityConn$OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
    private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<>(MerlinData.OPACITY);

    @Override
    public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
        return d_opacity.filterObjs(objs);
    }
    
    @Override
    public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
        Object val = d_opacity.get(md, objs);
        // Anything that is not an opacity, such as whatever the shared property returns in its
        // place, goes back unchanged.
        if (!(val instanceof IOpacity)) return val;
        Double floatVal = (double) ((IOpacity)val).getValue();
        // Rounds to a whole percent: a stored 0.456 becomes 46 percent.
        return new UnitDouble(Math.round(floatVal*100), NonSI.PERCENT);
    }

    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble t) {
        // Turns a percent back into a fraction, so 46 percent is stored as 0.46.
        Opacity val = new Opacity((float) (t.getValue(NonSI.PERCENT) * 0.01));
        d_opacity.set(md, objs, val);
    }
}
