/*
 * Defines the "Detach assistants" scripting action, an immediate, non-terminal behavior step with
 * a fixed, localized name and no other settings. Property reads and writes pass through get and
 * set, which store nothing. Because nothing is stored, two instances are told apart only by their
 * class, as surrogateEquals shows.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

public class DetachAssistants extends AMerlinObj implements IBehaviorAction
{

	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<DetachAssistants> PROP_TYPES = new PropertyDefs<>(DetachAssistants.class, List.of(), 
			NamedMerlinObj.NAME);
	/**
	 * All props
	 */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);

	/**
	 * Property store that is cloned in clone and filled in restoreFrom; get and set never read or
	 * write it.
	 */
	private PropertySet d_props;

	public DetachAssistants() {
		super();
		d_props = new PropertySet();
	}

	@Override
	public DetachAssistants clone() {
		DetachAssistants r = (DetachAssistants) super.clone();
		// Assigns the copy a clone of the property store rather than this object's own store.
		r.d_props = d_props.clone();
		return r;
	}

	@Override
	public DetachAssistants getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof DetachAssistants w)) return;
		
		// Updates are paused around the loop, and resumeUpdates must run only after every property
		// has been applied.
		pauseUpdates();
		for (Prop<?> p : ALL_PROPS) { 
			
			// The raw Prop cast lets a value of unknown type go back in under the key it was read
			// from.
			d_props.setIfNotDefault((Prop) p, w.d_props.get(p));
		}
		resumeUpdates();
	}

	public boolean surrogateEquals(Object o) {
		// Any two instances of exactly this class count as equal, since the action has no settings
		// to compare.
		return o == this || o != null && o.getClass().equals(getClass());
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
	public boolean isImmediate() { return true; }

	@Override
	public String getName() {
		return Intl.intl("Detach assistants");
	}

	@Override
	public void setName(String nm) {}

	@Override
	public PropertyDefs<DetachAssistants> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int category) {
		return PROP_TYPES.props();
	}

	@Override
	public Object getProperty(Object key) {
		if (key == NamedMerlinObj.NAME)
			return getName();
		if (key instanceof Prop<?>)
			return get((Prop<?>) key);
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T value) {
		if (key == NamedMerlinObj.NAME)
			setName((String) value);
		else if (key instanceof Prop) {
			@SuppressWarnings("unchecked")
			Prop<T> p = (Prop<T>) key;
			set(p, value);
		}
	}


	/**
	 * Stores nothing, although setProperty forwards every Prop key here.
	 */
	public <T> void set(Prop<T> key, T value) {} 
	
	/**
	 * Returns null for every key, so getProperty yields null for any Prop key.
	 */
	public <T> T get(Prop<T> key) { return null; }
}
