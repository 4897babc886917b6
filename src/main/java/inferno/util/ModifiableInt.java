/*
 * Boxes a mutable int so a stored count can change without replacing its map entry.
 */
package inferno.util;

import java.io.Serializable;

/**
 * A mutable int, for counts kept in collections and updated in place.
 */
public class ModifiableInt implements Serializable {
	static final long serialVersionUID = 1L;

	public int value;

	public ModifiableInt(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
