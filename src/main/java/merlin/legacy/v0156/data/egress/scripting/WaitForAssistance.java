package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
A wait equivalent to issuing a WAIT FOR_ASSISTANCE, but more explictly attaches to teams.
*/
public class WaitForAssistance extends AMerlinObj{
	// Constants
	private static final long serialVersionUID=1;

	/**
	Tracks what teams have privilege access to these scripts
	*/
	private static final IPropertySet.Prop<Set<AssistedEvacTeam>> TEAMS=
				new IPropertySet.Prop<>("WaitForAssistance.TEAMS",Collections.emptySet());

	/** the properties for this script*/
	private PropertySet d_props;

	/**
	Converts us to the merlin object version.
	@return
		the new world equivalent to this guy
	*/
	private Object readResolve() throws ObjectStreamException{
		// The legacy property set is the only stored state. Its TEAMS entry becomes the
		// constructor argument of the current script.
		final merlin.data.egress.scripting.WaitForAssistance scripts=
			new merlin.data.egress.scripting.WaitForAssistance(d_props.get(TEAMS));
		// The results id is copied so the replacement keeps the legacy object's id.
		scripts.setResultsId(getResultsId());

		return scripts;
	}
}
