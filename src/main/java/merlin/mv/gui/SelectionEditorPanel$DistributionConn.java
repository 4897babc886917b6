/*
 * Every value change in the editor triggers onControlChanged. setProp takes the editor's IUrn
 * value and passes it, with the caller's message, to setPropRecursive. initFromProp reads the
 * property for the selection and shows it only if it is an IUrn, otherwise clears the editor, and
 * then resets the modified flag.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;

/** Connects an AValEditor and a IUrn object property */
public class SelectionEditorPanel$DistributionConn<T> extends SelectionEditorPanel$ASinglePropConnection<AValEditor<IUrn<T>>> {
	
	/**
	 * Message handed to setPropRecursive on every write; it is supplied by the constructor.
	 */
	private final String setPropMsg;
	
	public SelectionEditorPanel$DistributionConn(Object prop, AValEditor<IUrn<T>> control, String setPropMsg) {
		super(prop, control);

		this.setPropMsg = setPropMsg;
		control.addValueListener(e ->
		{
			onControlChanged();
		});
	}

	@SuppressWarnings("unchecked")
	@Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
			AValEditor<IUrn<T>> control)
	{
		IUrn<T> val = control.getValue();
		// No null check is made here, so an empty editor passes null on.
		SelectionEditorPanel.setPropRecursive(setPropMsg, (CompElementActions.IObjectProp<ICompElement, Object>)prop, objs, val);
	}

	@SuppressWarnings("unchecked")	
	@Override
	public void initFromProp(Object prop,
			Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> control) {
		CompElementActions.IObjectProp<ICompElement, Object> gProp =
			(CompElementActions.IObjectProp<ICompElement, Object>)prop;
		MerlinData senario = MerlinApp.getApp().getData();
		Object prpVal = gProp.get(senario, objs);
		if(prpVal instanceof IUrn) {
			control.setValue((IUrn<T>)prpVal);
		} else {
			control.setValue(null);
		}
		control.setModified(false);
	}
}
