/*
 * Describes a template for movement groups of occupants: its properties set how many members a
 * group gets, either as one pair of preferred and minimum count curves or as counts given per
 * occupant profile, plus an optional leader profile. Callers pass a random source to
 * getGroupCreationData to get the limits for one group. In per-profile mode each profile's counts
 * are sampled once and summed into constant curves. Each template also hands out group names built
 * from its own name plus "_", and the name generator follows renames and is rebuilt for clones.
 * OccGroupTypeComp holds templates and keeps an "Ungrouped" template with one preferred member in
 * its own field.
 */
package merlin.data;

import static merlin.Intl.intl;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.egress.agents.OccProfile;
import merlin.data.property.CompositeProp;
import merlin.data.property.CompositeProps;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

public class OccGroupTypeObj extends OccGroupObj implements Serializable, IDirectDependent<MerlinData>, ISurrogate
{
	static final long		serialVersionUID = 1l;

	public static final DisplayProp<ICurve>		PROP_MIN_NUMBER_OF_MEMBERS		 = DisplayProps.build("OccGroupObj.MIN_NUMBER_OF_MEMBERS", ICurve.class,new ConstantCurve(new UnitDouble(1, Unit.ONE)), intl("Min Number of Members"), "").attrMarkScenarioSupported().attrToProp();
	public static final DisplayProp<ICurve>		PROP_PREF_NUMBER_OF_MEMBERS		 = DisplayProps.build("OccGroupObj.PREF_NUMBER_OF_MEMBERS", ICurve.class,new ConstantCurve(new UnitDouble(2, Unit.ONE)), intl("Number of Members"), "").attrMarkScenarioSupported().attrToProp();
	public static final DisplayProp<Boolean>	PROP_ALLOW_SMALLER_GROUPS		 = DisplayProps.build("OccGroupObj.ALLOW_SMALLER_GROUPS", true, intl("Allow Smaller Groups"), "").attrMarkScenarioSupported().attrToProp();
	public static final IPropertySet.Prop<Boolean>		PROP_USE_EXACT_DIST_CALCULATION	= new IPropertySet.Prop<Boolean>("OccGroupObj.USE_EXACT_DIST_CALCULATION",	true);
	public static final IPropertySet.Prop<UnitDouble>	PROP_HEIGHT_MULTIPLIER			 = new IPropertySet.Prop<UnitDouble>("OccGroupObj.HEIGHT_MULTIPLIER",	new UnitDouble(10.0, Unit.ONE));

