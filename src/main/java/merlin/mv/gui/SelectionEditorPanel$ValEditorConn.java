package merlin.mv.gui;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.swing.JComponent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Nullable;

/**
 * A property connection that uses an {@link IValEditor} UI component to interact with a {@link ICompElement}.
 */
public class SelectionEditorPanel$ValEditorConn<T, CompT extends JComponent> extends SelectionEditorPanel$ASinglePropConnection<JComponent> implements Observer
{
	/**
	 * The {@link IValEditor} that edits the property's value.
	 */
	private final IValEditor<T> d_editor;
	
	/**
	 * Constructs a connection with an IValEditor, passing <code>true</code> as <code>autoListen</code>.
	 * @param p The property to edit
	 * @param editor A {@link IValEditor} to provide for the property's editing.
	 */
	public SelectionEditorPanel$ValEditorConn(CompElementActions.IObjectProp<ICompElement, T> p, IValEditor<T> editor) {
		this(p, editor, true);
	}
	
	/**
	 * Constructs a connection with an IValEditor; <code>autoListen</code> is passed on to the super constructor.
	 */
	public SelectionEditorPanel$ValEditorConn(CompElementActions.IObjectProp<ICompElement, T> p, IValEditor<T> editor, boolean autoListen) {
		super(p, editor.getComponent(), autoListen);
		d_editor = editor;
		d_editor.addValueListener((e)->onControlChanged());
		// Registered on the data's events, so model changes also reach onControlChanged through
		// update(). The observable holds this connection for as long as it stays registered.
		MerlinApp.getApp().getData().getEvents().addObserver(this); //For when values change
	}

	/**
	 * Any notification, whatever its source or argument, is treated as if the editor changed.
	 */
	@Override
	public void update(Observable o, Object arg) {
		//masquerade as a property change
		onControlChanged();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void initFromProp(Object prop, Collection<? extends ICompElement> targets, JComponent component)
	{
		Object val = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), targets);
		
		Class<T> type = getType();
		//Values of another type are shown as null
		if (type.isInstance(val)) {
			val = type.cast(val);
		}
		else val = null;
		// After the isInstance check, val is either of type T or null.
		setEditorValue((T)val);
		
		// Only components that track a modified flag are reset.
		if (component instanceof Modifiable) {
			((Modifiable)component).setModified(false);
		}
	}
	
	protected void setEditorValue(T val) {
		d_editor.setValue(val);
	}
	
	/**
	 * Overridable. initFromProp uses this type to decide which values reach the editor.
	 */
	protected Class<T> getType() { return d_editor.getType(); }
	
	@Override
	public void setProp(Object prop, Collection<? extends ICompElement> targets, JComponent component)
	{
		@SuppressWarnings("rawtypes")
		CompElementActions.IObjectProp cprop = (CompElementActions.IObjectProp)prop;
		
		// A null commit leaves the value unchanged
		SelectionEditorPanel.setComputedPropRecursive(Intl.intl("Edit Property"), cprop, targets, data -> {
			Object tmpVal = d_editor.commit(data);
			if (tmpVal == null) return Optional.empty();
			else return Optional.of(Nullable.of(tmpVal));
		});
	}
}
