/*
 * Connects a tag-editing text field to a tag property of the selected elements. initFromProp fills
 * the field with the current tags as strings and clears its modified flag. When the field commits
 * a value, the inherited change handling runs, and setProp turns the entered strings into tag
 * objects and writes them as one undo step.
 */
package merlin.mv.gui;

import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.tag.TagsUtil;
import merlin.gui.StrTagsField;

class SelectionEditorPanel$TagsPropConnection extends SelectionEditorPanel$ASinglePropConnection<StrTagsField> {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SelectionEditorPanel$TagsPropConnection(Object p, StrTagsField _field) {
		super(new CompElementActions.DefProp(p), _field);
		
		// For all tags fields:
		// Remove the Enter key binding from the field's input map
		KeyStroke enterKS = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Unbinds Enter in the field's own input map, so edits reach the model through the
		// value-commit listener below.
		_field.getInputMap().remove(enterKS);
		
		_field.addValueCommitListener(pce -> super.onControlChanged());
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> targets, StrTagsField fld) {
		Set tags = (Set) fld.getValue();
		
		Undo.begin(Intl.intl("Set Tags"));
		MerlinData data = MerlinApp.getApp().getData();

		// Resolves the entered names to tag objects in the data, creating any that are missing,
		// inside the same undo step as the assignment.
		Set realTags = TagsUtil.getOrCreateTags(tags, data);
		((CompElementActions.IObjectProp) prop).set(data, targets, realTags);
		Undo.end(data);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void initFromProp(Object prop, Collection<? extends ICompElement> targets, StrTagsField field) {
		Object tags = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), targets);
		// Any value that is not a Set clears the field.
		if (tags instanceof Set) {
			Set tagSet = (Set) tags;
			field.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
		}
		else field.setValue(null);
		
		field.setModified(false);
	}
}
