package merlin.data.egress.agents;

import merlin.Intl;

/**
 * The method used for determining allowed/disallowed components.
 */
public enum OccProfile$CompRestrictions$Mode {

	/**
	 * All components are allowed/disallowed
	 */
	ALL(Intl.intl("All"), Intl.intl("Allow all components to be used.")),

	/**
	 * No components are allowed/disallowed
	 */
	NONE(Intl.intl("None"), Intl.intl("Allow no components to be used.")),

	/**
	 * A user-controlled list is used
	 */
	FROM_LIST(Intl.intl("From List..."),
			Intl.intl("Choose allowed components from a list.")),

	/**
	 * Only components that move occupants up are allowed/disallowed.
	 */
	UP_ONLY(Intl.intl("Up Only"),
			Intl.intl("Only allow components that move occupants up.")),

	/**
	 * Only components that move occupants down are allowed/disallowed.
	 */
	DOWN_ONLY(Intl.intl("Down Only"),
			Intl.intl("Only allow components that move occupants down.")),

	/**
	 * Elevators are only allowed/disallowed if they are part of a
	 * "Goto Elevator" behavior action.
	 */
	FROM_BEHAVIOR(Intl.intl("Based on Behavior"),
			Intl.intl("Only use elevators if part of a \"Goto Elevator\" behavior action."));

	/**
	 * mode.name is this UI label, while mode.name() still gives the constant's identifier.
	 */
	public final String name; //The label to use in the UI
	public final String desc; //A description of the mode

	/**
	 * Both strings pass through Intl.intl once, when the enum is first initialized, not on each
	 * use.
	 */
	OccProfile$CompRestrictions$Mode(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}
}
