/*
 * A scripted behavior action that resets one occupant-profile property, kept in its own
 * PropertySet under PROFILE_PROP. The display name comes from that property, so the action cannot
 * be renamed. Generic property access sends NAME to the name methods and other Prop keys to
 * set/get, and set fires a change event only when the value differs. Restore snapshots are clones
 * with their own property set, and restoreFrom copies every declared prop back. Deserialization
 * replaces any non-Prop value stored under the profile key by looking it up in
 * OccProfile.ALL_PROPS.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;

/**
 * A behavior to revert a profile property.
 *
 */
public class RevertProfileProp<ValT> extends NamedMerlinObj implements IBehaviorAction, ISurrogate {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared with ChangeProfileProp, so both behaviors pick and key the profile property the same
	 * way.
	 */
	public static final Predicate<IProfileProp<?, ?>> PROP_FILTER = ChangeProfileProp.PROP_FILTER;

	public static final DisplayProp<IProfileProp<?, ?>> PROFILE_PROP = ChangeProfileProp.PROFILE_PROP;

	// ---------------------------------------------------------------------------
	public static final PropertyDefs<RevertProfileProp> PROP_TYPES = new PropertyDefs<>(RevertProfileProp.class,
			List.of(),
			NAME,
			PROFILE_PROP);

	// ---------------------------------------------------------------------------
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(RevertProfileProp.class);

	// ---------------------------------------------------------------------------
	private PropertySet d_props = new PropertySet();

	public RevertProfileProp(IProfileProp<?, ValT> prop) {
		set(PROFILE_PROP, prop);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();

		// convert any legacy profile prop values to props
		Prop<String> legacyKey = new Prop<>(PROFILE_PROP.key, null);
		Object val = d_props.get(legacyKey);
		// Any value that is not a Prop is removed first; a non-null one is then looked up in
		// OccProfile.ALL_PROPS and stored back typed, and a null one leaves the key cleared.
		if (!(val instanceof Prop<?>)) {
			d_props.remove(legacyKey);
			if (val != null) {
				// try to convert old name to new prop
				IProfileProp<?, ?> newVal = (IProfileProp<?, ?>) OccProfile.ALL_PROPS.getProp(val);
				if (newVal != null) {
					d_props.setIfNotDefault(PROFILE_PROP, newVal);
				} else {
					assert false;
				}
			}
		}
	}

	@Override
	public Object getRestoreObj() {
		// make a copy
		return clone();
	}

	@Override
	public Object clone() {
		RevertProfileProp rval = (RevertProfileProp) super.clone();
		// make a copy of the property set
		rval.d_props = d_props.clone();
		return rval;
	}

	@Override
	public void restoreFrom(Object obj) {
		// Objects of any other type leave this behavior unchanged.
		if (!(obj instanceof RevertProfileProp<?>)) {
			return;
		}

		pauseUpdates();
		// revert all props
		RevertProfileProp<?> behavior = (RevertProfileProp<?>) obj;
		// Writes go straight to d_props through setIfNotDefault rather than through set, so no
		// per-prop changedEvt fires during the copy.
		for (Prop<?> prop : ALL_PROPS) {
			d_props.setIfNotDefault((Prop) prop, behavior.d_props.get(prop));
		}
		resumeUpdates();
	}

	public IProfileProp<?, ?> getProp() {
		return get(PROFILE_PROP);
	}

	@SuppressWarnings("rawtypes")
	public Optional<IProfileProp> getProfileProp() {
		return Optional.ofNullable(getProp());
	}

	/**
	 * Does nothing, because getName always derives the name from the profile property.
	 */
	@Override
	public void setName(String newName) {
		// revert prop has fixed name
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	public String getName() {
		IProfileProp<?, ?> prop = get(PROFILE_PROP);

		if (prop != null) {
			// For a property whose display name is Speed, this yields "Reset <Speed>" in the
			// untranslated form.
			return String.format(intl("Reset <%s>"), prop.getDisplayName());
		}

		return intl("<invalid>");
	}

	@Override
	public PropertyDefs<RevertProfileProp> getAllLocalProperties() {
		return PROP_TYPES;
	}

	// ---------------------------------------------------------------------------
	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> void setProperty(Object prop, T obj) {
		// NAME is matched by identity; since setName is a no-op, name writes are dropped.
		if (prop == NAME) {
			setName((String) obj);
		} else if (prop instanceof Prop<?>) {
			set((Prop) prop, obj);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object getProperty(Object prop) {
		if (prop == NAME) {
			return getName();
		}
		if (prop instanceof Prop<?>) {
			return get((Prop<?>) prop);
		}
		// Keys that are neither NAME nor a Prop are reported as unsupported.
		return ICompElement.NOT_SUPPORTED;
	}

	// ---------------------------------------------------------------------------
	public <T> void set(Prop<T> prop, T val) {
		// Equal values, including both null, return early so listeners see no event.
		if (Objects.equals(getProp(prop), val)) {
			// no difference, no need to fire an event
			return;
		}

		d_props.setIfNotDefault(prop, val);
		// The event follows the store, so listeners read the new value.
		changedEvt(prop);
	}

	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	/**
	 * we are considered equal if key property is equal.
	 */
	public boolean surrogateEquals(Object obj) {
		// are we the same object?
		if (obj == this) {
			return true;
		}

		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		@SuppressWarnings("unchecked")
		RevertProfileProp<ValT> rhs = (RevertProfileProp<ValT>) obj;
		// Compares by reference, so two actions are equal surrogates only when they point at the
		// same profile property instance, or when both have none.
		return get(PROFILE_PROP) == rhs.get(PROFILE_PROP);
	}
}
