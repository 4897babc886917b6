/*
 * Lists the display kinds of an egress agent. Each constant supplies a filter that decides which
 * agents get that display: HUMAN accepts every agent, and VEHICLE accepts only agents that have a
 * profile whose vehicle shape is not NONE.
 */
package merlin.mv.displays;

import java.util.function.Predicate;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

/**
 * The two ways an agent is drawn. Every agent gets a human display (which rides on its vehicle
 * shape when it has one); agents whose profile names a vehicle shape also get a vehicle display.
 */
public enum AgentDisplayType {
	HUMAN {
		@Override
		public Predicate<EgressAgent> getFilter() {
			return a -> true;
		}
	},
	VEHICLE {
		@Override
		public Predicate<EgressAgent> getFilter() {
			return a -> {
				OccProfile p = a.getProfile();
				// A missing profile means no vehicle display. The shape is compared by identity
				// with VehicleShape.NONE.
				return p != null && p.getProperty(OccProfile.PROP_VEHICLE_SHAPE) != VehicleShape.NONE;
			};
		}
	};

	/** The agents that get a display of this type. */
	public abstract Predicate<EgressAgent> getFilter();
}
