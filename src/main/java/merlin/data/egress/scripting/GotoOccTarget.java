package merlin.data.egress.scripting;

import static merlin.Intl.intl;
import static merlin.data.property.DisplayProps.emptySet;
import static thunderheadeng.dependencies.DLink.WEAK;
import static thunderheadeng.util.Predicates.alwaysTrue;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Defines the OccActionSet action to take an entity to an specific OccTarget.
 * 
 */
public class GotoOccTarget extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1L;

	public static final DisplayProp<Set<OccTarget>> PROP_TARGETS = DisplayProps
			.buildGeneric("GotoOccTarget.LOCATIONS ", Set.class, emptySet(OccTarget.class), intl("Occ Targets"), "") //$NON-NLS-1$ //$NON-NLS-2$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<Set, String>) set -> {
							return MerlinUtil.formatNamedSet(set, intl("[any]")); //$NON-NLS-1$
					})
			.attrToProp();

	/**
	 * The filter to narrow the target list.  The filter is applied as an "include if" 
	 */
	public static final Prop<Predicate<? super OccTarget>> PROP_FILTER = new Prop<>("GotoOccTarget.FILTER", alwaysTrue());

	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps
			.build("GotoOccTarget.DIST_PREF", DistancePref.class, DistancePref.RANDOM, intl("Distance Preference"), "<html>" //$NON-NLS-1$ //$NON-NLS-2$
					+ intl("Defines the occupant's preference for a target based on the distance<br>to the target. This is secondary to the <b>Priority Preference</b>,<br>but also helps define how the occupant chooses a target.")) //$NON-NLS-1$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<DistancePref, String>) pref -> pref.name)
			.attrToProp();
	public static final DisplayProp<PriorityPref> PROP_PRIORITY_PREF = DisplayProps
			.build("GotoOccTarget.PRIORITY_PREF", PriorityPref.class, PriorityPref.HIGHER, intl("Priority Preference"), "<html>" //$NON-NLS-1$ //$NON-NLS-2$
					+ intl("Defines the occupant's preference for a target based on the<br>target's priority. This interacts with the <b>Distance Preference</b><br>to define how the occupant chooses a target.")) //$NON-NLS-1$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<PriorityPref, String>) pref -> pref.name)
			.attrToProp();

	/**
	 * The properties are gathered from this class's public static Prop fields, so a new such field
	 * becomes a property.
	 */
	public static final PropertyDefs<GotoOccTarget> PROP_TYPES = new PropertyDefs<>(GotoOccTarget.class, List.of(), IPropertySet.getAllDeclaredPublicStaticProps(GotoOccTarget.class), NAME);

	static {
		// Each OccTarget in the set is held through a weak dependency link.
		PROP_TYPES.registerDependency(PROP_TARGETS, Dependencies.newDependencyInSet(PROP_TARGETS, WEAK, OccTarget.class, alwaysTrue()));
	}

	private PropertySet d_props = new PropertySet();

	public GotoOccTarget(Predicate<? super OccTarget> filter, Set<OccTarget> targets) {
		super(null);
		set(PROP_FILTER, filter);
		set(PROP_TARGETS, targets);
	}

	@Override
	public GotoOccTarget clone() {
		GotoOccTarget clone = (GotoOccTarget) super.clone();
		// Without its own copy of the property set, the clone and the original would share one
		// PropertySet and edits to either would show in both.
		clone.d_props = d_props.clone();
		return clone;
	}

	/**
	 * Returns an obj to use to restore the state of this.
	 */
	@Override
	public GotoOccTarget getRestoreObj() {
		return clone();
	}

	/**
	 * Restore this using the given obj returned to a prior call to
	 * getRestoreObj on this obj
	 */
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoOccTarget)) {
			return;
		}

		GotoOccTarget cobj = (GotoOccTarget) obj;
		pauseUpdates();
		// The property set is taken without copying because getRestoreObj already returned a
		// clone. A restore object should therefore feed only one restore.
		d_props = cobj.d_props; //We already cloned cobj
		// Assigning d_props skips set(), so the change event is fired here by hand.
		changedEvt();
		setName(cobj.getSetName());
		resumeUpdates();
	}

	@Override
	public boolean surrogateEquals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}

		GotoOccTarget other = (GotoOccTarget) obj;
		// Both prefs are enums, so identity compares them. getName includes generated names, so
		// two unnamed actions match only if their generated names match.
		return (getName().equals(other.getName())
				&& (get(PROP_DIST_PREF) == other.get(PROP_DIST_PREF))
				&& (get(PROP_PRIORITY_PREF) == other.get(PROP_PRIORITY_PREF))
				&& theUtil.equal(get(PROP_FILTER), other.get(PROP_FILTER))
				&& theUtil.surrogateSetsEqual(get(PROP_TARGETS), other.get(PROP_TARGETS)));
	}

	public <T> T get(Prop<T> prop) {
		return (T) d_props.get(prop);
	}

	public <T> void set(Prop<T> prop, T val) {
		// Only a value that differs from the current one is stored and fires a change event, so
		// repeated sets are silent.
		if (!Objects.equals(d_props.get(prop), val)) {
			d_props.setIfNotDefault(prop, val);
			changedEvt(prop);
		}
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public String getName() {
		// A name set explicitly always wins. Otherwise a name is built from the filter and
		// targets.
		String ret = super.getName();
		if (ret != null) {
			return ret;
		}

		Predicate<? super OccTarget> filter = get(PROP_FILTER);
		Collection<OccTarget> targets = get(PROP_TARGETS);
		// An IFilter is shown to the user by its toString, so that text appears in the name.
		if (filter instanceof IFilter) {
			String filterName = filter.toString();
			if (get(PROP_TARGETS).size() == 1) {
				return String.format(intl("Goto %1$s <%2$s>"), filterName, targets.iterator().next().getName()); //$NON-NLS-1$
			} else {
				return String.format(intl("Goto %s Occ Targets"), filterName); //$NON-NLS-1$
			}
		}

		// An empty target set means any target will do, as the formatted value "[any]" also shows.
		if (targets.size() == 1)
		{
			return String.format(intl("Goto %s"), targets.iterator().next().getName()); //$NON-NLS-1$
		} else if (targets.isEmpty()) {
			return intl("Goto Any Occ Target"); //$NON-NLS-1$
		} else {
			return String.format(intl("Goto Occ Targets")); //$NON-NLS-1$
		}
	}

	@Override
	public String getSetName() {
		return super.getName();
	}

	@Override
	public PropertyDefs<GotoOccTarget> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object propType, T v) {
		// NAME is matched by identity. Keys that are neither NAME nor a Prop are ignored here, and
		// getProperty answers NOT_SUPPORTED for them.
		if (propType == NAME) {
			setName((String) v);
		} else if (propType instanceof Prop<?>) {
			set((Prop<T>) propType, v);
		}
	}

	@Override
	public Object getProperty(Object propType) {
		if (propType == NAME) {
			return getName();
		} else if (propType instanceof Prop<?>) {
			return get((Prop<?>) propType);
		} else {
			return NOT_SUPPORTED;
		}
	}

	/**
	 * If targets are set explicitly, those are used. Otherwise, the filter is
	 * applied and rooms from targets that match the filter are returned.
	 */
	@Override
	public IDestination getDestination() {
		// The identity set keeps first-seen order and collapses targets that share a room object.
		// For example, three targets in two rooms give two rooms.
		Function<Collection<OccTarget>, Set> get = targets -> new LinkedIdentityHashSet(theUtil.map(targets, target -> target.getRoom()));
		Set rooms = get.apply(get(PROP_TARGETS));
		// When explicit targets exist, their rooms are both the chosen and the reachable rooms,
		// and nothing is copied.
		Collection reachable = rooms; //So we don't copy everything if we have explicit rooms

		// Only with no explicit targets does the filter run over every OccTarget in the domain.
		// With no domain, reachable stays the empty room set.
		if (rooms.isEmpty()) {
			MerlinData data = (MerlinData) getDomain();
			if (data != null) {
				Collection<OccTarget> targets = data.occTargets.flatten(OccTarget.class, get(PROP_FILTER));
				reachable = get.apply(targets);
			}

		}

		return new GotoRooms.Destination(this, rooms, reachable);
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deplist) {
		PROP_TYPES.takeDepSnapshot(this, deplist);
	}

	/**
	 * Defines how the distance to a target affects that target's weight in choosing.
	 * 
	 */
	public enum DistancePref {
		RANDOM(intl("None"), intl("The occupant has no distance preference. A target is chosen at random from those available.")),  //$NON-NLS-1$ //$NON-NLS-2$
		NEAREST(intl("Nearest"), intl("The nearest available target is chosen.")); //$NON-NLS-1$ //$NON-NLS-2$

		/** Name to use in caller UI */
		public final String name;

		/** Description to use in caller UI */
		public final String desc;

		private DistancePref(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/**
	 * Marker interface for those predicates intended to be used and presented to the user as a filter.
	 * 
	 */
	public interface IFilter extends Predicate<OccTarget> {
		@Override
		public String toString();
	}

	/**
	 * Defines the occupant's preference for targets based on the target's priority.
	 * 
	 */
	public enum PriorityPref {
		NONE(intl("None"), intl("The occupant does not consider target priority when choosing a target.")),  //$NON-NLS-1$ //$NON-NLS-2$
		LOWER(intl("Lower"), intl("The occupant prefers targets with lower priority.")),  //$NON-NLS-1$ //$NON-NLS-2$
		HIGHER(intl("Higher"), intl("The occupant prefers targets with higher priority.")); //$NON-NLS-1$ //$NON-NLS-2$

		/** Name to use in caller UI */
		public final String name;

		/** Description to use in caller UI */
		public final String desc;

		private PriorityPref(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
}
