// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;

/** An int that lambdas and callees can change. */
public class MutableInt implements Serializable {
	static final long serialVersionUID = 1L;

	public int val;

	public MutableInt() {
		this(0);
	}

	public MutableInt(int val) {
		this.val = val;
	}

	public void set(int val) {
		this.val = val;
	}

	/** Returns the value, then adds one. */
	public int postInc() {
		return val++;
	}

	/** Adds one, then returns the value. */
	public int preInc() {
		return ++val;
	}

	@Override
	public String toString() {
		return Integer.toString(val);
	}
}
