package merlin.mv.gui;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;

import thunderheadeng.gui.HTMLBtn;

/** general-purpose prop connection for selecting some named thing in the merlin data. */
public class SelectionEditorPanel$SelectNamedPropConnection extends SelectionEditorPanel$ASinglePropConnection<HTMLBtn> {
    /** action currently attached to the control, if any. */
    private SelectionEditorPanel$SelectNamedPropConnection$SelectNamedAction selectAction;
    /** Selects the current value of the target objects' property when the button is pressed.
     * @param theProp property name to use to retrieve the data
     * @param control control to use for interaction. */
    public SelectionEditorPanel$SelectNamedPropConnection(Object theProp, HTMLBtn control) {
        // The button selects a referenced object and never edits a property.
        super(theProp, control);
        control.addFocusListener(this);
        control.addKeyListener(this);
    }
    
    @Override
    public void setProp(Object theProp, Collection<? extends ICompElement> comps, HTMLBtn control) {
         // no-op
    }
    
    @Override
    public void initFromProp(Object theProp, Collection<? extends ICompElement> comps, HTMLBtn control) {
        final Object val = Composite.getProperty(theProp, comps);
        // Cleared and hidden first, so a null, mixed or non-INamed value leaves the button blank
        // and hidden.
        control.setText("");
        control.setVisible(false);
        if (selectAction != null) {
            control.removeActionListener(selectAction);
            selectAction = null;
        }
        if (val instanceof INamed) {
            final INamed objRef = (INamed) val;
            control.setText(objRef.getName());
            control.setVisible(true);
            selectAction = new SelectionEditorPanel$SelectNamedPropConnection$SelectNamedAction(objRef);
            control.addActionListener(selectAction);
        }
    }// initFromProp()
}// SelectNamedPropConnection
