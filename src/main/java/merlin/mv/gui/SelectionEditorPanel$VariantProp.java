package merlin.mv.gui;

import java.beans.PropertyChangeEvent;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.value.IVariant;
import merlin.gui.value.VariantButton;

import thunderheadeng.gui.HTMLBtn;

/**
 * Sets a variant parameter from a {@link VariantButton}.
 * {@link #setProp(Object, Collection, HTMLBtn)} uses {@link VariantButton#getPropDescription()}
 * for the undo description.
 * @param <ValType> The value type of the variant
 */
public class SelectionEditorPanel$VariantProp<ValType> extends SelectionEditorPanel$ASinglePropConnection<HTMLBtn> {
	private final VariantButton<ValType> d_varEditor;
	
	//We need our own modified flag because property changes on a VariantButton have no meaning for an HTMLBtn.
	private boolean d_modified;
	
	public SelectionEditorPanel$VariantProp(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> p, 
			final VariantButton<ValType> varEditor) {
		super(p, varEditor);
		d_varEditor = varEditor;
		d_modified = false;
		// Only "value" changes count. d_modified is set before onControlChanged, so isModified
		// already returns true while that call runs.
		varEditor.addPropertyChangeListener("value", (PropertyChangeEvent e) -> {
			d_modified = true;
			onControlChanged();
			//Refresh from the property after applying the change
			initFromProp();
		});
	}
	
	@Override
	protected boolean isModified(HTMLBtn t) {
		// The HTMLBtn argument is ignored. The state lives only in d_modified.
		return d_modified;
	}

	@Override
	protected void setModified(HTMLBtn comp, boolean newState) {
		d_modified = newState;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> targets,
			HTMLBtn component) {
		// The translated text must keep one %s, which receives the button's property description.
		SelectionEditorPanel.setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()),
				(CompElementActions.IObjectProp) prop, targets, d_varEditor.getValue());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void initFromProp(Object prop,
			Collection<? extends ICompElement> targets, HTMLBtn component) {
		Object val = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), targets);
		// Values that are not variants, including null, are passed to the button as null.
		IVariant<ValType> vVal = (val instanceof IVariant) ? (IVariant<ValType>)val : null;
		
		d_varEditor.setValue(vVal);
		// Reset last, so that loading from the model is not counted as an edit.
		setModified(component, false);
	}
}
