package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.guiFormattedFld;

/**
 * Binds a formatted field of value type T to a property. Values of another type show as an empty
 * field.
 */
public class SelectionEditorPanel$ValueFieldPropConn<T> extends SelectionEditorPanel$ASinglePropConnection<guiFormattedFld<T>> {
	private final Class<T> d_type;
	
	public SelectionEditorPanel$ValueFieldPropConn(CompElementActions.IObjectProp<ICompElement, T> p, guiFormattedFld<T> fld, Class<T> type) {
		// Passes false for autoListen and registers its own value-change listener below instead.
		super(p, fld, false);
		d_type = type;
		// Null must be allowed so that initFromVal can clear the field for values of another type.
		fld.setNullAllowed(true);
		
		fld.addValueChangeListener((e)->onControlChanged());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void initFromProp(Object prop, Collection<? extends ICompElement> targets, guiFormattedFld<T> fld)
	{
		Object main = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), targets);
		// Any value not of type d_type, including null, clears the field.
		initFromVal(main, fld);
	}

	/**
	 * Sets the field from an explicit value instead of reading it from the targets.
	 * Values that are not of the field's type clear the field.
	 * @param val
	 * @param fld
	 */
	public void initFromVal(Object val, guiFormattedFld<T> fld) {
		if (d_type.isInstance(val)) {
			fld.setValue(d_type.cast(val));
		}
		else fld.setValue(null);
		
		fld.setModified(false);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> targets, guiFormattedFld<T> fld) {
		/*
		 * Avoid overwriting good values with null values.
		 * Don't bother the model at all if the field is invalid.
		 */
		if (fld.validateData(false, true)) {
			if (fld.getValue() != null) {
				apply((CompElementActions.IObjectProp<ICompElement,T>)prop,targets,(T)fld.getValue());
				
				//Normalize the field contents with how the model thinks things should be
				initFromProp(prop, targets, fld);
			}
		} else {
			// Set the value again, invalid as it is
			@SuppressWarnings("rawtypes")
			guiFormattedFld floatFld = fld;
			// Reached only when validation fails. The model is not touched in this branch.
			floatFld.setValue(fld.getValue());
		}
		//Leave the field selected
		fld.selectAll();
	}
	
	/**
	 * Applies a value to a property to a number of {@link ICompElement}s
	 */
	protected void apply(CompElementActions.IObjectProp<ICompElement,T> prop, Collection<? extends ICompElement> targets, T val) {
		// Overridable hook. The change is recorded under the Set Property undo label.
		SelectionEditorPanel.setPropRecursive(Intl.intl("Set Property"), prop, targets, val);
	}
}