	/**
	 * Per-profile count settings keyed by profile; getGroupCreationData, getAllProfiles and
	 * mightCreateNonSingularGroups read them only when PROP_SPECIFY_PROFILES is true.
	 */
	public static final DisplayProp<Map<OccProfile, GroupCreationDataObj>>	PROP_PROFILE_DATA =
		DisplayProps.<Map<OccProfile, GroupCreationDataObj>>buildGeneric("OccGroupObj.PROFILE_DATA", Map.class, DisplayProps.emptyMap(OccProfile.class, GroupCreationDataObj.class), intl("Number of Members per Profile"), "").attrMarkScenarioSupported()
		.attrFormatValue(map -> formatProfileData(map))
		.attrToProp();
	public static final DisplayProp<Boolean>				PROP_SPECIFY_PROFILES	 = DisplayProps.build("OccGroupObj.SPECIFY_PROFILES", false, intl("Specify Number of Members per Profile"), "").attrMarkScenarioSupported().attrToProp();
	public static final DisplayProp<OccProfile>				PROP_LEADER_PROFILE	 =
		DisplayProps.<OccProfile>build("OccGroupObj.LEADER_PROFILE", OccProfile.class, null, intl("Leader's Profile"), 
			"<html>" + String.format(intl("Profile of the groups' leader. This option is enabled only if <b>%s</b> and <b>%s</b> are selected."), intl("Follow Leader"), intl("Specify Number of Members per Profile")+"</html>"))
		.attrMarkScenarioSupported()
		.attrFormatValue(profile->profile!=null?profile.getName():intl("[any]"))
		.attrToProp();
	/**
	 * The property set is this class's own public static properties, the parent's except
	 * PROP_GROUP_LEADER, and the tags property.
	 */
	public static final PropertyDefs<OccGroupTypeObj> PROP_TYPES =
		PropertyDefs.explicitProps(OccGroupTypeObj.class,
				List.of(OccGroupObj.PROP_TYPES),
				IPropertySet.getAllDeclaredPublicStaticProps(OccGroupTypeObj.class).stream(),
				IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class).stream().filter(Filters.reject(PROP_GROUP_LEADER)),
				Stream.of(MerlinData.TAGS));
	/**
	 * Bundles the member-count settings into one "Creation" composite and stores it in PROP_TYPES.
	 */
	public static final CompositeProp PROP_CREATION =
		CompositeProps.build(intl("Creation"), "", PROP_SPECIFY_PROFILES, PROP_MIN_NUMBER_OF_MEMBERS, PROP_PREF_NUMBER_OF_MEMBERS,
				PROP_ALLOW_SMALLER_GROUPS, PROP_PROFILE_DATA, PROP_LEADER_PROFILE)
		.attrMarkScenarioSupported()
		.attrStoreIn(PROP_TYPES);
	static
	{
		// The leader profile is tracked as a weak value link, so deleting or replacing that
		// profile updates this property.
		PROP_TYPES.registerDependency(PROP_LEADER_PROFILE,
			Dependencies.newDependencyAsValue(PROP_LEADER_PROFILE, DLink.WEAK, OccProfile.class, Predicates.alwaysTrue()));
		// Every key of the profile map is a weak dependency: when a profile is replaced, its entry
		// moves to the replacement, and when the replacement is null the entry is dropped, each
		// time in a new map built from the stored one.
		PROP_TYPES.registerDependency(PROP_PROFILE_DATA,
			Dependencies.newDependency(PROP_PROFILE_DATA, DLink.WEAK, OccProfile.class,
			(data, obj, map) -> map.keySet().stream(), Predicates.alwaysTrue(),
			(data, obj, map, profile, profile2) ->
			{
				Map<OccProfile, GroupCreationDataObj> newMap = new LinkedIdentityHashMap<>(map);
				GroupCreationDataObj removed = newMap.remove(profile);
				assert removed != null;
				if(removed != null && profile2 != null)
					newMap.put(profile2, removed);
				return newMap;
			}));
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}

	private static String formatProfileData(Map<OccProfile, GroupCreationDataObj> map)
	{
		// Entries with null values are skipped and the rest are joined with "; "; a profile that
		// allows smaller groups also shows its minimum, giving text of the form "(A: pref, Min
		// min); (B: pref)".
		return map.entrySet().stream().filter(entry->entry.getValue()!=null).map(entry->entry.getValue().allowSmallerGroups ?String.format(intl("(%1$s: %2$s, Min %3$s)"), entry.getKey().getName(), entry.getValue().prefNumberOfMembers.toString(), entry.getValue().minNumberOfMembers.toString())
						: String.format(intl("(%1$s: %2$s)"),entry.getKey().getName(), entry.getValue().prefNumberOfMembers.toString()))
			.collect(Collectors.joining("; "));
	}

	@Override
	public PropertyDefs<OccGroupTypeObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int context)
	{
		// When MerlinUtil.test accepts the context with 1, the full local property set is returned
		// instead of the parent's answer.
		if(MerlinUtil.test(context, 1))
			return PROP_TYPES.props();
		return super.getPropTypes(context);
	}

	/**
	 * Created lazily and rebuilt on clone; its base name is the template name plus "_".
	 */
	private NameGenerator newGroupNameGenerator;

	public OccGroupTypeObj()
	{
		super();
		// The generator is built in the constructor so createNewGroupName and setName find it
		// ready.
		initNewGroupNameGenerator();
		setRandomColor();
	}

	public String createNewGroupName()
	{
		initNewGroupNameGenerator();
		String name = newGroupNameGenerator.generateName();
		// Registering the generated name makes the next call return a different one.
		newGroupNameGenerator.registerName(name);
		return name;
	}

	private void initNewGroupNameGenerator()
	{
		if(newGroupNameGenerator != null)
			return;
		newGroupNameGenerator = new NameGenerator(getName()+"_");
	}

	public OccGroupTypeObj clone()
	{
		OccGroupTypeObj clone = (OccGroupTypeObj)super.clone();
		// Clearing before rebuilding keeps the clone from sharing the original's generator, so the
		// two hand out names independently.
		clone.newGroupNameGenerator = null;
		clone.initNewGroupNameGenerator();
		return clone;
	}

	public boolean mightCreateNonSingularGroups()
	{
		OccGroupTypeObj occGroupTypeObj = this;
		// Judges from curve maxima, not from a sample, whether any group from this template could
		// have more than one member.
		if(!occGroupTypeObj.getProperty(PROP_SPECIFY_PROFILES))
		{
			UnitDouble ONE = new UnitDouble(1.0, Unit.ONE);
			// Example: a preferred maximum of 1 and a minimum maximum of 1 give false, while a
			// preferred curve reaching 3 gives true; null curves count as singular.
			BiPredicate<ICurve, ICurve> NS = (pref, min)->(pref!=null && pref.getMax().gt(ONE, 0))||(min!=null&&min.getMax().gt(ONE, 0));
			return NS.test(occGroupTypeObj.<ICurve>getProperty(PROP_PREF_NUMBER_OF_MEMBERS), occGroupTypeObj.<ICurve>getProperty(PROP_MIN_NUMBER_OF_MEMBERS));
		}
		else
		{
			Map<OccProfile, GroupCreationDataObj> lim = occGroupTypeObj.<Map<OccProfile, GroupCreationDataObj>>getProperty(PROP_PROFILE_DATA);
			// Maxima are summed across profiles; for example, two profiles each with a preferred
			// maximum of 1 give 2, so a group may exceed one member even though no single profile
			// does.
			double pref = lim.values().stream().filter(glim->glim.prefNumberOfMembers!=null).mapToDouble(glim->glim.prefNumberOfMembers.getMax().get(Unit.ONE)).sum();
			if(pref > 1.0)
				return true;
			double min = lim.values().stream().filter(glim->glim.minNumberOfMembers!=null).mapToDouble(glim->glim.minNumberOfMembers.getMax().get(Unit.ONE)).sum();
			if(min > 1.0)
				return true;
		}
		return false;
	}
	
	public GroupCreationInfo getGroupCreationData(Random rng)
	{
		if(getProperty(PROP_SPECIFY_PROFILES))
		{
			int pref=0;
			int min=0;
			// Discretized curves make rounded samples land on the integers inside each original
			// range.
			Map<OccProfile, GroupCreationDataObj> creationMap = discretizeCurves(getProperty(PROP_PROFILE_DATA));
			Map<OccProfile, Integer> prefMap = new LinkedIdentityHashMap<>();
			Map<OccProfile, Integer> minMap = new LinkedIdentityHashMap<>();
			for(OccProfile profile : creationMap.keySet())
			{
				GroupCreationDataObj data = creationMap.get(profile);
				// Each call takes one sample per profile, so repeated calls with the same rng can
				// yield different group makeups.
				int nPref =  (int)Math.round(data.prefNumberOfMembers.getValue(rng).get(Unit.ONE));
				pref += nPref;
				// The minimum is capped by this profile's own preferred count. Without smaller groups,
				// the minimum equals the preferred count.
				int nMin = data.allowSmallerGroups ? Math.min((int)Math.round(data.minNumberOfMembers.getValue(rng).get(Unit.ONE)), nPref) : nPref;
				min += nMin;
				prefMap.put(profile, nPref);
				minMap.put(profile, nMin);
			}
			// Totals become constant curves, and smaller groups are flagged only when the totals
			// differ; e.g. profile A (preferred 3, minimum 1, smaller allowed) and profile B
			// (preferred 2, smaller not allowed) give preferred 5, minimum 3, allowed.
			GroupCreationDataObj data = new GroupCreationDataObj(
				 (ICurve) new ConstantCurve(new UnitDouble(pref, Unit.ONE)),
				pref != min,
				(ICurve) new ConstantCurve(new UnitDouble(min, Unit.ONE)));
			return new GroupCreationInfo(data, prefMap, minMap);
		}
		else
			return new GroupCreationInfo(new GroupCreationDataObj(getProperty(PROP_PREF_NUMBER_OF_MEMBERS),
				getProperty(PROP_ALLOW_SMALLER_GROUPS), getProperty(PROP_MIN_NUMBER_OF_MEMBERS)), null, null);
	}

	/**
	 * Limits for one group, plus each profile's sampled preferred and minimum counts in
	 * per-profile mode only.
	 */
	public static record GroupCreationInfo (GroupCreationDataObj limits, Map<OccProfile, Integer> profilePrefCounts, Map<OccProfile, Integer> profileMinCounts)
	{
	}
	
	private Map<OccProfile, GroupCreationDataObj> discretizeCurves(Map<OccProfile, GroupCreationDataObj> map)
	{
		// A null map gives null; otherwise the LinkedHashMap keeps the source's iteration order.
		if(map == null)
			return null;
		Map<OccProfile, GroupCreationDataObj> newMap = new LinkedHashMap<>();
		for(OccProfile profile : map.keySet())
		{
			GroupCreationDataObj data = map.get(profile);
			ICurve pref = discretizeCurve(data.prefNumberOfMembers);
			ICurve min = discretizeCurve(data.minNumberOfMembers);
			GroupCreationDataObj newData = new GroupCreationDataObj(pref, data.allowSmallerGroups, min);
			newMap.put(profile, newData);
		}
		return newMap;
	}

	/******
	 * Widens the curve's bounds by half a unit so that rounded samples cover the whole integer range.
	 ******/
	private static ICurve discretizeCurve(ICurve in)
	{
		if(in == null)
			return null;
		// A constant curve has a single value, so it is returned unchanged.
		if(in instanceof ConstantCurve)
			return in;
		Unit<?> unit = in.getAvg().getUnit();
		double min = in.getMin().get(unit);
		double max = in.getMax().get(unit);
		// Example: min 2 and max 5 become 1.5 to 5.5, so rounding yields 2 through 5; min 2.3 and
		// max 5.7 become 2.5 to 5.5, so rounding yields 3 through 5, the integers inside the
		// original range.
		double highBound = min == Math.floor(min) ? min - 0.5 : Math.floor(min) + 0.5;
		double lowBound = Math.floor(max) + 0.5;
		UnitDouble extMin = new UnitDouble(highBound, unit);
		UnitDouble extMax = new UnitDouble(lowBound, unit);
		if(in instanceof UniformCurve)
			return new UniformCurve(extMin, extMax);
		// Normal and log-normal curves keep their mean and standard deviation; only the bounds
		// change.
		if(in instanceof StdNormCurve)
			return new StdNormCurve(extMin, extMax, in.getAvg(), ((StdNormCurve)in).getStdDev());
		if(in instanceof LogNormCurve)
			return new LogNormCurve(extMin, extMax, in.getAvg(), ((LogNormCurve)in).getStdDev());
		assert false;
		return null;
	}
	
	/**
	 * Immutable count settings for a template or one profile: preferred count curve, whether
	 * smaller groups are allowed, and minimum count curve.
	 */
	public static class GroupCreationDataObj implements Serializable, ISurrogate
	{
		static final long								serialVersionUID	= 1L;
		public final ICurve prefNumberOfMembers;
		public final boolean							allowSmallerGroups;
		public final ICurve minNumberOfMembers;

		public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers)
		{
			super();
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}

		/******
		 * This is used to create a group limits object from the OccGroupTypeObj.
		 ******/
		public GroupCreationDataObj(OccGroupTypeObj objTypeObj)
		{
			this.prefNumberOfMembers = objTypeObj.getProperty(PROP_PREF_NUMBER_OF_MEMBERS);
			this.allowSmallerGroups = objTypeObj.<Boolean>getProperty(PROP_ALLOW_SMALLER_GROUPS);
			this.minNumberOfMembers = objTypeObj.getProperty(PROP_MIN_NUMBER_OF_MEMBERS);
		}
		
		/**
		 * Starts a profile with zero preferred and zero minimum members and with smaller groups
		 * disallowed.
		 */
		public GroupCreationDataObj(OccProfile profile)
		{
			this.prefNumberOfMembers = new ConstantCurve(new UnitDouble(0,Unit.ONE));
			this.allowSmallerGroups = false;
			this.minNumberOfMembers = new ConstantCurve(new UnitDouble(0,Unit.ONE));;
		}

		public boolean surrogateEquals(Object o)
		{
			if(o == this)
				return true;
			// Only the exact same class matches; the curves are compared with Objects.equals, so
			// two null curves count as equal.
			if(o == null || !o.getClass().equals(this.getClass()))
				return false;
			GroupCreationDataObj other = (GroupCreationDataObj)o;
			return Objects.equals(prefNumberOfMembers, other.prefNumberOfMembers) && 
					Objects.equals(minNumberOfMembers, other.minNumberOfMembers) && 
					allowSmallerGroups == other.allowSmallerGroups;
		}
	}

	@Override
	public void setName(String newName)
	{
		// The generator must exist before rebasing; after renaming a template to "Team", later
		// names use the prefix "Team_".
		initNewGroupNameGenerator();
		newGroupNameGenerator.setBaseName(newName+"_");
		super.setName(newName);
	}

	public Set<OccProfile> getAllProfiles()
	{
		// Empty unless per-profile mode is on; otherwise it keeps only profiles whose preferred
		// maximum is above zero, in map order.
		if(!getProperty(PROP_SPECIFY_PROFILES))
			return Collections.emptySet();
		Set<OccProfile> profiles = new LinkedHashSet<>();
		for(Map.Entry<OccProfile, GroupCreationDataObj> entry : getProperty(PROP_PROFILE_DATA).entrySet())
			if(theUtil.gt0(entry.getValue().prefNumberOfMembers.getMax().get(Unit.ONE), 0))
				profiles.add(entry.getKey());
		return profiles;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> list)
	{
		super.takeDepSnapshot(list);
		// After the parent's dependencies it records the ones registered on PROP_TYPES, including
		// the profile links from the static block.
		PROP_TYPES.takeDepSnapshot(this, list);
	}

	/******
	 * Returns true if the two group type objects are value-equivalent. 
	 ******/
	@Override
	public boolean surrogateEquals(Object o)
	{
		if(o == this)
			return true;
		if(o == null || !o.getClass().equals(this.getClass()))
			return false;
		OccGroupTypeObj other = (OccGroupTypeObj)o;
		
		// Value equivalence needs the same class and compares the name, every creation setting,
		// the height multiplier, the exact-distance flag and the tags; profile maps and tag sets
		// use surrogate comparison.
		return 
		Objects.equals(this.getName(), other.getName()) && 
		theUtil.equal(this.getProperty(PROP_LEADER_PROFILE), other.getProperty(PROP_LEADER_PROFILE))&&
		theUtil.surrogateMapsEqual(this.getProperty(PROP_PROFILE_DATA), other.getProperty(PROP_PROFILE_DATA), false)&&
		Objects.equals(this.getProperty(PROP_MIN_NUMBER_OF_MEMBERS), other.getProperty(PROP_MIN_NUMBER_OF_MEMBERS)) &&
		Objects.equals(this.getProperty(PROP_PREF_NUMBER_OF_MEMBERS), other.getProperty(PROP_PREF_NUMBER_OF_MEMBERS)) &&
		Objects.equals(this.getProperty(PROP_HEIGHT_MULTIPLIER), other.getProperty(PROP_HEIGHT_MULTIPLIER)) && 
		Objects.equals(this.getProperty(PROP_ALLOW_SMALLER_GROUPS), other.getProperty(PROP_ALLOW_SMALLER_GROUPS)) && 
		Objects.equals(this.getProperty(PROP_USE_EXACT_DIST_CALCULATION), other.getProperty(PROP_USE_EXACT_DIST_CALCULATION))&& 
		Objects.equals(this.getProperty(PROP_SPECIFY_PROFILES), other.getProperty(PROP_SPECIFY_PROFILES))&& 
		theUtil.surrogateSetsEqual((Set<?>) this.getProperty(MerlinData.TAGS), (Set<?>) other.getProperty(MerlinData.TAGS));
		
	}
	
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj>
	{
		static final long serialVersionUID = 4200385297076337319l;
		@SkipDep public OccGroupTypeObj NO_GROUP_TYPE;
		public OccGroupTypeComp()
		{
			this(intl("Movement Group Templates"));
		}

		public OccGroupTypeComp(String name)
		{
			super(name);
			initNoGroupType();
		}

		public void initNoGroupType()
		{
			NO_GROUP_TYPE = new OccGroupTypeObj();
			NO_GROUP_TYPE.setName(intl("Ungrouped"));
			NO_GROUP_TYPE.setProperty(PROP_PREF_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(1, Unit.ONE)));
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			return new OccGroupTypeComp(name);
		}

		@Override
		public Object getProperty(Object prop)
		{
			// The name property is answered with the composite's own name rather than through the
			// parent lookup.
			if(prop==OccGroupObj.PROP_NAME)
				return getName();
			return super.getProperty(prop);
		}

		@Override
		public String getNewGroupName()
		{
			return intl("Movement Group Template Group");
		}

		@Override
		public  void loadFrom(Composite<OccGroupTypeObj> data)
		{
			// Only OccGroupTypeComp sources are expected; the cast forwards to the overload that
			// also takes over NO_GROUP_TYPE.
			assert data instanceof OccGroupTypeComp;
			loadFrom((OccGroupTypeComp) data);
		}
		public void loadFrom(OccGroupTypeComp data)
		{
			// Updates stay paused across the copy and the NO_GROUP_TYPE swap; the template is
			// shared with the source by reference, and a source without one gets a freshly built
			// one so the field is not left null.
			pauseUpdates();
			super.loadFrom(data);
			NO_GROUP_TYPE = data.NO_GROUP_TYPE;
			if(NO_GROUP_TYPE == null)
				initNoGroupType();
			resumeUpdates();
		}
		
	}
}
