package merlin.gui;

import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.gui.value.IValEditor;

//Pairs a profile property with its value editor
class ProfilesPanel$EditorInfo<T> {
	//Property + editor data members
	public final IProfileProp<?, T> prop;
	public final IValEditor<T> editor;
	
	/*----METHODS----*/
	
	public ProfilesPanel$EditorInfo(IProfileProp<?, T> prop, IValEditor<T> ed) {
		this.prop = prop;
		this.editor = ed;
	}
	
	/**
	 * Copies the property's current value into the editor.
	 */
	public void init(OccProfile data) {
		editor.setValue(data.getProperty(prop.asProp()));
	}
	
	//Commits the property + editor to the data object given as an argument
	public void commit(OccProfile obj) {
		// Writes the editor value back with setIfNotDefault.
		obj.setIfNotDefault(prop.asProp(), editor.getValue());
	}
}
