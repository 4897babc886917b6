package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;

/**
 * A wrapper for {@link guiUnitDoubleField} that makes it interact nicely
 * with a {@link ICompElement}
 */
public class SelectionEditorPanel$UDPropConnection extends SelectionEditorPanel$NumberPropConn<UnitDouble> {
	/**
	 * The raw cast makes the unit field fit the base constructor's guiValueField parameter.
	 * UnitDouble.class is the value type handed to NumberPropConn.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SelectionEditorPanel$UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> p,
			guiUnitDoubleField fld) {
		super(p, (guiValueField) fld, UnitDouble.class);
	}
}
