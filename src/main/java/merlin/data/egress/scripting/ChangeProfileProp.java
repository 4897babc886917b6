/*
 * Models a behavior action that immediately sets one occupant profile property, chosen from those
 * PROP_FILTER admits, to a stored value. The chosen profile prop is fixed at construction: the
 * constructor writes it straight into the PropertySet, set refuses it, and readObject maps a
 * serialized non-Prop entry back to the canonical profile prop. Passing that profile prop itself
 * as the key to setProperty or getProperty is redirected to VALUE. The prop also decides how VALUE
 * is formatted, cloned and which dependencies it carries. The identity checks in setProperty,
 * getProperty and cyclicEquals rely on the stored prop being the canonical instance.
 */
package merlin.data.egress.scripting;

import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;
import merlin.data.property.DisplayProps$Builder;

/**
 * Immediately changes a profile property of the occupant.
 *
 */
public class ChangeProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	private static final long serialVersionUID = 1;

	// =================================================================================================================
	// STATIC PROPERTIES
	// =================================================================================================================

	public static final Predicate<IProfileProp<?, ?>> PROP_FILTER = prop -> !prop.getGroupDisplayName().isEmpty() &&
			prop.getValEditorSupplier() != null &&
			prop instanceof Prop &&
			OccProfileSim.PROFILE_PROPS_MAP.get(prop.asProp().key) instanceof OccProfileSim$IOccProp &&
			((OccProfileSim$IOccProp) OccProfileSim.PROFILE_PROPS_MAP.get(prop.asProp().key)).canApply();
	// A profile prop that is not an applicable prop in OccProfileSim's map cannot be changed by this action.

	// === Build occ prop === //

	private static DisplayProps$Builder<IProfileProp<?, ?>> buildWildcardProp(Object key, IProfileProp<?, ?> defValue, String groupName, String description)
	{
		// Passes the raw IProfileProp class to buildGeneric and returns a builder typed for
		// IProfileProp<?, ?>, a type no class literal can express.
		return DisplayProps.buildGeneric(key, IProfileProp.class, defValue, groupName, description);
	}

	/**
	 * The default is the first profile prop from OccProfile.streamProfileProps that PROP_FILTER
	 * admits. The filter needs a non-empty group name, a value editor supplier and a Prop form,
	 * besides the OccProfileSim check. If none passes, the default is null. Values display by
	 * their display name.
	 */
	public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP = buildWildcardProp(183994674,
			(IProfileProp<?, ?>)OccProfile.streamProfileProps().filter(PROP_FILTER).findFirst().orElse(null),
			Intl.intl("Property"), "")
		.attrFormatValue(prop -> prop.getDisplayName())
		.attrToProp();

	/**
	 * Holds a value of whatever type the chosen profile prop takes, hence Object. Formatting
	 * defers to the owner's profile prop when the owner is a ChangeProfileProp; otherwise it uses
	 * toString and shows null as an empty string.
	 */
	public static final DisplayProp<Object> VALUE = DisplayProps.build(1263603,
			Object.class, null,
			Intl.intl("Property Value"), "")
		.attrMarkScenarioSupported()
		.attrFormatValue((p, v) -> p instanceof ChangeProfileProp ? ((ChangeProfileProp)p).getProp().formatValue(p, v) : (v != null ? v.toString() : ""))
		.attrToProp();

	/**
	 * NAME, PROFILE_PROP and VALUE make up the property table returned by getAllLocalProperties
	 * and getPropTypes.
	 */
	@SuppressWarnings("unchecked")
	public static final PropertyDefs<ChangeProfileProp> PROP_TYPES = new PropertyDefs<>(ChangeProfileProp.class, List.of(),
			NAME,
			PROFILE_PROP, VALUE);

	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeProfileProp.class);

	static
	{
		// VALUE's dependencies are streamed from whichever profile prop the instance holds, so the
		// tracked references follow the chosen prop rather than being fixed here.
		PROP_TYPES.registerDependencyStream(VALUE, p -> p.getProp().streamDependencies());
	}

	// =================================================================================================================
	// PRIVATE VARIABLES
	// =================================================================================================================

	private PropertySet d_props = new PropertySet();

	// =================================================================================================================
	// CONSTRUCTORS
	// =================================================================================================================

	public ChangeProfileProp(IProfileProp<?, ValT> prop, ValT value)
	{
		// Written directly into d_props because set rejects PROFILE_PROP. VALUE then goes through
		// set, which only stores the value and raises changedEvt if it differs from the current
		// one.
		d_props.setIfNotDefault(PROFILE_PROP, prop);
		set(VALUE, value);
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		// Fills d_props from the stream first; the fixing-up below then works on the restored set.
		in.defaultReadObject();

		// If the stored profile prop is not a Prop, replace it by its canonical profile prop.
		// We first get the serialized value from this unmarshalled instance.
		Prop<Object> propKey = new Prop<>(PROFILE_PROP.key, null);
		// A key-only Prop with a null default reads the raw stored entry, so it can be inspected
		// whatever its runtime type.
		var value_ = d_props.get(propKey);
		if (!(value_ instanceof Prop))
		{
			// The non-Prop entry is always dropped, so a null entry simply leaves PROFILE_PROP at
			// its default.
			d_props.remove(propKey);
			if (value_ != null)
			{
				// Look up the canonical profile prop for the stored value.
				IProfileProp<?, ?> canonicalProfileProp = (IProfileProp<?, ?>)OccProfile.ALL_PROPS.getProp(value_);
				// OccProfile.ALL_PROPS.getProp maps the stored key object back to the shared
				// profile prop instance that the identity checks elsewhere compare against.
				if (canonicalProfileProp != null)
				{
					d_props.setIfNotDefault(PROFILE_PROP, canonicalProfileProp);
				}
				else
				{
					// With assertions off, an unmatched entry leaves PROFILE_PROP at its default
					// after the removal above.
					assert(false);	// Load-save consistency failed
				}
			}
		}
	}

	// =================================================================================================================
	// MANDATORY INTERFACE IMPLEMENTATION : ICompElement
	// =================================================================================================================

	@Override
	public Object clone()
	{
		// The copy's d_props field is replaced with d_props.clone() before the value is touched,
		// so the copy holds its own property set whatever super.clone left in that field.
		ChangeProfileProp that = (ChangeProfileProp) super.clone();
		that.d_props = d_props.clone();
		Object newValue = that.getProp().cloneValue(that.d_props.get(VALUE));	// Delegate the value cloning responsibility to the prop itself.
		// Stored with setIfNotDefault directly, so no changedEvt fires on the fresh copy.
		that.d_props.setIfNotDefault(VALUE, newValue);
		return that;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreFrom(Object restoreObj)
	{
		// Anything that is not a ChangeProfileProp, including null, is ignored and leaves this
		// object unchanged.
		ChangeProfileProp<?> that = restoreObj instanceof ChangeProfileProp ? (ChangeProfileProp<?>) restoreObj : null;
		if (that == null)
		{
			return;
		}

		// Set the change profile properties.

		pauseUpdates();

		// Values are written straight into d_props, bypassing set, so even PROFILE_PROP is copied
		// from the snapshot and no changedEvt is raised per property.
		for (Prop key : ALL_PROPS)
		{
			d_props.setIfNotDefault(key, that.d_props.get(key));
		}

		resumeUpdates();
	}

	@Override
	public Object getRestoreObj()
	{
		// The snapshot is a clone whose value went through the prop's cloneValue, and restoreFrom
		// later copies it back.
		return clone();
	}

	@Override
	public PropertyDefs<ChangeProfileProp<ValT>> getAllLocalProperties()
	{
		// The double cast through PropertyDefs<?> adapts the raw static table to this instance's
		// type parameter; one table serves every ValT.
		return (PropertyDefs<ChangeProfileProp<ValT>>)((PropertyDefs<?>)PROP_TYPES);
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
		// Passing the profile prop itself as the key edits VALUE, so a caller holding that prop
		// sets the new value. Any other Prop goes to set, and NAME is ignored by setName.
		if (propertyName == NAME)
		{
			setName((String) value);
		}
		else if (this.getProp() == propertyName)
		{
			setProperty(VALUE, value);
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
		else if (this.getProp() == propertyName)
		{
			// Mirrors setProperty: the profile prop as key reads VALUE through the Prop branch of
			// this method.
			return getProperty(VALUE);
		}
		else if (propertyName instanceof Prop)
		{
			return get((Prop<?>) propertyName);
		}
		return ICompElement.NOT_SUPPORTED;
	}

	public<T> void set(Prop<T> propType, T value)
	{
		if (propType == PROFILE_PROP)
		{
			// The profile prop is fixed at construction.
			assert false;
			// With assertions disabled the attempt is silently ignored, leaving the profile prop
			// unchanged.
			return;
		}

		// Equal values store nothing and raise no changedEvt.
		if (! Objects.equals(getProp(propType), value))
		{
			d_props.setIfNotDefault(propType, value);
			changedEvt(propType);
		}
	}

	@SuppressWarnings("unchecked")
	public<T> T get(Prop<T> propType)
	{
		return (T)d_props.get(propType);
	}

	public IProfileProp<?, ?> getProp()
	{
		return get(PROFILE_PROP);
	}

	@SuppressWarnings("unchecked")
	public Optional<IProfileProp> getProfileProp()
	{
		// Wraps getProp so callers can handle a missing profile prop without a null check.
		return Optional.ofNullable((IProfileProp<?, ?>)getProp());
	}

	public Object getValue()
	{
		return get(VALUE);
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
		// Needs the profile prop to be an IDisplayProp for formatting and its display name. A prop
		// displayed as Speed whose value formats to 1.5 gives Change <Speed> to 1.5; a null or
		// empty formatting drops the "to" part.
		IDisplayProp prop = (IDisplayProp)getProp();
		String formatValue = prop.formatValue(this, get(VALUE));
		if (formatValue != null && !formatValue.isEmpty())
		{
			return String.format(Intl.intl("Change <%s> to %s"), prop.getDisplayName(), formatValue);
		}
		else
		{
			return String.format(Intl.intl("Change <%s>"), prop.getDisplayName());
		}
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
		ChangeProfileProp<?> that = (ChangeProfileProp<?>) obj;
		// Profile props compare by identity, which holds after loading because readObject maps
		// stored entries to the canonical instance. Values compare through theUtil.equal with
		// pairsSeen passed on.
		return this.getProp() == that.getProp() &&
				theUtil.equal(get(VALUE), that.get(VALUE), pairsSeen);
	}

	public void takeDepSnapshot(DepList<MerlinData> snapshot)
	{
		// Records dependencies through PROP_TYPES, including those VALUE draws from the chosen
		// profile prop.
		PROP_TYPES.takeDepSnapshot(this, snapshot);

	}
}
