/*
 * Maps each stored attractor-restriction mode to the ObjsFilter mode of the same name, held in
 * nmode.
 */
package merlin.legacy.v0162.data.egress.agents;

import merlin.data.ObjsFilter;

public enum OccProfile$AttractorRestrictions$Mode {
	
	ALL(ObjsFilter.Mode.ALL),
	
	NONE(ObjsFilter.Mode.NONE),
	
	FROM_LIST(ObjsFilter.Mode.FROM_LIST),
	;
	
	final ObjsFilter.Mode nmode;
	
	OccProfile$AttractorRestrictions$Mode(ObjsFilter.Mode nmode) {
		this.nmode = nmode;
	}
	
}
