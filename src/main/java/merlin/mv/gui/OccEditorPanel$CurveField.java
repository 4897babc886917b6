/*
 * Makes a profile field for a UnitDouble edited in a MerlinUDF of the given numKind, wired through
 * udfConn.
 */
package merlin.mv.gui;

import merlin.data.egress.agents.IProfileProp;
import merlin.gui.MerlinUDF;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

class OccEditorPanel$CurveField extends OccEditorPanel$PropField<UnitDouble, ICurve, MerlinUDF> {
    public OccEditorPanel$CurveField(SelectionEditorPanel$EditorPanel editor, IProfileProp<UnitDouble, ICurve> prop,
                                     int numKind, String title, String tt) {
        super(editor, prop, OccEditorPanel.udfConn(), new MerlinUDF(numKind), title, tt);
    }
}
