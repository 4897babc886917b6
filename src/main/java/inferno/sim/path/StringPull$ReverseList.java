/*
 * Presents a list in reverse order as a view without copying; index 0 maps to the base list's last
 * element, and changes to the base show through.
 */
package inferno.sim.path;

import java.util.AbstractList;
import java.util.List;

class StringPull$ReverseList<T> extends AbstractList<T> {
	private final List<T> d_baseList;  // reference
	
	public StringPull$ReverseList(List<T> i_baseList) {
		this.d_baseList = i_baseList;
	}
	
	@Override
	public T get(final int i_index) {
		return d_baseList.get(d_baseList.size() - i_index - 1);
	}

	@Override
	public int size() {
		return d_baseList.size();
	}
}
