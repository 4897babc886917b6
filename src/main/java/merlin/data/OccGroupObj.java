/*
 * Models a movement group of occupants as a geometric composite whose children are proxies of
 * egress agents, with the group's own settings kept in a property set. Property reads and writes
 * go through getProperty and setProperty, which handle the occupant-tags property specially, send
 * this class's own properties to the property set and pass everything else to the superclass. The
 * static block wires the leader and tags dependencies into PROP_TYPES. newGroup and loadTemplate
 * fill in a group from agents and a group type, and the nested OccGroupComp is a folder that holds
 * groups and further folders.
 */
package merlin.data;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.APredicate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

/**
 * A group of occupants.
 */
public class OccGroupObj extends GeomComposite<Proxy<EgressAgent>>
	implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>
{
	// Members
	static final long serialVersionUID = 1;

	public static final DisplayProp<String> PROP_NAME = DisplayProps.build("OccGroupObj.NAME", "", Intl.intl("Name"), "")
			.attrToProp();

	public static final DisplayProp<String> PROP_DESC = DisplayProps
			.build("OccGroupObj.DESC", "", Intl.intl("Description"), "")
			.attrMarkScenarioSupported()
			.attrToProp();

	public static final DisplayProp<Boolean> PROP_REQUIRES_GROUP_LEADER = DisplayProps
			.build("OccGroupObj.REQUIRES_GROUP_LEADER", false, Intl.intl("Follow Leader"),
					Intl.intl("Whether the group should follow a leader."))
			.attrMarkScenarioSupported()
			.attrToProp();

