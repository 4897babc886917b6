package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;

//  We define a custom property just for the area because the computed area is
//  only a XY-plane sort of area.  The actual area could be different.  This
//  property deliberately refuses to allow modifications.
class SelectionEditorPanel$MsrRegionAreaProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {

    @Override
    public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
        return objs;
    }

    @Override
    public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
        Collection<MeasurementRegionObj> mros = MerlinUtil.flatten(objs, MeasurementRegionObj.class);
        // A selection with no measurement region reports the property as not supported rather than
        // zero.
        if (mros.isEmpty()) {
            return ICompElement.NOT_SUPPORTED;
        }
        UnitDouble a = new UnitDouble(0.0, Geometry.AREA_UNIT);
        for (MeasurementRegionObj mro : mros) {
            // The XY areas are summed, for example 12 + 8 = 20 in the area unit.
            a = a.add(mro.getXYArea());
        }
        return a;
    }

    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble val) {
        // The value is ignored, which keeps the area read-only.
        return;
    }
}
