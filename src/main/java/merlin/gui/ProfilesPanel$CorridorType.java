/*
 * Two corridor kinds, stair and ramp, each carrying a localized display description.
 */
package merlin.gui;

import merlin.Intl;

public enum ProfilesPanel$CorridorType{
	STAIR(Intl.intl("Stair")), RAMP(Intl.intl("Ramp"));
	
	public final String desc;
	
	private ProfilesPanel$CorridorType(String desc) {
		this.desc = desc;
	}
}
