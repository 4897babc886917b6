/*
 * Binds a unit field to opacity in percent. The field may be left empty, its values are limited to
 * the 0–100 percent range, and it is five columns wide.
 */
package merlin.mv.gui;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDoubleVR;

class SelectionEditorPanel$OpacityConn extends SelectionEditorPanel$UDPropConnection {

    public SelectionEditorPanel$OpacityConn(guiUnitDoubleField gud) {
        super(new SelectionEditorPanel$OpacityConn$OpacityUDProp(), gud);
        gud.setEmptyAllowed(true);
        gud.setValueRange(UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true));
        gud.setColumns(5);
    }
}
