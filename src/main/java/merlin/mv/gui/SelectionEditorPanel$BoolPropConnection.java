/*
 * Connects a multi-state checkbox to a Boolean property of the selected elements. initFromProp
 * shows a Boolean value in mode 0. For any other value it switches to mode 1 with state 2 and
 * notifies the item listeners by hand. setProp writes back only when the state is not 2, applying
 * the value recursively through setPropRecursive. With onRelease, the change handler is deferred
 * with invokeLater, so it runs after the current item event has been delivered.
 */
package merlin.mv.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.guiMultiStateCheckBox;

public class SelectionEditorPanel$BoolPropConnection extends SelectionEditorPanel$ASinglePropConnection<guiMultiStateCheckBox> {
    public SelectionEditorPanel$BoolPropConnection( CompElementActions.IObjectProp<ICompElement,Boolean> prop, guiMultiStateCheckBox comp) {
      this(prop, comp, false);
    }
    /** Use deferred execution of the selection */
    public SelectionEditorPanel$BoolPropConnection( CompElementActions.IObjectProp<ICompElement,Boolean> prop, guiMultiStateCheckBox comp, boolean onRelease) {
      super(prop, comp);
      if (onRelease)
        comp.addItemListener( (e) -> SwingUtilities.invokeLater(this::onControlChanged));
      else
        comp.addItemListener(this);
    }
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> elements, guiMultiStateCheckBox field) {
      // State 2 is the state initFromProp sets for a non-Boolean value; while the box is in it,
      // nothing is written.
      if (field.getState() != 2) {
        @SuppressWarnings("unchecked")
        CompElementActions.IObjectProp<ICompElement,Boolean> compProp = (CompElementActions.IObjectProp<ICompElement,Boolean>)prop;
        Boolean value = field.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        apply(compProp, elements, value);
      }
    }
    
    /**
     * Can also be called directly with a value, without reading the checkbox.
     */
    public void apply ( CompElementActions.IObjectProp<ICompElement,Boolean> compProp,
                           Collection<? extends ICompElement> elements, Boolean value) {
      SelectionEditorPanel.setPropRecursive(Intl.intl("Set Property"), compProp,
                               elements, value);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> elements, guiMultiStateCheckBox field) {
      @SuppressWarnings("unchecked")
      Object value = ((CompElementActions.IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), elements);
      if (value instanceof Boolean) {
        field.setMode(0);
        if ((Boolean)value)
          field.setSelected(true);
        else
          field.setSelected(false);
      }
      else {
        field.setMode(1);
        field.setState(2);
        // notify all item listeners of the state change
        ItemEvent e0 = new ItemEvent(field.getModel(), 2000, field.getModel(), 2);
        for (ItemListener l : field.getItemListeners())
          l.itemStateChanged(e0);
      }
      // Cleared last, after any listener notification above.
      field.setModified(false);
    }

  }
