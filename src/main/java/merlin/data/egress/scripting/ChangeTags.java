/*
 * Models a behavior action that adds, removes or replaces an occupant's tags, holding an Operation
 * and a set of Tag objects in a PropertySet. The Operation enum carries each mode's label,
 * description, whether an empty tag set is allowed, and the formatter that getName applies to the
 * tag names. setProperty and getProperty route NAME to the fixed, derived name and any Prop to set
 * and get; set raises changedEvt only on a real change. A static block hooks TAGS to TagsUtil's
 * tag callback for dependency tracking, and clone and getRestoreObj supply the snapshot that
 * restoreFrom copies back.
 */
package merlin.data.egress.scripting;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Adds, removes or sets a set of tags of the occupant.
 *
 */
public class ChangeTags extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate
{

	private static final long serialVersionUID = 1;

	/**
	 * Joins the tag names through MerlinUtil.formatStrTags with a semicolon-and-space separator
	 * and the argument 25; each Operation formatter wraps the result.
	 */
	static String format(Set<String> strTags)
	{
		String str = MerlinUtil.formatStrTags(strTags, "; ", 25);
		return str;
	}

	/**
	 * Each constant pairs its label and description with a formatter; only SET allows an empty tag
	 * set.
	 */
	public enum Operation
	{
		ADD(
				Intl.intl("Add (+)"),
				Intl.intl("Adds the specified tags to the occupant."),
				false,
				strTags -> String.format(Intl.intl("+ %s"), format(strTags))
		),
		REMOVE(
				Intl.intl("Remove (-)"),
				Intl.intl("Removes the specified tags from the occupant."),
				false,
				strTags -> String.format(Intl.intl("- %s"), format(strTags))
		),
		SET(
				Intl.intl("Set"),
				Intl.intl("Sets the occupant's tags to the specified set."),
				true,
				strTags -> String.format(Intl.intl("Set Tags: %s"), format(strTags))
		);

		/**
		 * This field differs from Enum.name(), which still returns ADD, REMOVE or SET for the
		 * constants.
		 */
		public final String name;
		public final String description;
		/**
		 * Receives tag names, not Tag objects; getName converts the tags before calling it.
		 */
		public final Function<Set<String>, String> format;
		public final boolean tagsCanBeEmpty;

		Operation(String name, String description, boolean tagsCanBeEmpty,
				Function<Set<String>, String> format)
		{
			this.name = name;
			this.description = description;
			this.format = format;
			this.tagsCanBeEmpty = tagsCanBeEmpty;
		}
	}
	// =================================================================================================================
	// STATIC PROPERTIES
	// =================================================================================================================

	public static final DisplayProp<Operation> OPERATION = DisplayProps.build(855282475,
			Operation.class, Operation.ADD,
			Intl.intl("Operation"),
			Intl.intl("Specifies how the tags should be applied to the occupant."))
			.attrMarkScenarioSupported()
			.attrFormatValue(o -> o.name)
			.attrToProp();

	/**
	 * Defaults to an empty set of Tag. For display it converts the tags to strings and formats
	 * them with StringTagsUtil, not with the Operation formatter that getName uses.
	 */
	public static final DisplayProp<Set<Tag>> TAGS = DisplayProps.buildGeneric(262350898,
			Set.class, theUtil.emptySet(Tag.class),
			Intl.intl("Tags"),
			Intl.intl("The tags for the operation."))
			.attrMarkScenarioSupported()
			.attrFormatValue(s -> StringTagsUtil.format(TagsUtil.tagsAsStrings(s)))
			.attrToProp();

	/**
	 * NAME, OPERATION and TAGS form the table shared by getAllLocalProperties, getPropTypes and
	 * takeDepSnapshot.
	 */
	public static final PropertyDefs<ChangeTags> PROP_TYPES = new PropertyDefs<>(ChangeTags.class, List.of(),
			NAME,
			OPERATION,
			TAGS);

	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeTags.class);

	static
	{
		// Registers the Tag references held in TAGS with PROP_TYPES through the callback TagsUtil
		// builds for that property.
		PROP_TYPES.registerDependency(TAGS, TagsUtil.getTagCallback(TAGS));
	}

	// =================================================================================================================
	// PRIVATE VARIABLES
	// =================================================================================================================

	private PropertySet d_props = new PropertySet();

	// =================================================================================================================
	// CONSTRUCTORS
	// =================================================================================================================

	public ChangeTags(Operation operation, Set<Tag> tags)
	{
		set(OPERATION, operation);
		set(TAGS, tags);
	}

	// =================================================================================================================
	// MANDATORY INTERFACE IMPLEMENTATION : ICompElement
	// =================================================================================================================

	@Override
	public Object clone()
	{
		// The copy's d_props field is replaced with d_props.clone(), so the copy holds its own
		// property set whatever super.clone left in that field.
		ChangeTags that = (ChangeTags) super.clone();
		that.d_props = d_props.clone();
		return that;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreFrom(Object restoreObj)
	{
		// Anything that is not a ChangeTags, including null, is ignored and leaves this object
		// unchanged.
		ChangeTags that = restoreObj instanceof ChangeTags ? (ChangeTags) restoreObj : null;
		if (that == null)
		{
			return;
		}

		// Set the change tags properties.

		pauseUpdates();

		// Values are written straight into d_props rather than through set, so no changedEvt is
		// raised per property while updates are paused.
		for (Prop key : ALL_PROPS)
		{
			d_props.setIfNotDefault(key, that.d_props.get(key));
		}

		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot is a clone with its own property set, which restoreFrom later copies back.
		return clone();
	}

	@Override
	public PropertyDefs<ChangeTags> getAllLocalProperties()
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
			setName((String)value);
		}
		else if (propertyName instanceof Prop)
		{
			set((Prop<T>)propertyName, value);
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
		else if (propertyName instanceof Prop)
		{
			return get((Prop<?>)propertyName);
		}
		// Keys that are neither NAME nor a Prop report NOT_SUPPORTED rather than null.
		return ICompElement.NOT_SUPPORTED;
	}

	public <T> void set(Prop<T> propType, T value)
	{
		// An equal value returns early, so nothing is stored and no changedEvt fires.
		if (Objects.equals(getProp(propType), value))
		{
			return;
		}
		d_props.setIfNotDefault(propType, value);
		changedEvt(propType);
	}

	@SuppressWarnings("unchecked")
	public<T> T get(Prop<T> propType)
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
		// Maps the Tag set to names before formatting, so an ADD of tags named a and b reads as "+
		// " followed by formatStrTags' rendering of those two names.
		return formatName(get(OPERATION), theUtil.map(get(TAGS), NamedMerlinObj::getName));
	}

	public static String formatName(Operation operation, Set<String> tagNames)
	{
		// Being static, it needs only an Operation and plain names, no ChangeTags instance.
		return operation.format.apply(tagNames);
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

	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> pairsSeen)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null || this.getClass() != obj.getClass())
		{
			return false;
		}
		ChangeTags that = (ChangeTags) obj;
		// Operations compare by identity, which is exact for enum constants. Tags go through
		// surrogateSetsEqual with pairsSeen passed on.
		return this.get(OPERATION) == that.get(OPERATION) &&
				theUtil.surrogateSetsEqual(this.get(TAGS), that.get(TAGS), pairsSeen);
	}

	public void takeDepSnapshot(DepList<MerlinData> snapshot)
	{
		// Delegates to PROP_TYPES, which includes the TAGS dependency registered in the static
		// block.
		PROP_TYPES.takeDepSnapshot(this, snapshot);
	}
}
