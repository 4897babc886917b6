/*
 * An enum with one constant, naming how idle loops start, with a file name, label and description.
 * toString gives the file name.
 */
package merlin.data.animation;

import merlin.Intl;

/**
 * How an idle animation is started and looped.
 */
public enum IdlePlayback {
	/**
	 * RANDOMIZE is the only mode, so values() has exactly one entry.
	 */
	RANDOMIZE("randomize", Intl.intl("Randomize"), Intl.intl("Each occupant starts the loop at a random time."));

	/** Name used in animation files. */
	public final String jsonName;
	public final String displayName;
	public final String description;

	private IdlePlayback(String jsonName, String displayName, String description) {
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
	}

	@Override
	public String toString() {
		return jsonName;
	}
}
