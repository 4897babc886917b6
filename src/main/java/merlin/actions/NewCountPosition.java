/*
 * Choices for which selected occupants survive a population reduction, each with a translated
 * label.
 */
package merlin.actions;

import merlin.Intl;

enum NewCountPosition {
	RANDOM(Intl.intl("Random")),
	FRONT(Intl.intl("First items in selection")),
	BACK(Intl.intl("Last items in selection"));


	public final String	desc;

	private NewCountPosition(final String desc) {
		this.desc = desc;
	}
}
