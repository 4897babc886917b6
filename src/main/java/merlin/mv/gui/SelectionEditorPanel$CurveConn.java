/*
 * Connects a distributed-value editor to a property of the selected elements. Editor changes that
 * pass validation go to onControlChanged. setProp writes the editor's value as one undoable edit.
 * initFromProp reads the property back, shows null when the stored value is not of the expected
 * type, and clears the control's modified flag. The connection also registers as an observer of
 * the application data's events.
 */
package merlin.mv.gui;

import java.util.Collection;

import javax.swing.JComponent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.IDistributedVal;

/** a special ASinglePropConnection specifically for handling curves. It sets up a listener 
 * on the IValEditor and forwards events to the other side and vice versa. */
public class SelectionEditorPanel$CurveConn<T extends IDistributedVal<UnitDouble>>
	extends SelectionEditorPanel$ASinglePropConnection<JComponent>
{
	private final Class<T> d_valType;
	private final IValEditor<? super T> d_editor;
	private final CompElementActions.IObjectProp<ICompElement, T> d_prop;

	public SelectionEditorPanel$CurveConn(TypedProp<T> prop, IValEditor<? super T> editor) {
		// This form takes the value class from the TypedProp and wraps the property in a DefProp.
		this(prop.type, new CompElementActions.DefProp<T>(prop), editor);
	}
	
	public SelectionEditorPanel$CurveConn(Class<T> type, CompElementActions.IObjectProp<ICompElement, T> prop,
			IValEditor<? super T> editor) {
		super(prop, editor.getComponent());
		d_valType = type;
		d_prop = prop;
		d_editor = editor;
		editor.addValueListener(e -> {
			// ignore changes that do not validate
			if(d_editor.getComponent() instanceof Validateable) {
				Validateable vd = (Validateable)d_editor.getComponent();
				// Input that fails validation is dropped here and never reaches the property.
				if(!vd.validateData(true, true))
					return;
			}
			onControlChanged();
		});
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}

	@Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
			JComponent uiControl)
	{
		T dv;
		Object val = d_prop.get(MerlinApp.getAppData(), objs);
		// Any value that is not a d_valType, including null, leaves the editor empty.
		if(d_valType.isInstance(val)) {
			dv = d_valType.cast(val);
		} else {
			dv = null;
		}
		d_editor.setValue(dv);
		// set modified
		if(uiControl instanceof Modifiable) {
			Modifiable modify = (Modifiable)uiControl;
			modify.setModified(false);
		}
	}
	
	public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
	{
		// Null values, and values of the wrong type for the editor, are ignored before any undo
		// group is opened.
		if((val == null) || !d_editor.getType().isInstance(val))
			return;

		Undo.begin(Intl.intl("Edit Property"));
		// The double cast widens the value type to Object, so the editor's value can be passed to
		// set.
		@SuppressWarnings("unchecked")
		CompElementActions.IObjectProp<ICompElement, Object> modifyProp = 
			(CompElementActions.IObjectProp<ICompElement, Object>)(CompElementActions.IObjectProp)d_prop;
		
		modifyProp.set(MerlinApp.getAppData(), objs, val);
		Undo.end(MerlinApp.getApp().getData());	
	}
	
	@Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
			JComponent uiControl)
	{
		setProp(prop, objs, (Object)d_editor.getValue());
	}

}// end new curve <-> ValEditor connection class
