/*
 * Connection between a typed value field and a numeric property. Initialising reads the property
 * over the selection and shows the value only when it has the expected type; otherwise it blanks
 * the field. Committing validates the field, applies a non-null value to the selection, and then
 * reloads the field from the model.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiValueField;

public class SelectionEditorPanel$NumberPropConn<NT> extends SelectionEditorPanel$ASinglePropConnection<guiValueField<NT>> {
    /**
     * This is the expected value type. With Integer.class, a read value of any other type, such as
     * a Double or a marker object, shows as empty.
     */
    private final Class<NT> d_type;

    public SelectionEditorPanel$NumberPropConn(CompElementActions.IObjectProp<ICompElement, NT> prop, guiValueField<NT> control, Class<NT> type) {
        super(prop, control);
        d_type = type;
        // Empty input must be allowed because initFromVal sets null whenever the property value
        // has another type.
        control.setEmptyAllowed(true);
        // The connection itself listens for focus and key events on the field.
        control.addFocusListener(this);
        control.addKeyListener(this);
    }

    @Override
    public void initFromProp(Object p0, Collection<? extends ICompElement> sel, guiValueField<NT> control) {
        MerlinData md = MerlinApp.getApp().getData();
        Object v = ((CompElementActions.IObjectProp) p0).get(md, sel);
        initFromVal(v, control);
    }

    public void initFromVal(Object v, guiValueField<NT> control) {
        if (d_type.isInstance(v)) {
            control.setValue(d_type.cast(v));
        } else {
            control.setValue((NT) null);
        }
        control.setModified(false);
    }

    @Override
    public void setProp(Object p, Collection<? extends ICompElement> sel, guiValueField<NT> control) {
        if (control.validateData(false, true)) {
            // An empty field commits nothing and leaves the model unchanged.
            if (control.getValue() != null) {
                apply((CompElementActions.IObjectProp) p, sel, control.getValue());
                // Reloading after apply makes the field show what the model now holds.
                initFromProp(p, sel, control);
            }
        } else {
            control.setValue((NT) control.getValue());
        }
        // The text is selected after every commit attempt, whether or not it succeeded.
        control.selectAll();
    }

    protected void apply(CompElementActions.IObjectProp<ICompElement, NT> p, Collection<? extends ICompElement> sel, NT val) {
        // A recursive set recorded under "Set Property"; subclasses can override apply to change
        // how the value is written.
        SelectionEditorPanel.setPropRecursive(Intl.intl("Set Property"), p, sel, val); //$NON-NLS-1$
    }
}
