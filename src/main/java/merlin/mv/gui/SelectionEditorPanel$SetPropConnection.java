/*
 * Edits a set-valued property through a SetChooser. In inverted mode the chooser shows and returns
 * the unselected objects, not the selected ones. Loading fills the chooser and clears its modified
 * flag, and saving wraps the write in an undo step.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.SetChooser;

/** PropConnection for editing a set-valued property through a {@link SetChooser}. */
public class SelectionEditorPanel$SetPropConnection<T extends IMerlinObj>
        extends SelectionEditorPanel$ASinglePropConnection<SetChooser<T>> {
	public SelectionEditorPanel$SetPropConnection(Object theProp, SetChooser<T> control) { this(theProp, control, false); }
	
	public SelectionEditorPanel$SetPropConnection(Object theProp, SetChooser<T> control, boolean inverted) {
		super(theProp, control);
		d_inverted = inverted;
		control.addValueListener((e) -> onControlChanged());
	}
	
	@Override
	public void initFromProp(Object theProp, Collection<? extends ICompElement> comps, SetChooser<T> control) {
		final Object val = Composite.getProperty(theProp, comps);
		// A value that is not a Set, such as null or a mixed result across comps, is passed to the
		// chooser as null.
		final Set<T> ents = (val instanceof Set) ? (Set<T>) val : null;
		if (d_inverted) {
			control.setUnselectedObjs(ents);
		} else {
		    control.setValue(ents);
		}
		// Cleared after loading, so the programmatic fill does not count as a user edit.
		control.setModified(false);
	}// initFromProp()
	
	@Override
	public void setProp(Object theProp, Collection<? extends ICompElement> comps, SetChooser<T> control) {
		final Set<T> ents = d_inverted ? control.getUnselectedObjs() : control.getObjs();
		// A null set from the chooser writes nothing and records no undo entry.
		if (null == ents) { return; }
		final MerlinData data = MerlinApp.getApp().getData();
		assert (null != data);
        Undo.begin(Intl.intl("Edit Property"));
		// The old property values are recorded before the write, so undo restores them on every
		// comp.
		Undo.insertUndoEntry_propRestore(data, comps, theProp);
		setProp(theProp, comps, ents);
        Undo.end(data);
	}// setProp()
	
	@SuppressWarnings("unchecked")
    public void setProp(final Object theProp, final Collection<? extends ICompElement> comps, final Object val) {
		Composite.setProperty(theProp, val, (Collection<ICompElement>) comps);
	}
	
	/** Makes the component represent the unselected objects in the set, instead */
	private final boolean d_inverted;
}// SetPropConnection
