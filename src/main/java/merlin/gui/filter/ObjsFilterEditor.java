/*
 * Wraps an ObjsFilterEditorComponents as a value editor for ObjsFilter and delegates layout,
 * loading, saving and text formatting to it. Each touch from the components' Comm either
 * recomputes the value when live or signals a non-live edit.
 */
package merlin.gui.filter;

import merlin.data.ObjsFilter;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

public class ObjsFilterEditor<T> extends AValEditor<ObjsFilter<T>>
{
	private static final long serialVersionUID = 1L;
	
	private ObjsFilterEditorComponents<T> d_ar;
	
	public ObjsFilterEditor(ObjsFilterEditorComponents<T> ar) {
		super(ObjsFilter.class);
		d_ar = ar;
		
		GridBagHelper gbh = new GridBagHelper(this);
		add(gbh);
		
		d_ar.getComm().addObserver((o, arg) -> {
			if (isLive()) {
				updateValue();
			} else {
				fireNonLiveValueEdited();
			}
		});
		
		// Pushes the editor's current value into the widgets once the observer is wired.
		ObjsFilter<T> oldValue = getValue();
		loadValue(oldValue);
	}
	
	@Override
	public boolean isLive() {
		return d_ar.isLive();
	}
	
	@Override
	public String formatNonLiveValue() {
		return d_ar.formatNonLiveValue();
	}
	
	@Override
	public void add(GridBagHelper gbh) {
		d_ar.addToLayout(gbh);
	}
	
	@Override
	protected void loadValue(ObjsFilter<T> value) {
		d_ar.setValue(value);
	}
	
	@Override
	protected ObjsFilter<T> saveValue(Mediator mediator) {
		// Without a mediator the widgets are read as they are; with one, the chooser is committed
		// first and a failed commit yields null.
		if (mediator == null) {
			return d_ar.getValue();
		}
		return d_ar.commitValue(mediator);
	}
}