	public static final DisplayProp<EgressAgent> PROP_GROUP_LEADER = DisplayProps
			.build("OccGroupObj.GROUP_LEADER", EgressAgent.class, null, Intl.intl("Leader"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue((EgressAgent agent) -> agent != null ? agent.getName() : Intl.intl("[none]"))
			.attrToProp();

	// Max distance from any group member to the closest other group member. In case of social distancing, we expand the
	// radius by the maximum social distance of members in the group.
	public static final DisplayProp<UnitDouble> PROP_MAX_DISTANCE = DisplayProps.build("OccGroupObj.MAX_DISTANCE",
			new UnitDouble(2, SI.METER), Intl.intl("Maximum Distance"), 
			"<html>" + Intl.intl(
					"Maximum distance from any group member to the closest other group member.<br>Enforcing social distancing in the group will cause this value to be <br>expanded by the maximum social distance of the group members."),
			0)
			.attrMarkScenarioSupported()
			.attrToProp();
	
	// The time during which the group keeps slowing down after it is disconnected.
	public static final DisplayProp<UnitDouble> PROP_SLOWDOWN_TIME = DisplayProps.build("OccGroupObj.SLOWDOWN_TIME",
			new UnitDouble(3, SI.SECOND), Intl.intl("Slowdown Time"),
			Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."), 1)
			.attrMarkScenarioSupported()
			.attrToProp();
	
	// Whether an agent in a group should try to maintain social distance from other group members
	public static final DisplayProp<Boolean> PROP_SOCIAL_DIST_IN_GROUP = DisplayProps.build(
			"OccGroupObj.SOCIAL_DIST_IN_GROUP", false, Intl.intl("Enforce social distancing between group members"),
			"<html>" + Intl.intl(
					"Whether an occupant in the group should try to separate with other<br>group members if the <b>Social Distance</b> property is enabled<br>in the occupant's profile. Enabling this option expands the group's<br><b>Maximum Distance</b> to include the maximum social distance of<br>the group members."))
			.attrMarkScenarioSupported()
			.attrToProp();

	public static final DisplayProp<Color> PROP_COLOR = DisplayProps.build("OccGroupObj.COLOR", Color.class, Color.BLUE,
			Intl.intl("Movement Group Color"),
			"").attrMarkScenarioSupported().attrToProp();

	public static final DisplayProp<Color> PROP_TEMPLATE_COLOR = DisplayProps.build("OccGroupObj.TEMPLATE_COLOR", Color.class,
			Color.BLUE, Intl.intl("Color"), "").attrToProp();

	/**
	 * The property definitions are every public static property declared on this class, plus the
	 * tags property and the agent form of the profile tags. getPropTypes(1) returns this set, so
	 * it decides which keys read and write d_props directly.
	 */
	public static final PropertyDefs<OccGroupObj> PROP_TYPES = new PropertyDefs<>(OccGroupObj.class, List.of(),
			IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class),
			new Object[] { MerlinData.TAGS, EgressAgent.asAgentOccProp(OccProfile.PROP_TAGS) });
	
	/**
	 * Holds the values of this group's own properties. restoreFrom replaces it and clone gives the
	 * copy its own set.
	 */
	private PropertySet d_props = new PropertySet();

	/**
	 * Accepts only a Proxy whose wrapped object is an EgressAgent, so getFilter limits the group's
	 * children to agent proxies.
	 */
	private transient static final Predicate<ICompElement> s_filter = new APredicate<ICompElement>() {
		private static final long serialVersionUID = 7382663705197223905L;

		@Override
		public boolean test(ICompElement element)
		{
			if (!(element instanceof Proxy))
				return false;
			Proxy<?> proxy = (Proxy<?>)element;

			if (!(proxy.getObj() instanceof EgressAgent))
				return false;
			return true;
		}
	};

	// Static initialiser
	static
	{
		PROP_TYPES.registerCompositeScenarioProperty(PROP_REQUIRES_GROUP_LEADER, PROP_GROUP_LEADER);
		
		// Links the leader to proxies through a weak dependency. The first lambda finds the
		// proxies of the leader agent whose parent is this group. The second matches any proxy
		// parented by this group. The third returns the agent inside the new proxy newH, or null
		// when newH is null.
		PROP_TYPES.registerDependency(PROP_GROUP_LEADER, Dependencies.newDependencyGeneric(PROP_GROUP_LEADER, DLink.WEAK,
				Proxy.class, null, (data, obj, agent) -> {
					return data.proxies.getProxies(agent).stream().filter(proxy -> proxy.getParent() == obj)
							.map(proxy -> proxy);
				}, (data, obj) -> {
					return proxy -> proxy.getParent() == obj;
				}, (data, obj, agent, proxy, newH) -> newH != null ? (EgressAgent) newH.getObj() : null));
		
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}

	/**
	 * Create an empty group.
	 */
	public OccGroupObj()
	{
		super("OccGroupObj");
	}

	// Gets the name for this group.
	@Override
	public String getName()
	{
		return getProperty(PROP_NAME);
	}

	// Sets the name for this group
	@Override
	public void setName(String newName)
	{
		setProperty(PROP_NAME, newName);
	}

	public void setRandomColor() {
		// Assigns a fresh random occupant color to the group's color property.
		setProperty(PROP_COLOR, MerlinUtil.newRandomOccColor());
	}
	
	public void setColor(Color col) {
		// A null color falls back to a random one, so this method never stores null as the group
		// color.
		if (col != null)
			setProperty(PROP_COLOR, col);
		else
			setRandomColor();
	}
	
	public void setTemplateColor(Color col) {
		setProperty(PROP_TEMPLATE_COLOR, col);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		// Any argument that is not an OccGroupObj is ignored and raises no change event.
		if (!(obj instanceof OccGroupObj))
			return;
		OccGroupObj other = (OccGroupObj)obj;
		// The other object's property set itself is taken, not a copy. getRestoreObj supplies a
		// clone, so the snapshot already holds its own set.
		d_props = other.d_props;
		changedEvt();
	}

	@Override
	public OccGroupObj getRestoreObj()
	{
		return clone();
	}

	/**
	 * Provide a copy of this object.
	 */
	@Override
	public OccGroupObj clone()
	{
		// super.clone copies the field reference, so d_props is replaced with its clone to keep
		// edits on the copy out of the original.
		OccGroupObj other = (OccGroupObj)super.clone();
		other.d_props = d_props.clone();
		return other;
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int filter)
	{
		// Flag 1 selects this object's own properties
		if (MerlinUtil.test(filter, 1))
			return PROP_TYPES.props();
		return super.getPropTypes(filter);
	}

	@Override
	public <T> void setProperty(Object propType, T value)
	{
		// Writes to the occupant tags property are dropped, because the group exposes its own TAGS
		// under that key only for reading.
		if (EgressAgent.asAgentOccProp(OccProfile.PROP_TAGS).equals(propType))
			return; // occupant tags cannot be set through a group
		// Only keys that are in PROP_TYPES and are IPropertySet.Prop reach d_props. Anything else,
		// even a Prop, goes to the superclass.
		if (getPropTypes(1).contains(propType) && propType instanceof IPropertySet.Prop)
			setProperty((IPropertySet.Prop<T>)propType, value);
		else
			super.setProperty(propType, value);
	}

	public <T> void setProperty(IPropertySet.Prop<T> propType, T value)
	{
		// An equal value, including null against null, changes nothing and fires no change event.
		if (Objects.equals(value, d_props.get(propType)))
			return;
		d_props.set(propType, value);
		changedEvt(propType);
	}

	@Override
	public Object getProperty(Object propType)
	{
		// Reading the occupant tags key returns the group's TAGS value wrapped in an AgentValue
		// flagged true.
		if (EgressAgent.asAgentOccProp(OccProfile.PROP_TAGS).equals(propType))
			return new EgressAgent.AgentValue<>(true, getProperty(MerlinData.TAGS));
		if (getPropTypes(1).contains(propType) && propType instanceof IPropertySet.Prop)
			return getProperty((IPropertySet.Prop<?>)propType);
		return super.getProperty(propType);
	}

	public <T> T getProperty(IPropertySet.Prop<T> propType)
	{
		// The cast is unchecked, so the stored value is trusted to match the property's type.
		return (T)d_props.get(propType);
	}

	@Override
	public boolean canAddGroup()
	{
		return false; // nested groups impossible in movement groups
	}

	/**
	 * Filter for agents which can be added to groups.
	 * 
	 * @return predicate accepting proxies of egress agents
	 */
	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public void takeDepSnapshot(final DepList<MerlinData> aList)
	{
		// The dependency snapshot is taken entirely through the property definitions, which
		// include the leader and tags dependencies.
		PROP_TYPES.takeDepSnapshot(this, aList);
	}

	/**
	 * Create a new group
	 */
	public static OccGroupObj newGroup(String name, final Collection<EgressAgent> agents, final Color templateColor, Color color) {
		// Steps run in order: name, one new proxy per agent, then the color, which is random when
		// null. The template color is stored as given, even null.
		final OccGroupObj group = new OccGroupObj();
		group.setName(name);
		for (final EgressAgent agent : agents)
			group.add(new Proxy<>(agent));
		group.setColor(color);
		group.setTemplateColor(templateColor);
		return group;
	}
	
	public void loadTemplate(OccGroupTypeObj type, List<EgressAgent> agents) {
		
		// Movement settings are copied one by one from the group type. Each copy fires a change
		// event only if the value differs.
		setProperty(PROP_MAX_DISTANCE, type.getProperty(PROP_MAX_DISTANCE));
		setProperty(PROP_SLOWDOWN_TIME, type.getProperty(PROP_SLOWDOWN_TIME));
		setProperty(PROP_SOCIAL_DIST_IN_GROUP, type.getProperty(PROP_SOCIAL_DIST_IN_GROUP));
		
		// The follow-leader flag is copied, and a leader is chosen only when it is true.
		final boolean isGroupList = type.getProperty(PROP_REQUIRES_GROUP_LEADER);
		setProperty(PROP_REQUIRES_GROUP_LEADER, isGroupList);
		if (isGroupList)
		{
			// Use leader profile of group type to set
			final OccProfile prof = type.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE);
			// With a leader profile, the first agent whose profile's parent is that exact profile
			// becomes leader. If none matches, no leader is set here.
			if (prof != null) {
				for (final EgressAgent agent : agents)
				{
					if (agent.getProfile().getProfParent() == prof)
					{
						setProperty(OccGroupObj.PROP_GROUP_LEADER, agent);
						break;
					}
				}				
				
			}
			else
				setProperty(PROP_GROUP_LEADER, agents.get(0)); // Make a concrete leader
			// The assertion is evaluated only when assertions are enabled at run time.
			assert getProperty(PROP_GROUP_LEADER) != null : "Failed to assign a group leader";
		}
			
	}

	/**
	 * This is a composite representing a group of occupants.
	 * 
	 */
	public static class OccGroupComp extends Composite<OccGroupObj> implements Serializable
	{
		// Members
		static final long serialVersionUID = 3553758720985786240L;

		/**
		 * Built from the group class and this folder class, so a folder's filter is set up for
		 * groups and nested folders.
		 */
		private transient static final Predicate<ICompElement> s_filter = new TypeFilter(OccGroupObj.class,
					OccGroupComp.class);
		
		/**
		 * Default constructor uses Movement Groups as default name.
		 */
		public OccGroupComp()
		{
			// The default name is localised through Intl.
			this(Intl.intl("Movement Groups"));
		}

		/**
		 * Create a default group with the supplied name
		 * 
		 * @param name
		 */
		public OccGroupComp(final String name)
		{
			super(name);
		}

		/**
		 * Filter for movement groups and group folders.
		 * 
		 * @return predicate accepting movement groups and their folders
		 */
		@Override
		public Predicate<ICompElement> getFilter()
		{
			return s_filter;
		}

		@Override
		public Composite<?> newGroup(String name)
		{
			// New subgroups are folders of this same type, which lets group folders nest.
			return new OccGroupComp(name);
		}

		@Override
		public String getNewGroupName()
		{
			return Intl.intl("Movement Group Group");
		}
	}
	
}
