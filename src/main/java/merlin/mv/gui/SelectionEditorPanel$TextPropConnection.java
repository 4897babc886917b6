/*
 * Binds a plain text field to a string property of the selected elements. initFromProp shows the
 * current string, or blank text for any non-string value, and clears the modified flag. setProp
 * writes the text back only when it is non-empty, modified and valid, and records an undo entry
 * for the write.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiTextField;

public class SelectionEditorPanel$TextPropConnection extends SelectionEditorPanel$ASinglePropConnection<guiTextField> {
	public SelectionEditorPanel$TextPropConnection(Object p, guiTextField fld) {
		super(p, fld);
		
		fld.addFocusListener(this);
		fld.addKeyListener(this);
	}
	
	@Override
	public void initFromProp(Object prop, Collection<? extends ICompElement> targets, guiTextField field) {
		Object val = Composite.getProperty(prop, targets);
		if (val instanceof String)
		{
			field.setValue((String)val);
			// Moves the caret to the start so a long value is shown from its beginning.
			field.setCaretPosition(0);
		}
		else field.setText("");
		
		field.setModified(false);
	}

	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> targets, guiTextField fld) {
		//if text is empty, don't bother
		//if not modified, again don't bother
		//if not valid, don't do it
		if (!fld.getText().isEmpty() && fld.isModified() && fld.validateData(false, true))
		{
			MerlinData data = MerlinApp.getApp().getData();
			assert data != null;

			// Delegates to the overload below, which wraps the write in an undo step; the modified
			// flag is cleared only after a write has happened.
			setProp(prop, targets, fld.getValue());
			fld.setModified(false);
		}
		
		// Selects the whole text whether or not anything was written.
		fld.selectAll();
	}
	
	/**
	 * Wrapper for Composite.setProperty that also registers an undo entry
	 */
	public void setProp(Object prop, final Collection<? extends ICompElement> targets, Object val) {
		MerlinData data = MerlinApp.getApp().getData();
		Undo.begin(Intl.intl("Set Property"));
		Undo.insertUndoEntry_propRestore(data, targets, prop);
		Composite.setProperty(prop, val, targets);
		Undo.end(data);
	}
}
