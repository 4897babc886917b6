/*
 * Read-only object property for ChangeProfileProp.PROFILE_PROP. get returns the composite value
 * over all given objects, filterObjs passes every object through, set ignores its input, and the
 * constructor ignores its outer section.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeProfileProp;

class SelectionEditorPanel$ChangeProfilePropSect$1 implements CompElementActions.IObjectProp<ICompElement, Object> {
	SelectionEditorPanel$ChangeProfilePropSect$1(SelectionEditorPanel$ChangeProfilePropSect outer) {}

	@Override
	public void set(MerlinData data, Collection<? extends ICompElement> target, Object profObj) {
	}

	@Override
	public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
		return objs;
	}

	@Override
	public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
		return Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
	}
}
