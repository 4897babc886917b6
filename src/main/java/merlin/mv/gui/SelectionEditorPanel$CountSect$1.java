/*
 * Read-only property adapter for CountSect. get returns the count its section computes for the
 * selection, set ignores any value, and filterObjs passes the selection through unchanged, so the
 * count field never writes back through this property.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

class SelectionEditorPanel$CountSect$1 implements CompElementActions.IObjectProp<ICompElement, Integer> {
	final SelectionEditorPanel$CountSect d_sect;

	SelectionEditorPanel$CountSect$1(SelectionEditorPanel$CountSect sect) {
		d_sect = sect;
	}

	@Override public void set(MerlinData d, Collection<? extends ICompElement> objs,
			Integer value) {
		// nothing
	}

	@Override public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
		return objs;
	}

	@Override public Object get(MerlinData d, Collection<? extends ICompElement> objs) {
		return d_sect.getNumObjs(objs);
	}
}
