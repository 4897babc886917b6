package merlin.actions.floorextract;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Output of the extraction step. The defaults are immutable empty lists, so fill a field by
 * assigning a new collection, not by adding to the default.
 */
class ExtractResults {
	
	public Collection<? extends IEgressComp> newObjs = Collections.emptyList();
	
	/** occupant profiles requested from the building extraction step */
	public Collection<OccProfile> requestedProfiles = Collections.emptyList();
	
	/** List of (rooms, occupant count) pairs to generate occupants in after extraction */
	public List<Pair<Collection<EgressRoom>,IOccCount>> requestedOccs = Collections.emptyList();
	
	/** When set, use this Pre-Evacuation time for all rooms. */
	public IDistributedVal<UnitDouble> preEvacTime = null;
}
