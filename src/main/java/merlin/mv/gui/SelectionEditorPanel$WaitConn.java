package merlin.mv.gui;

import java.util.Collection;

import javax.swing.JComponent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.egress.scripting.IWaitUntilSrc;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.value.IValEditor;

/**
 * A property connection that edits an {@link IWaitUntilSrc} through an {@link IValEditor}.
 * @param <T> The {@link IWaitUntilSrc} type to be edited.
 */
class SelectionEditorPanel$WaitConn<T extends IWaitUntilSrc> extends SelectionEditorPanel$ASinglePropConnection<JComponent> {
	private final IValEditor<T> d_editor;
	
	public SelectionEditorPanel$WaitConn(Object p, IValEditor<T> _editor) {
		super(p, _editor.getComponent());
		d_editor = _editor;
		
		// Components without validation always forward their changes.
		d_editor.addValueListener((e) -> { 
			if (!(_editor.getComponent() instanceof Validateable) || 
					((Validateable)_editor.getComponent()).validateData(true, true)) //only pass on valid values
				onControlChanged(); });
		// This compiles only because the base class is an Observer. Notifications go to its
		// update().
		MerlinApp.getApp().getData().getEvents().addObserver(this); //For when values change
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void initFromProp(Object prop,
			Collection<? extends ICompElement> targets, JComponent component) {	
		Object val = Composite.getProperty(prop, targets);
		
		Class<T> type = d_editor.getType();
		//Values of another type are shown as null
		if (type.isInstance(val)) {
			val = type.cast(val);
		}
		else val = null;

		// After the isInstance check, val is either of type T or null.
		d_editor.setValue((T)val);
		
		// Only components that track a modified flag are reset.
		if (component instanceof Modifiable) {
			((Modifiable)component).setModified(false);
		}
	}
	
	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> targets,
			JComponent component) {
		Object val = d_editor.getValue();
		// Delegates, so a null editor value is ignored below.
		setProp(prop, targets, val);
	}
	
	/**
	 * Actually applies a value to one or more {@link ICompElement}s, with an undo entry.
	 * Null values are ignored.
	 */
	public void setProp(Object prop, final Collection<? extends ICompElement> targets, Object val) {
		// prevent clearing values by accident.
		if (val != null) {
			Undo.begin(Intl.intl("Edit Property"));
			// Old values are captured before setProperty so that undo can restore them.
			Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), targets, prop);
			Composite.setProperty(prop, val, targets);
			Undo.end(MerlinApp.getApp().getData());
		}
	}
}
