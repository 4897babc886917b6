/*
 * Links a colour button to a colour property of the selected objects. The button notifies this
 * connection as an Observer, which forwards changes to onControlChanged. initFromProp loads the
 * shared value, and setProp writes the button's colour back to every object.
 */
package merlin.mv.gui;

import java.awt.Color;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.colorscheme.ColorButton;

class SelectionEditorPanel$ColorConn extends SelectionEditorPanel$ASinglePropConnection<ColorButton> implements Observer {
	public SelectionEditorPanel$ColorConn(final ColorButton control) {
		// Without an explicit key the connection edits MerlinData.COLOR.
		this(control, MerlinData.COLOR);
	}

	public SelectionEditorPanel$ColorConn(final ColorButton colour, final Object _propKey) {
		super(new CompElementActions.DefProp<Object>(_propKey), colour);
		// Registering as observer makes the button's changes reach update and so onControlChanged.
		colour.addObserver(this);
	}

	public void update(final Observable observable, final Object arg) {
		onControlChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initFromProp(final Object _propKey, final Collection<? extends ICompElement> objs,
			final ColorButton control) {

		// Populate components with object data
		final CompElementActions.IObjectProp<ICompElement,Object> prop = (CompElementActions.IObjectProp<ICompElement,Object>)_propKey;
		// A null value shows white, a Color shows itself, and any other result, such as a
		// mixed-value marker, gives the button a null colour.
		final Object v = prop.get(MerlinApp.getApp().getData(), objs);

		// Set component value
		if (v == null)
			control.setColor(Color.WHITE);
		else if (v instanceof Color)
			control.setColor((Color)v);
		else
			control.setColor(null);
		// Loading a value is not a user edit, so the modified flag is cleared.
		control.setModified(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setProp(final Object _propKey,
			final Collection<? extends ICompElement> objs, final ColorButton control) {

		// Store to object
		final Color colour = control.getColor();
		// A null button colour, as after loading mixed values, writes nothing and leaves each
		// object's colour as it was.
		if (colour != null)
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Color"),
				(CompElementActions.IObjectProp<ICompElement,Color>)_propKey, objs, colour);
	}
}
