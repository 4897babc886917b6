/*
 * Editor without inputs that yields a fixed value: the constructor sets defVal as the current
 * value, loadValue ignores its input and saveValue returns that same object.
 */
package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

public class ConstValEditor<T> extends AValEditor<T> {
	private static final long serialVersionUID = 0;
	
	private final T d_defVal;
	
	public ConstValEditor(Class<T> clazz, T defVal) {
		super(clazz);
		setValue(defVal);
		d_defVal = defVal;
	}
	
	@Override public boolean isLive() {return true;}
	@Override public String formatNonLiveValue() {return "";}
	@Override public void add(GridBagHelper gbh) {}
	@Override protected void loadValue(T value) {}
	@Override protected T saveValue(Mediator mrg) {return d_defVal;}
}
