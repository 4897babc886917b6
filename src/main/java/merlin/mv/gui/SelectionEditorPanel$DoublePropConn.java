/*
 * Number property connection for Double values: it pairs a Double-valued element property with a
 * double field and passes Double.class as the value type.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiValueField;

public class SelectionEditorPanel$DoublePropConn extends SelectionEditorPanel$NumberPropConn<Double> {
   public SelectionEditorPanel$DoublePropConn(CompElementActions.IObjectProp<ICompElement,Double> p_prop, guiDoubleField comp) {
      super(p_prop, (guiValueField)comp, Double.class);
   }
}
