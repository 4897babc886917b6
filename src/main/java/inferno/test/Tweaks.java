/*
 * Defines simulation variants as ITweak objects that set parameters on a KB and on a MerlinData
 * before a run, and each variant's toString gives its VariantId label. SfpeMode turns off inertia,
 * reactive steering and collision handling, drives velocity and door flow from density, caps
 * specific flow at 1.32 and enables door queues. SteeringMode sets the opposite and removes the
 * cap. SteeringPlusMode reuses the steering settings but restores the 1.32 cap and door queues.
 * Unchanged modifies neither object and only reports a label.
 */
package inferno.test;

import inferno.sim.KB;

import merlin.data.MerlinData;
import merlin.data.SimParams;

public class Tweaks {
    /**
     * Shared instances; apart from Unchanged's id the tweak classes hold no fields, so one
     * instance can be applied to any number of runs.
     */
    public static final ITweak SFPE_MODE = new SfpeMode();
    public static final ITweak STEERING_MODE = new SteeringMode();
    public static final ITweak STEERING_PLUS_MODE = new SteeringPlusMode();
    public static final ITweak NOCHANGE_SFPE = new Unchanged(VariantId.SFPE);
    public static final ITweak NOCHANGE_STEERING = new Unchanged(VariantId.STEERING);
    public static final ITweak NOCHANGE_STEERING_FLOWLIMIT = new Unchanged(VariantId.STEERING_FLOWLIMIT);

	public interface ITweak {
		/**
		 * Performs changes on the KB-object
		 * @param kb
		 */
		public void tweak(KB kb);
		
		/**
		 * Perform changes on the MerlinData object. 
		 * @param md
		 */
		public void tweak(MerlinData md);
	}

	static class SfpeMode implements ITweak {
		@Override
		public void tweak(KB kb) {
			kb.getParams().inertia = false;
			kb.getParams().vel_from_density = true;
			kb.getParams().reactive_steering = false;
			kb.getParams().handle_collisions = false;
			kb.getParams().door_flow_from_density = true;
			kb.getParams().specific_flowrate_max = 1.32;
			kb.getParams().dt_snapshot = 0;
		}
		
		@Override
		public void tweak(MerlinData dat) {
			dat.simParams.set(SimParams.USE_DOOR_QUEUES, true);
		}
		
		@Override
		public String toString() {
			return VariantId.SFPE.value;
		}
	}

	static class SteeringMode implements ITweak {
		@Override
		public void tweak(KB kb) {
			kb.getParams().inertia = true;
			kb.getParams().vel_from_density = false;
			kb.getParams().reactive_steering = true;
			kb.getParams().handle_collisions = true;
			kb.getParams().door_flow_from_density = false;
			// An infinite maximum leaves the specific flow rate unbounded in steering mode.
			kb.getParams().specific_flowrate_max = Double.POSITIVE_INFINITY;
			kb.getParams().dt_snapshot = 0;
		}
		
		@Override
		public void tweak(MerlinData dat) {
			dat.simParams.set(SimParams.USE_DOOR_QUEUES, false);
		}
		
		@Override
		public String toString() {
			return VariantId.STEERING.value;
		}
	}

	static class SteeringPlusMode extends SteeringMode {
		@Override
		public void tweak(KB kb) {
			// Applies every steering setting first and then overrides only the flow cap, so later
			// edits to SteeringMode carry over here except for specific_flowrate_max.
			super.tweak(kb);
			kb.getParams().specific_flowrate_max = 1.32;
		}
		
		@Override
		public void tweak(MerlinData dat) {
			// Does not call super, so door queues stay enabled, unlike in SteeringMode.
			dat.simParams.set(SimParams.USE_DOOR_QUEUES, true);
		}
		
		@Override
		public String toString() {
			return VariantId.STEERING_FLOWLIMIT.value;
		}
	}

	public static class Unchanged implements ITweak {
	    
	    private final VariantId d_variantId;
		
		public Unchanged(VariantId id) {
			d_variantId = id;
		}
		
		@Override
		public void tweak(MerlinData dat) {}
		
		@Override
		public void tweak(KB kb) {}
		
		@Override
		public String toString() {
			// The label comes only from the id given at construction; a null id makes this throw
			// NullPointerException.
			return d_variantId.value;
		}
	}

	public enum VariantId {
		SFPE("SFPE"),
		STEERING("STEERING"),
		STEERING_FLOWLIMIT("STEERING-FSMAX");
		
		/**
		 * The label returned by the tweaks' toString; for STEERING_FLOWLIMIT it differs from the
		 * constant name.
		 */
		final String value;
		
		VariantId(String id) {
			this.value = id;
		}
	}
}
