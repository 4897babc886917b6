/*
 * Boolean visibility property whose write goes through Visibility.setVisibility instead of setting
 * the property on each element directly.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Collections;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Visibility;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;

/**
 * Boolean property that applies its value through {@link Visibility}.
 */
class SelectionEditorPanel$VisPropConnection$1 extends CompElementActions.DefProp<Boolean> {
	SelectionEditorPanel$VisPropConnection$1(IPropertySet.Prop visibility) {
		super(visibility);
	}

	@Override
	public void set(MerlinData data, Collection<? extends ICompElement> targets,
			Boolean newVal) {
		Collection<? extends ICompElement> showSet = Collections.emptyList();
		Collection<? extends ICompElement> hideSet = Collections.emptyList();
		
		// True puts every target in the show set and false puts every target in the hide set; the
		// other set stays empty.
		if (newVal)
			showSet = targets;
		else hideSet = targets;
		
		// Uses the app's data rather than the data argument.
		Visibility.setVisibility(MerlinApp.getApp().getData(), showSet, hideSet, true);
	}
}
