/*
 * Shows a ramp corridor's incline angle, incline ratio and length, all read-only. The angle and
 * the ratio both come from the corridor's slope property, the angle through getSlopeAngle. Rows
 * are added in the order angle, ratio, length.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.egress.geom.EgressCorridor;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Ramp Section
 */
class SelectionEditorPanel$RampSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 8041411753500460637L;
    
    public SelectionEditorPanel$RampSect() {
        
        
        guiDoubleField slope_dd = new guiDoubleField();
        slope_dd.setEditable(false);
        addConnection(new SelectionEditorPanel$DoublePropConn(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), slope_dd));
        
        
        guiUnitDoubleField angle_ud = new MerlinUDF(7);
        angle_ud.setEditable(false);
        addConnection(new SelectionEditorPanel$RampSect$SlopeAngleConn(angle_ud));
        
        
        guiUnitDoubleField length_ud = new MerlinUDF(0);
        length_ud.setEditable(false);
        addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH),length_ud));


        GridBagHelper helper = new GridBagHelper(this);
        helper.rowSpace = 1;
        helper.addRow(Intl.intl("Incline Angle:"), angle_ud);
        helper.addRow(Intl.intl("Incline (rise/run):"), slope_dd);
        
        helper.addRow(EgressCorridor.LENGTH.getNameWithColon(), length_ud);
    }
    
    /**
     * Converts a rise/run ratio into radians with the arctangent. For example, 0.5 gives about
     * 0.464 radians. A NaN slope is returned as NaN radians.
     */
    public static UnitDouble getSlopeAngle(double value) {
        if (Double.isNaN(value)) return new UnitDouble(value, SI.RADIAN);
        
        value = Math.atan(value);
        return new UnitDouble(value, SI.RADIAN);
    }
}
