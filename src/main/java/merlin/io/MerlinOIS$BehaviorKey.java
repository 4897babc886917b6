/*
 * Value key pairing a set of exit doors with a delay distribution, so that equal pairs map to one
 * hash entry.
 */
package merlin.io;

import java.util.Set;

import merlin.data.egress.geom.EgressDoor;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

class MerlinOIS$BehaviorKey {
	
	public final Set<EgressDoor> exits;
	public final IDistributedVal<UnitDouble> delay;
	
	
	public MerlinOIS$BehaviorKey(Set<EgressDoor> exits, IDistributedVal<UnitDouble> delay) {
		this.exits = exits;
		this.delay = delay;
	}
	
	
	@Override
	public int hashCode() {
		// Consistent with equals, since both use only exits and delay.
		return 2244410 + exits.hashCode() + delay.hashCode();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) { return true; }
		if (!(obj instanceof MerlinOIS$BehaviorKey sc)) { return false; }
		return exits.equals(sc.exits) && delay.equals(sc.delay);
	}
	
	
}
