/*
 * Number connection fixed to Integer: passing Integer.class means only Integer values read from
 * the property are shown, and any other value blanks the field.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiValueField;

public class SelectionEditorPanel$IntPropConn extends SelectionEditorPanel$NumberPropConn<Integer> {
    public SelectionEditorPanel$IntPropConn(CompElementActions.IObjectProp<ICompElement, Integer> prop, guiIntField control) {
        super(prop, (guiValueField) control, Integer.class);
    }
}
