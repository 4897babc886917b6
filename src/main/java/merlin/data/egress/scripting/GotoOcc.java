/*
 * A behavior action that sends an occupant to another occupant, chosen by a tag set, tag logic and
 * distance preference. Further settings cover tracking, arrival radius, and what to do when no
 * target exists or the target is unreachable. All seven settings live in one PropertySet reached
 * through get and set, and the generic property methods route NAME and Prop keys to them. getName
 * derives the label from the tag logic and tag names, so the name changes only with those props.
 * clone, getRestoreObj and restoreFrom support rollback, surrogateEquals compares the name and all
 * seven props, and a static block registers tag dependency and composite scenario handling on
 * PROP_TYPES.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Behavior action that sends the occupant to another occupant, picked by tags, tag logic and
 * distance preference. All settings live in d_props; the name is always derived from them.
 */
public class GotoOcc extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;
	
	
	/**
	 * How a target is chosen among the available occupants; RANDOM is the default of
	 * PROP_DIST_PREF.
	 */
	public static enum DistancePref implements ILabeledEnum {
		RANDOM(intl("None"), intl("The occupant has no distance preference. A target occupant is chosen at random from those available.")),
		NEAREST(intl("Nearest"), intl("The nearest available occupant is chosen."));
		
		public final String name;
		public final String desc;
		
		DistancePref(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		@Override
		public String getDescription() {
			return desc;
		}
		
		
		@Override
		public String getName() {
			return name;
		}
		
	}
	
	/**
	 * Each constant carries the formatter that formatName applies to the tag names; ALL is the
	 * default of PROP_TAG_LOGIC.
	 */
	public static enum TagLogic implements ILabeledEnum {
		/**
		 * ALL joins tag names with " and " and ANY with " or ", passing 25 to formatStrTags for
		 * the tag list shown in the name.
		 */
		ALL(intl("All"), intl("The target occupant must have all the specified tags."),
				tags -> MerlinUtil.formatStrTags(tags, intl(" and "), 25)),
		ANY(intl("Any"), intl("The target occupant must have any of the specified tags."),
				tags -> MerlinUtil.formatStrTags(tags, intl(" or "), 25));
		
		public final String name;
		public final String desc;
		/**
		 * Maps a set of tag names to the fragment placed in the action's name.
		 */
		public final Function<Set<String>, String> formatTags;
		
		TagLogic(String name, String desc, Function<Set<String>, String> formatTags) {
			this.name = name;
			this.desc = desc;
			this.formatTags = formatTags;
		}
		
		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String getName() {
			return name;
		}
		
	}
	
	/**
	 * A separate type from GotoCurrentAttractor.Tracking with the same constants, so values of one
	 * can't be stored in the other's props.
	 */
	public static enum Tracking implements ILabeledEnum {
		DYNAMIC_ONCE(intl("Once"), intl("The occupant moves to the target's location when it is chosen, then updates the location once on arrival.")),
		DYNAMIC_CONTINUOUS(intl("Continuous"), intl("The occupant follows the target, updating its location continuously.")),
		INITIAL_LOC(intl("Initial Location"), intl("The occupant moves to the target's location at the time it is chosen."));
		
		public final String name;
		public final String desc;
		
		Tracking(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String getName() {
			return name;
		}
	}
	
	/**
	 * The choices when the target occupant can't be reached; WAIT is the default of
	 * PROP_UNREACHABLE.
	 */
	public static enum TargetUnreachable implements ILabeledEnum {
		SKIP(intl("Skip"), intl("The action is considered done and the occupant continues with the next action.")),
		WAIT(intl("Wait"), intl("The occupant waits until the target can be reached again.")),
		RESTART(intl("Restart"), intl("The occupant searches for a new target."));
		
		public final String name;
		public final String desc;
		
		TargetUnreachable(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Has only SKIP and WAIT, with no RESTART as TargetUnreachable has; SKIP is the default of
	 * PROP_NO_OCCUPANTS.
	 */
	public static enum TargetNotFound implements ILabeledEnum {
		SKIP(intl("Skip"), intl("The action is skipped and the occupant continues with the next action.")),
		WAIT(intl("Wait"), intl("The occupant waits until a target occupant becomes available."));
		
		public final String name;
		public final String desc;
		
		TargetNotFound(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String getName() {
			return name;
		}
	}
	
	/**
	 * getLegacyPre170Tags reads the same key as strings, so the two must change together.
	 */
	public static final DisplayProp<Set<Tag>> PROP_GOTO_TAGS = DisplayProps.buildGeneric("GotoOcc.GOTO_TAGS", Set.class, theUtil.emptySet(Tag.class), intl("Occupant Tags"), intl("Defines the tags used to find a target occupant."))
			.attrMarkScenarioSupported()
			.attrToProp();
	
	/**
	 * Defaults to ALL; its value is also read by getName, so changing it changes the action's
	 * label.
	 */
	public static final DisplayProp<TagLogic> PROP_TAG_LOGIC = DisplayProps.build("GotoOcc.TAG_LOGIC", TagLogic.class, TagLogic.ALL, intl("Tag Logic"), intl("Defines how the tags are combined in order to find a target occupant."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * Defaults to RANDOM; attrFormatValue shows the constant's display name.
	 */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps.build("GotoOcc.DIST_PREF", DistancePref.class, DistancePref.RANDOM, intl("Distance Preference"), intl("Defines the occupant's preference for a target occupant based on the distance\nto the occupant."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * Defaults to DYNAMIC_CONTINUOUS.
	 */
	public static final DisplayProp<Tracking> PROP_TRACKING = DisplayProps.build("GotoOcc.TRACKING", Tracking.class, Tracking.DYNAMIC_CONTINUOUS, intl("Tracking"), intl("Defines how the occupant follows the location of the target occupant."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * The default is one meter.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS = DisplayProps.build("GotoOcc.ARRIVAL_RADIUS", new UnitDouble(1.0, SI.METER), intl("Arrival Radius"), intl("Defines the distance to the target occupant at which the occupant has arrived."), 0)
			.attrMarkScenarioSupported()
			.attrToProp();
	
	/**
	 * Defaults to SKIP.
	 */
	public static final DisplayProp<TargetNotFound> PROP_NO_OCCUPANTS = DisplayProps.build("GotoOcc.NO_OCCUPANTS", TargetNotFound.class, TargetNotFound.SKIP, intl("No Target Occupants"), intl("Defines what the occupant does when no target occupant is available."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * Defaults to WAIT.
	 */
	public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE = DisplayProps.build("GotoOcc.UNREACHABLE", TargetUnreachable.class, TargetUnreachable.WAIT, intl("Target Unreachable"), intl("Defines what the occupant does when the target occupant can't be reached."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * Collects the public static Prop fields declared in this class. Static fields initialize in
	 * textual order, so the props above must stay declared before these two lines.
	 */
	private static final Collection<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(GotoOcc.class);
	private static final Map<Object, Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);
	/**
	 * Left blank here and assigned in the static block, so the registrations run on it right after
	 * it is built.
	 */
	public static final PropertyDefs<GotoOcc> PROP_TYPES;
	
	static {
		// This block sits after ALL_PROPS in the source, so ALL_PROPS is already filled when it
		// runs.
		PROP_TYPES = new PropertyDefs<>(GotoOcc.class, List.of(), ALL_PROPS, NAME);
		// Links the tag property to tag dependency tracking and treats tags plus tag logic as one
		// composite scenario property.
		PROP_TYPES.registerDependency(PROP_GOTO_TAGS, TagsUtil.getTagCallback(PROP_GOTO_TAGS));
		PROP_TYPES.registerCompositeScenarioProperty(PROP_GOTO_TAGS, PROP_TAG_LOGIC);
	}
	
	/**
	 * Every setting is read and written here; set writes through setIfNotDefault.
	 */
	private PropertySet d_props = new PropertySet();
	
	
	public GotoOcc() {
		// A null name goes to the superclass; getName derives the label from the props.
		super(null);
	}
	
	
	@Override
	public GotoOcc clone() {
		// Display props copy their values through cloneValue so the clone's tag set is its own;
		// other values are carried over as they are.
		final GotoOcc clone = (GotoOcc) super.clone();
		clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get, (type, value) -> {
			if (type instanceof IDisplayProp)
				return ((IDisplayProp) type).cloneValue(value);
			else
				return value;
		});
		
		return clone;
	}
	
	@Override
	public GotoOcc getRestoreObj() {
		// The snapshot is a clone rather than this object, so later edits don't alter it.
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		final GotoOcc other;
		// An argument of any other type is silently ignored.
		if (!(obj instanceof GotoOcc got))
			return;
		else
			other = got;
		
		pauseUpdates();
		
		// Adopts the other object's PropertySet itself rather than a copy; getRestoreObj supplies
		// a clone for this purpose.
		this.d_props = other.d_props;
		// One general change event is fired for the whole swap, between the pause and the resume.
		changedEvt();
		
		resumeUpdates();
	}
	
	public boolean surrogateEquals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || !getClass().equals(obj.getClass()))
			return false;
		
		// The name is derived from the tag logic and tags, which the prop list checks again; the
		// other five props are compared only through that list.
		final GotoOcc other = (GotoOcc) obj;
		// Compares the derived name and the listed props; keys outside that list are ignored.
		return getName().equals(other.getName()) &&
				this.d_props.compare(other.d_props, PROP_DIST_PREF, PROP_TAG_LOGIC, PROP_GOTO_TAGS,
						PROP_TRACKING, PROP_ARRIVAL_RADIUS, PROP_NO_OCCUPANTS, PROP_UNREACHABLE);
	}
	
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}
	
	public <T> void set(Prop<T> prop, T value) {
		// No change event fires when the new value equals the current one.
		if (!Objects.equals(d_props.get(prop), value)) {
			// Example: with tag logic ALL stored, setting ANY writes the value and fires
			// changedEvt for PROP_TAG_LOGIC only; setting ALL again fires nothing.
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}
	
	/**
	 * Shares its key with PROP_GOTO_TAGS, so it returns whatever set is stored under that key,
	 * typed as a set of strings.
	 */
	@Deprecated
	public Set<String> getLegacyPre170Tags() {
		// Reads the tag key as a set of strings, with an empty set as default.
		final IPropertySet.Prop<Set<String>> prop = new IPropertySet.Prop<>("GotoOcc.GOTO_TAGS", Collections.emptySet());
		return d_props.get(prop);
	}
	
	
	@Override
	public PropertyDefs<GotoOcc> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int opts) {
		// opts is ignored, so the same definitions are returned for every option.
		return PROP_TYPES.props();
	}
	
	@Override
	public <T> void setProperty(Object type, T value) {
		// Any Prop key is passed to set, including keys that are not in PROP_TYPES.
		if (type == NAME)
			setName((String) value);
		else if (type instanceof IPropertySet.Prop)
			set((IPropertySet.Prop<T>) type, value);
	}
	
	@Override
	public Object getProperty(Object type) {
		// Keys other than NAME and a Prop return NOT_SUPPORTED; a NAME write in setProperty
		// reaches setName, which ignores it.
		if (type == NAME)
			return getName();
		else if (type instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop<?>) type);
		else
			return NOT_SUPPORTED;
	}
	
	
	@Override
	public boolean isTerminal() {
		// isTerminal, mustBeLast and isImmediate all return false unconditionally.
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
		// The Tag set is turned into strings by TagsUtil before the stored logic formats them; for
		// example, ANY with tags exit and staff joins the two names with " or ".
		return formatName(get(PROP_TAG_LOGIC), TagsUtil.tagsAsStrings(get(PROP_GOTO_TAGS)));
	}
	
	/**
	 * logic must be non-null, since its formatter is called directly.
	 */
	public static String formatName(TagLogic logic, Set<String> tagNames) {
		// For example, ALL with tags a and b gives "Goto Occ " followed by a and b joined with
		// " and ".
		return String.format(intl("Goto Occ %s"), logic.formatTags.apply(tagNames));
	}
	
	@Override
	public void setName(String name) {
		// Does nothing.
	}
	
	/**
	 * false, consistent with setName ignoring its argument; the label changes only when the tags
	 * or the tag logic change.
	 */
	@Override
	public boolean isSetNameSupported() {
		return false;
	}
	
	
	public void takeDepSnapshot(DepList<MerlinData> list) {
		// The snapshot goes through PROP_TYPES, which carries the tag dependency registered in the
		// static block.
		PROP_TYPES.takeDepSnapshot(this, list);
	}
	
}
