/*
 * Lists the move directions, each with a file name and a localized label. opposite pairs them up,
 * and toString gives the file name.
 */
package merlin.data.animation;

import merlin.Intl;

/**
 * A direction of motion, relative to the occupant, for which a move animation is used.
 */
public enum AnimDirection {
	/**
	 * jsonName is the same in every language; displayName is localized at class load.
	 */
	FORWARD("forward", Intl.intl("Forward")),
	BACKWARD("backward", Intl.intl("Backward")),
	LEFT("left", Intl.intl("Left")),
	RIGHT("right", Intl.intl("Right")),
	UP("up", Intl.intl("Up")),
	DOWN("down", Intl.intl("Down"));

	/** Name used in animation files. */
	public final String jsonName;
	public final String displayName;

	private AnimDirection(String jsonName, String displayName) {
		this.jsonName = jsonName;
		this.displayName = displayName;
	}

	/** Returns the opposite direction (forward/backward, left/right, up/down). */
	public AnimDirection opposite() {
		switch (this) {
			case FORWARD: return BACKWARD;
			case BACKWARD: return FORWARD;
			case LEFT: return RIGHT;
			case RIGHT: return LEFT;
			case UP: return DOWN;
			// The default case covers only DOWN, since every other constant has a case above it.
			default: return UP;
		}
	}

	@Override
	public String toString() {
		// Returns the file name, not the label shown to the user.
		return jsonName;
	}
}
