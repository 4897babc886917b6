/*
 * Models a behavior action that immediately switches an occupant to a profile drawn from a
 * weighted urn of target profiles. The urn is its only value property, kept in a PropertySet.
 * Reads and writes go through setProperty and getProperty, which route NAME to the fixed, derived
 * name and every Prop to set and get; set raises changedEvt only when the value differs. A static
 * block registers a weak dependency from the urn to each OccProfile it holds, so a swapped
 * profile's urn entry is rewritten to the new one. clone and getRestoreObj produce the snapshot
 * that restoreFrom later copies back.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Immediately changes the occupant's profile according to a probability distribution of target profiles.
 */
public class ChangeProfile extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	private static final long serialVersionUID = 1;

	// =================================================================================================================
	// STATIC PROPERTIES
	// =================================================================================================================

	public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>buildGeneric(
			"ChangeProfile.PROFILE_DIST",
			IUrn.class, null, Intl.intl("Target Profiles"),
			"")
		.attrMarkScenarioSupported()
		.attrFormatValue(u -> u.format2(OccProfile::getName))
		.attrToProp();

	/**
	 * Lists NAME and the urn property as this action's properties. getAllLocalProperties and
	 * getPropTypes both hand out this one table, and takeDepSnapshot asks it to record
	 * dependencies.
	 */
	@SuppressWarnings("unchecked")
	public static final PropertyDefs<ChangeProfile> PROP_TYPES = new PropertyDefs<>(ChangeProfile.class, Collections.emptyList(),
			NAME,
			PROP_PROFILE_DIST);

	/**
	 * Holds the Prop fields that getAllDeclaredPublicStaticProps returns for this class;
	 * restoreFrom iterates over exactly this list when copying state.
	 */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfile.class);

	static {
		// A removed target profile is replaced by NO_CHANGE in the distribution.
		PROP_TYPES.registerDependency(PROP_PROFILE_DIST, Dependencies.newDependency(PROP_PROFILE_DIST, DLink.WEAK, OccProfile.class,
				(data, destCell, urn) -> urn.stream(),
				Predicates.alwaysTrue(),
				(data, destCell, urn, od, nd) -> Dependencies.replaceUrnValue(urn,
						(OccProfile)od,
						(OccProfile)(nd != null ? nd : data.profiles.NO_CHANGE))));
	}

	// =================================================================================================================
	// PRIVATE VARIABLES
	// =================================================================================================================

	private PropertySet d_props = new PropertySet();

	// =================================================================================================================
	// CONSTRUCTORS
	// =================================================================================================================

	public ChangeProfile(IUrn<OccProfile> targetProfilesMap)
	{
		// Goes through setProperty and then set, so changedEvt fires when the urn differs from the
		// stored value; a null urn equals the null default and is skipped.
		setProperty(PROP_PROFILE_DIST, targetProfilesMap);
	}

	// =================================================================================================================
	// MANDATORY INTERFACE IMPLEMENTATION : ICompElement
	// =================================================================================================================

	@Override
	public Object clone()
	{
		// The copy gets an urn built by UrnUtil.newUrn from this urn's weights instead of the same
		// urn reference. A null urn is passed on as null, and since the name is derived, nothing
		// else needs copying.
		IUrn<OccProfile> urn = get(PROP_PROFILE_DIST);
		if (urn != null)
		{
			urn = UrnUtil.newUrn(urn.getWeights());
		}

		return new ChangeProfile(urn);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreFrom(Object restoreObj)
	{
		// Anything that is not a ChangeProfile, including null, is ignored and leaves this object
		// unchanged.
		ChangeProfile that = restoreObj instanceof ChangeProfile ? (ChangeProfile) restoreObj : null;
		if (that == null)
		{
			return;
		}

		// Set the change profile properties.

		pauseUpdates();

		// Values are written straight into d_props rather than through set, so no changedEvt is
		// raised per property; the copying runs between pauseUpdates and resumeUpdates.
		for (Prop key : ALL_PROPS)
		{
			d_props.setIfNotDefault(key, that.d_props.get(key));
		}

		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot has its own property set, so later calls to set on this action do not
		// change what restoreFrom will copy back from it.
		return clone();
	}

	@Override
	public PropertyDefs<ChangeProfile> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Set<Object> getPropTypes(int context)
	{
		return PROP_TYPES.props();
	}

	/**
	 * Implementation of the setProperty method for NAME and Prop
	 *
	 * @param propertyName the name of propery to set.
	 * @param value new value of property
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object propertyName, T value)
	{
		// NAME goes to setName, which ignores it; keys that are neither NAME nor a Prop are
		// dropped silently.
		if (propertyName == NAME)
		{
			setName((String) value);
		}
		else if (propertyName instanceof Prop)
		{
			set((Prop<T>) propertyName, value);
		}
	}

	/**
	 * Implementation of the getProperty method for NAME and Prop
	 *
	 * @param propertyName the name of propery to get.
	 */
	@Override
	public Object getProperty(Object propertyName)
	{
		if (propertyName == NAME)
		{
			return getName();
		}
		if (propertyName instanceof Prop)
		{
			return get((Prop<?>)propertyName);
		}
		// Keys that are neither NAME nor a Prop report NOT_SUPPORTED rather than null, so callers
		// can tell an unsupported key from an unset value.
		return ICompElement.NOT_SUPPORTED;
	}

	public <T> void set(Prop<T> propType, T value)
	{
		// Comparing first means reassigning an equal urn stores nothing and raises no changedEvt.
		if (!Objects.equals(value, d_props.get(propType)))
		{
			d_props.setIfNotDefault(propType, value);
			changedEvt(propType);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> propType)
	{
		return (T)d_props.get(propType);
	}

	@Override
	public void setName(String newName)
	{
		// Do nothing. We do not allow the user change the name of this behavior action.
	}

	@Override
	public boolean isSetNameSupported()
	{
		return false;
	}

	@Override
	public String getName()
	{
		Set<OccProfile> profiles = getAllTargetProfiles();
		// A distribution naming exactly one profile, say only profile A, yields Change Profile
		// <A>. An empty or missing urn, or two or more profiles, fall back to the plain title.
		return profiles.size() == 1 ? String.format(Intl.intl("Change Profile <%s>"), profiles.iterator().next().getName())
				: Intl.intl("Change Profile");
	}

	// =================================================================================================================
	// MANDATORY INTERFACE IMPLEMENTATION : IBehaviorAction
	// =================================================================================================================

	/** @see IBehaviorAction#mustBeLast() */
	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	/** @see IBehaviorAction#isTerminal() */
	@Override
	public boolean isTerminal()
	{
		return false;
	}

	/** @see IBehaviorAction#isImmediate() */
	@Override
	public boolean isImmediate()
	{
		return true;
	}

	// =================================================================================================================
	// MANDATORY HELPER METHODS IMPLEMENTATION : IBehaviorAction
	// =================================================================================================================

	/**
	 * Returns the profiles of the target distribution, or an empty set if there is none.
	 */
	public Set<OccProfile> getAllTargetProfiles()
	{
		IUrn<OccProfile> profileDist = get(PROP_PROFILE_DIST);
		// The weight map's key set is wrapped read-only, so callers cannot add or drop profiles
		// through the returned set.
		return profileDist != null ? Collections.unmodifiableSet(profileDist.getWeights().keySet()) : Collections.emptySet();
	}

	public void takeDepSnapshot(DepList<MerlinData> snapshot)
	{
		// Delegates to PROP_TYPES, which walks the dependencies registered in the static block for
		// this instance's properties.
		PROP_TYPES.takeDepSnapshot(this, snapshot);
	}

	private int surrogateHashCode()
	{
		int hash = 7;
		// Seeds with 7 and folds in theUtil's hash of the urn using the multiplier 31, so only the
		// urn contributes, matching the single property cyclicEquals compares.
		hash = 31 * hash + theUtil.hashCode(getProperty(PROP_PROFILE_DIST));
		return hash;
	}

	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> pairsSeen)
	{
		if (obj == this)
		{
			return true;
		}
		// Requires an exact class match, so a subclass instance never equals a ChangeProfile here.
		if (obj == null || this.getClass() != obj.getClass())
		{
			return false;
		}
		ChangeProfile that = (ChangeProfile) obj;
		// pairsSeen is handed on to theUtil.equal, which receives the pairs already visited in
		// this cyclic comparison.
		return theUtil.equal(get(PROP_PROFILE_DIST), that.get(PROP_PROFILE_DIST), pairsSeen);
	}
}
