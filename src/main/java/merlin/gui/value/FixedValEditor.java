/*
 * Provides an editor with no controls that always saves the value fixed at construction and
 * ignores loaded values. Function1dEditorFactory uses it for the null choice and for predefined
 * functions.
 */
package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

public class FixedValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = -5064462759670817961L;

	private final T d_value;

	public FixedValEditor(Class<T> clazz, T value) {
		super(clazz);
		d_value = value;
	}
	
	@Override
	public boolean isLive() {
		return true;
	}
	
	@Override
	public String formatNonLiveValue() {
		return "";
	}
	
	@Override
	public void add(GridBagHelper gb) {}

	@Override
	protected void loadValue(T v) {}

	@Override
	protected T saveValue(Mediator med) {
		return d_value;
	}
}
