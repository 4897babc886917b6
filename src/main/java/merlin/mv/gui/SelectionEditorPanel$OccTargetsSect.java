/*
 * Edits the orientation and priority of occupant targets in two rows, each bound to its property
 * by a connection. The orientation field takes degrees between -360 and 360, and the priority
 * field is a plain double.
 */
package merlin.mv.gui;

import java.util.Set;

import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.units.UnitDoubleVR;

class SelectionEditorPanel$OccTargetsSect extends SelectionEditorPanel$EditorPanel {
    private static final long serialVersionUID = 1L;
    
    public SelectionEditorPanel$OccTargetsSect(MerlinData data) {
        guiUtil.ScenarioComp lbl = SelectionEditorPanel.lblOverride(this,OccTarget.ORIENT);
        MerlinUDF ud = new MerlinUDF(7,UnitDoubleVR.between(-360, 360, NonSI.DEGREE_ANGLE, true, true));
        addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(OccTarget.ORIENT),ud));
        
        guiUtil.ScenarioComp lbl2 = SelectionEditorPanel.lblOverride(this,OccTarget.PRIORITY);
        guiDoubleField df = new guiDoubleField(0.0);
        addConnection(new SelectionEditorPanel$DoublePropConn(new CompElementActions.DefProp<>(OccTarget.PRIORITY),df));

        GridBagHelper helper = new GridBagHelper(this);
        helper.rowSpace = 1;
        helper.addRow(lbl, ud, 1.0);
        helper.addRow(lbl2, df, 1.0);
        
    }
    
    /**
     * Returns true only when the selection's property set holds radius, orientation and priority
     * together. A set missing any one of them, radius included even though it has no row here,
     * gets false.
     */
    public static boolean testProps(Set<Object> props) {
        if (props.contains(OccTarget.RADIUS) && props.contains(OccTarget.ORIENT) && props.contains(OccTarget.PRIORITY)) {
            return true;
        }
        return false;
    }
}
