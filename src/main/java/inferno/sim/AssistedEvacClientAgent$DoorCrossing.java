/*
 * Records, for each formation member, whether it has passed through a door in one direction.
 * Members start as not crossed and are then set or cleared one crossing event at a time. The
 * record is finished when every member is crossed or every member is back. With no members, both
 * checks return true.
 */
package inferno.sim;

import inferno.data2.DoorDir;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

class AssistedEvacClientAgent$DoorCrossing implements Serializable {
	static final long serialVersionUID = 1l;
	private HashMap<OccAgent, Boolean> passedThrough = new HashMap<OccAgent, Boolean>();
	DoorDir doorDir;
	
	/**
	 * A member listed more than once collapses to a single map entry.
	 */
	public AssistedEvacClientAgent$DoorCrossing(List<OccAgent> crossMembers, DoorDir doorDir) {
		this.doorDir = doorDir;
		for (OccAgent occAgent : crossMembers) {
			passedThrough.put(occAgent, false);
		}
	}
	
	public boolean allCrossed() {
		for(Boolean item : passedThrough.values())
		{	
			if(!item)
				return false;
		}
		return true;
	}

	public boolean allBackedUp() {
		for(Boolean item : passedThrough.values())
		{	
			if(item)
				return false;
		}
		return true;
	}
	
	/**
	 * An agent not in the starting list gets a new entry here, so it also counts toward both
	 * checks.
	 */
	public void addCrossing(OccAgent o) {
		passedThrough.put(o, true);
	}
	public void removeCrossing(OccAgent o) {
		passedThrough.put(o, false);
	}
}
