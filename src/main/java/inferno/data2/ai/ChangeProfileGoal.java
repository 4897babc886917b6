package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.stat.IUrn;

/**
 * Immediate goal that switches the occupant to a profile sampled from an {@link IUrn}
 * of potential destination profiles, applying only the properties accepted by the
 * property filter.
 *
 * Uses {@link #getFutureProfileValues(Set, OccProfileSim$IOccProp, Consumer)}
 * to report the property values the occupant may take on after the change.
 */
public class ChangeProfileGoal implements IIdleGoal, Serializable{
	/**
	 * Goals are compared with equals and hashCode, so the filter and the urn must also give value
	 * equality for two equal goals to match.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Property filter that rejects the initial orientation, remove-when-finished
	 * and reaction time properties.
	 */
	public static final Predicate<Object> UI_PROP_FILTER = 
			Filters.reject(
					OccProfileSim.PROP_INIT_ORIENT.key,
					OccProfileSim.PROP_REMOVE_WHEN_FINISHED.key,
					OccProfileSim.PROP_REAC_TIME.key);

	final Predicate<Object> d_propFilter;

	private IUrn<OccProfileSim> d_profiles;

	public ChangeProfileGoal(Predicate<Object> propFilter, IUrn<OccProfileSim> profiles) {
		d_propFilter = propFilter;
		d_profiles = profiles;
	}

	@Override
	public boolean equals(Object thatobj) {
		if (thatobj == this) return true;
		// An exact class match is required, so a subclass instance never equals this class.
		if (thatobj == null || !thatobj.getClass().equals(getClass())) return false;
		ChangeProfileGoal that = (ChangeProfileGoal)thatobj;
		return d_propFilter.equals(that.d_propFilter)
				&& d_profiles.equals(that.d_profiles);
	}

	@Override
	public int hashCode() {   
		// The fixed constant is XORed with a hash of the same two fields equals compares, so equal
		// goals hash alike.
		return 0x57239a ^ Objects.hash(d_propFilter, d_profiles); 
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent owner) {
		return new ChangeProfileGoal$ChangeProfileGoalInstance(this);
	}

	/**
	 * @return {@link OccProfileSim} sampled from the profile {@link IUrn}.
	 */
	public OccProfileSim getSampledProfile(Random rand) {
		return d_profiles.getValue(rand);
	}

	/**
	 * @return The profile {@link IUrn} the target profile is sampled from.
	 */
	public IUrn<OccProfileSim> getProfileUrn() {
		return d_profiles;
	}


	/** @return The property filter that selects which profile properties
	 * are applied to the occupant.
	 */
	public Predicate<Object> getPropFilter() {
		return d_propFilter;
	}
	
	/**
	 * @return Unmodifiable set of all potential profiles this
	 * may transition to.
	 */
	public Set<OccProfileSim> getAllTargetProfiles() {
		// Holds every profile keyed in the urn's weights, including ones marked no-change.
		return Collections.unmodifiableSet(d_profiles.getWeights().keySet());
	}

	@Override
	public <T> void getFutureProfileValues(Set<? super BehaviorSim> behaviors,
			OccProfileSim$IOccProp<T> propType, Consumer<? super T> valuesOut) {
		// Profiles marked no-change are skipped because sampling one leaves the occupant's
		// properties untouched. The behaviors argument is ignored.
		for (OccProfileSim target : d_profiles.getWeights().keySet()) {
			if(target.getProperty(OccProfileSim.PROP_NO_CHANGE).booleanValue()){continue;}
			valuesOut.accept(target.getProp(propType));
		}
	}


	@Override
	public void getReferencedProfiles(Set<? super BehaviorSim> behaviorsOut, Consumer<? super OccProfileSim> profilesOut) {
		 d_profiles.getWeights().keySet().forEach(profilesOut);
	}
	
	@Override
	public void getTagRefs(Consumer<? super Tag> tagsOut) {
		// Flattens each profile's tag property into its tag sets, then into single tags.
		d_profiles.stream()
		.flatMap(p -> p.getProp(OccProfileSim.PROP_TAGS).stream())
		.flatMap(tagSet -> tagSet.stream())
		.forEach(tagsOut);
	}
}
