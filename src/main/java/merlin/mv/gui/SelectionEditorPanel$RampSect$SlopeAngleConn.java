/*
 * Shows the corridor's stored slope as an angle by converting the number before the usual
 * unit-field display.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.geom.EgressCorridor;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;

class SelectionEditorPanel$RampSect$SlopeAngleConn extends SelectionEditorPanel$UDPropConnection {
    
    public SelectionEditorPanel$RampSect$SlopeAngleConn(guiUnitDoubleField gud) {
        super(new CompElementActions.DefProp<>(EgressCorridor.SLOPE),gud);
    }
    
    @Override
    public void initFromVal(Object val, guiValueField<UnitDouble> createCntl) {
        // Only a Double is converted, so a rise/run of 1.0 shows as about 0.785 radians. Any other
        // value goes to the superclass unchanged.
        if (val instanceof Double ) val = SelectionEditorPanel$RampSect.getSlopeAngle((Double)val);
        
        super.initFromVal(val, createCntl);
    }
}
