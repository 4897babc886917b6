/*
 * A behavior action that sends an occupant to its current trigger. Its three settings (tracking,
 * arrival radius and what to do when the trigger is unreachable) are display props kept in one
 * PropertySet. get and set read and write that set, and the generic getProperty and setProperty
 * route the fixed NAME and Prop keys to them. clone copies the set value by value; getRestoreObj
 * and restoreFrom use such a copy to roll back. surrogateEquals compares the name and the three
 * props, and dependency snapshots are delegated to PROP_TYPES.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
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
 * Behavior action that sends the occupant to the attractor (trigger) it currently responds to.
 * All settings live in d_props; the name is fixed.
 */
public class GotoCurrentAttractor extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;
	
	/**
	 * The ways of following the target's location, exposed with labels and descriptions through
	 * ILabeledEnum.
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
	 * The choices when the trigger can't be reached; WAIT is the default of PROP_UNREACHABLE.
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
	 * Defaults to DYNAMIC_CONTINUOUS; attrFormatValue shows the constant's display name instead of
	 * its identifier.
	 */
	public static final DisplayProp<Tracking> PROP_TRACKING = DisplayProps.build("GotoCurrentAttractor.TRACKING", Tracking.class, Tracking.DYNAMIC_CONTINUOUS, intl("Tracking"), intl("Defines how the occupant follows the location of the trigger."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * The default is one meter.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS = DisplayProps.build("GotoCurrentAttractor.ARRIVAL_RADIUS", new UnitDouble(1.0, SI.METER), intl("Arrival Radius"), intl("Defines the distance to the trigger at which the occupant has arrived."), 0)
			.attrMarkScenarioSupported()
			.attrToProp();
	
	public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE = DisplayProps.build("GotoCurrentAttractor.UNREACHABLE", TargetUnreachable.class, TargetUnreachable.WAIT, intl("Target Unreachable"), intl("Defines what the occupant does when the trigger can't be reached."))
			.attrMarkScenarioSupported()
			.attrFormatValue(val -> val.name)
			.attrToProp();
	
	/**
	 * Collects the public static Prop fields declared in this class. Static fields initialize in
	 * textual order, so the props above must stay declared before these two lines.
	 */
	private static final Collection<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(GotoCurrentAttractor.class);
	private static final Map<Object, Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);
	/**
	 * Built from an empty list, all collected props and NAME; it backs getAllLocalProperties,
	 * getPropTypes and takeDepSnapshot.
	 */
	public static final PropertyDefs<GotoCurrentAttractor> PROP_TYPES = new PropertyDefs<>(GotoCurrentAttractor.class, List.of(), ALL_PROPS, NAME);
	
	/**
	 * Every setting is read and written here; the constructor and set write through
	 * setIfNotDefault.
	 */
	private PropertySet d_props = new PropertySet();
	
	
	public GotoCurrentAttractor() {
		// A null name goes to the superclass; getName is overridden to return a fixed label, so a
		// stored name is not used.
		super(null);
	}
	
	/**
	 * A null value keeps the default of its property.
	 */
	public GotoCurrentAttractor(Tracking tracking, UnitDouble arrivalRadius, TargetUnreachable unreachable) {
		this();
		// Values are stored directly with no change event, unlike those written through set.
		if (tracking != null) d_props.setIfNotDefault(PROP_TRACKING, tracking);
		if (arrivalRadius != null) d_props.setIfNotDefault(PROP_ARRIVAL_RADIUS, arrivalRadius);
		if (unreachable != null) d_props.setIfNotDefault(PROP_UNREACHABLE, unreachable);
	}
	
	@Override
	public GotoCurrentAttractor clone() {
		// Display props copy their values through cloneValue so the clone's tag set is its own;
		// other values are carried over as they are.
		final GotoCurrentAttractor clone = (GotoCurrentAttractor) super.clone();
		// ALL_PROPS_MAP::get resolves each stored key to its Prop, so the copier can tell display
		// props from other values.
		clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get, (type, value) -> {
			if (type instanceof IDisplayProp)
				return ((IDisplayProp) type).cloneValue(value);
			else
				return value;
		});
		
		return clone;
	}
	
	@Override
	public GotoCurrentAttractor getRestoreObj() {
		// The snapshot is a clone rather than this object, so later edits don't alter it.
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		final GotoCurrentAttractor other;
		// An argument of any other type is silently ignored.
		if (!(obj instanceof GotoCurrentAttractor got))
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
		
		// getName returns a fixed label, so the name test matches for any two instances of this
		// class and the result depends on the three props.
		final GotoCurrentAttractor other = (GotoCurrentAttractor) obj;
		// Compares the derived name and the listed props; keys outside that list are ignored.
		return getName().equals(other.getName()) &&
				this.d_props.compare(other.d_props, PROP_TRACKING, PROP_ARRIVAL_RADIUS, PROP_UNREACHABLE);
	}
	
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}
	
	public <T> void set(Prop<T> prop, T value) {
		// No change event fires when the new value equals the current one.
		if (!Objects.equals(d_props.get(prop), value)) {
			// Example: with an arrival radius of 2 m stored, setting 1 m writes the value and
			// fires changedEvt for that prop only.
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}
	
	@Override
	public PropertyDefs<GotoCurrentAttractor> getAllLocalProperties() {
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
		// Keys other than NAME and a Prop return NOT_SUPPORTED.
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
		// The label is the same for every instance and does not depend on the settings.
		return intl("Goto Current Trigger");
	}
	
	@Override
	public void setName(String name) {
		// Does nothing.
	}
	
	/**
	 * false, consistent with setName ignoring its argument.
	 */
	@Override
	public boolean isSetNameSupported() {
		return false;
	}
	
	
	public void takeDepSnapshot(DepList<MerlinData> list) {
		// Records this action's property dependencies into the list through the shared
		// definitions.
		PROP_TYPES.takeDepSnapshot(this, list);
	}
	
}
