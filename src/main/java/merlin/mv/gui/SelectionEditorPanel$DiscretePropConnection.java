/*
 * Connects a single-object chooser to a property of the selected elements. Observer notifications
 * from the chooser call onControlChanged. setProp records the elements' prior values and writes
 * the chosen object to all of them inside one undo group. initFromProp shows the common value, or
 * nothing when the values differ or the property is not supported.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.DiscreteChooser;

import thunderheadeng.util.PropValue;

class SelectionEditorPanel$DiscretePropConnection<T extends IMerlinObj> extends SelectionEditorPanel$ASinglePropConnection<DiscreteChooser<T>> {

	public SelectionEditorPanel$DiscretePropConnection(Object p, DiscreteChooser<T> control) {
		super(p, control);
		control.getComm().addObserver(new Observer() {public void update(Observable o, Object arg)
		{
			onControlChanged();
		}});
	}

	@Override public void setProp(Object p, Collection<? extends ICompElement> objs,
			DiscreteChooser<T> control)
	{
		// get the selected object
		T obj = control.getObj();
		// With no object chosen, nothing changes and no undo entry is made.
		if(obj == null)
			return;
	
		// record undo state, then set the property on all objects
		MerlinData data = MerlinApp.getApp().getData();
		assert data != null;
		Undo.begin(Intl.intl("Edit Property"));
		// Recording has to come before setProperty so that the entry captures the old values.
		Undo.insertUndoEntry_propRestore(data, objs, p);
		Composite.setProperty(p, obj, objs);
		Undo.end(data);		
	}

	@Override public void initFromProp(Object prop,
			Collection<? extends ICompElement> objs, DiscreteChooser<T> control) {
		Object ex = Composite.getProperty(prop, objs);
		@SuppressWarnings("unchecked")
		T roomMaterial = (ex.equals(ICompElement.NON_UNIFORM) || ex.equals(ICompElement.NOT_SUPPORTED))
			? null : (T)ex;
		control.setObj(PropValue.of(roomMaterial));
		control.setModified(false);
	}

}
