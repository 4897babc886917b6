package merlin.data;

import merlin.Intl;

/**
 * The kind of model element an imported object is used for when generating the model.
 */
public enum ImportType {
	OBSTRUCTION(Intl.intl("Obstruction")),
	FLOOR(Intl.intl("Floor")),
	ROOM(Intl.intl("Room")),
	DOOR(Intl.intl("Door")),
	STAIR(Intl.intl("Stair")),
	RAMP(Intl.intl("Ramp")),
	ESCALATOR(Intl.intl("Escalator")),
	MOVING_WALKWAY(Intl.intl("Moving Walkway")),
	BUILDING(Intl.intl("Building")),
	IGNORED(Intl.intl("Ignored"));

	/** The name shown to the user. */
	public final String name;

	private ImportType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
