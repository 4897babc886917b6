/*
 * Adapts a StrTagsField to the IValEditor interface for sets of strings. Values pass straight to
 * and from the field. commit clears the field's modified flag and returns the current set, and
 * listeners of any name are attached to the field's value-commit listeners. The editor is always
 * live, so its non-live text is an empty string.
 */
package merlin.gui;

import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;

public class StrTagsEditor implements IValEditor<Set<String>> {
	private final StrTagsField d_tags;
	
	public StrTagsEditor(boolean isEmptyAllowed) {
		this(newTagsField(isEmptyAllowed));
	}

	public StrTagsEditor(StrTagsField tags) {
		d_tags = tags;
		// Null is allowed whichever constructor is used. The empty-set rule is set only by the
		// boolean constructor; a supplied field keeps its own setting.
		d_tags.setNullAllowed(true);
	}
	
	private static StrTagsField newTagsField(boolean isEmptyAllowed) {
		StrTagsField tags = new StrTagsField();
		tags.setEmptyAllowed(isEmptyAllowed);
		return tags;
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}
	
	@Override
	public <DomainT extends Mediator> Set<String> commit(DomainT mediator) {
		d_tags.setModified(false);
		return getValue();
	}
	@Override
	@SuppressWarnings(value={"unchecked","rawtypes"})
	public Class<Set<String>> getType() {
		// Goes through a raw Class because Java has no class literal for a parameterized type such
		// as Set<String>.
		return (Class)Set.class;
	}

	@Override
	public Set<String> getValue() {
		return d_tags.getValue();
	}
	
	@Override
	public void setValue(Set<String> tags) {
		d_tags.setTypedValue(tags);
	}
	@Override
	public JComponent getComponent() {
		return d_tags;
	}
	@Override
	public void add(GridBagHelper gridBag) {
		gridBag.add(d_tags);
	}
	@Override
	public void addListener(String name, PropertyChangeListener listener) {
		// The name argument is ignored; every listener goes to the field's value-commit listeners.
		d_tags.addValueCommitListener(listener);
	}
	@Override
	public void removeListener(String name, PropertyChangeListener listener) {
		d_tags.removeValueCommitListener(listener);
	}
	@Override
	public PropertyChangeListener[] getListeners(String name) {
		return d_tags.getValueCommitListeners();
	}
}
