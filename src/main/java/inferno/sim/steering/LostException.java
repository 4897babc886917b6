/*
 * Checked exception that seek-curve generation throws when no way leads to the target.
 */
package inferno.sim.steering;

/**
 * Thrown when an agent's steering cannot find its way: no path leads to its target from where it
 * stands.
 */
public class LostException extends Exception {
	private static final long serialVersionUID = 1L;

	public LostException() {
		super("Agent could not find a path to its target");
	}
}
