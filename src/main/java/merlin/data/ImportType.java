/*
 * Lists the roles an imported object can take when the model is generated. Each role has a
 * localized name and description fixed at class load, and toString returns the name, so lists show
 * it directly.
 */
package merlin.data;

import merlin.Intl;

/**
 * The kind of model element an imported object is used for when generating the model.
 */
public enum ImportType {
	/**
	 * The order of declaration sets the ordinal and the order of values().
	 */
	OBSTRUCTION(Intl.intl("Obstruction"), Intl.intl("Blocks movement; no walkable space is generated from it.")),
	FLOOR(Intl.intl("Floor"), Intl.intl("Walkable surface from which rooms are generated.")),
	ROOM(Intl.intl("Room"), Intl.intl("Defines a room and its properties, such as occupants.")),
	DOOR(Intl.intl("Door"), Intl.intl("Generates a door.")),
	STAIR(Intl.intl("Stair"), Intl.intl("Generates a stair.")),
	RAMP(Intl.intl("Ramp"), Intl.intl("Generates a ramp.")),
	ESCALATOR(Intl.intl("Escalator"), Intl.intl("Generates an escalator.")),
	MOVING_WALKWAY(Intl.intl("Moving Walkway"), Intl.intl("Generates a moving walkway.")),
	BUILDING(Intl.intl("Building"), Intl.intl("Defines building-wide properties, such as profiles.")),
	IGNORED(Intl.intl("Ignored"), Intl.intl("Not used when generating the model."));

	/** The name shown to the user. */
	public final String name;
	/** The description shown to the user. */
	public final String desc;

	private ImportType(String name, String desc) {
		// This field holds the localized label. Enum.name() is separate and still returns the
		// identifier, such as FLOOR.
		this.name = name;
		this.desc = desc;
	}

	@Override
	public String toString() {
		// The text changes with language, so it is not a stable key for storing; name() or the
		// ordinal is.
		return name;
	}
}
