/*
 * Names the three playback situations, each with a file name, a label and a description. toString
 * gives the file name.
 */
package merlin.data.animation;

import merlin.Intl;

/**
 * When an animation is played: while idling, while moving, or while turning in place.
 */
public enum AnimType {
	/**
	 * Only jsonName is fixed; the label and description are localized when the class loads.
	 */
	IDLE("idle", Intl.intl("Idle"), Intl.intl("Played while the occupant stands still.")),
	MOVE("move", Intl.intl("Move"), Intl.intl("Played while the occupant moves.")),
	PIVOT("pivot", Intl.intl("Pivot"), Intl.intl("Played while the occupant turns in place."));

	/** Name used in animation files. */
	public final String jsonName;
	public final String displayName;
	public final String description;

	private AnimType(String jsonName, String displayName, String description) {
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
	}

	/** Returns the name used in animation files. */
	@Override
	public String toString() {
		return jsonName;
	}
}
