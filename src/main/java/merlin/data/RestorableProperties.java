/*
 * Abstract base for elements whose whole state is a property set. set, remove and clear change
 * d_props and fire change events. getRestoreObj takes a snapshot as a clone with its own copy of
 * the set. restoreFrom puts a snapshot back by clearing and merging between pauseUpdates and
 * resumeUpdates. The generic getProperty and setProperty accept only Prop keys: other keys read as
 * NOT_SUPPORTED and are ignored on write.
 */
package merlin.data;

import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public abstract class RestorableProperties extends AMerlinObj implements Cloneable, ICompElement, IRestorable, IPropertySet {
	static final long serialVersionUID = 1L;
	
	public PropertySet d_props = new PropertySet();
	/**
	 * Unlike restoreFrom, this also takes over the source's results id.
	 */
	public void loadFrom(RestorableProperties props) {
		restoreFrom(props);
		setResultsId(props.getResultsId());
	}

	@Override
	public void restoreFrom(Object props) {
		// Any other type, or null, is ignored and leaves the properties unchanged.
		if(!(props instanceof RestorableProperties)) return;
		
		replace(((RestorableProperties)props));
	}
	
	public void merge(RestorableProperties props) {
		merge(props.d_props);
	}
	
	/**
	 * Merges another property bundle into this one.
	 * 
	 * @param props: The property set to merge.
	 */
	public void merge(IPropertySet props) {
		d_props.merge(props);
		changedEvt();
	}
	
	/**
	 * Clears all current properties and merges the supplied property bundle into
	 * the destination.
	 * 
	 * @param newProps: Properties to replace existing ones.
	 */
	public void replace(RestorableProperties newProps) {
		// clear and merge each fire a change event, so pausing brackets both.
		pauseUpdates();
		clear();
		merge(newProps);
		resumeUpdates();
	}
	
	@Override
	public RestorableProperties clone() {
		RestorableProperties clone = (RestorableProperties)super.clone();
		// super.clone is shallow, so without this the clone would share d_props and a snapshot
		// would change along with the original.
		clone.d_props = this.d_props.clone();
		return clone;
	}
	
	@Override
	public RestorableProperties getRestoreObj() {
		return clone();
	}

	@Override
	public <T> void set(Prop<T> key, T value) {
		// Setting a value equal to the current one fires no event.
		if(Objects.equals(value, d_props.get(key))) return;
		
		d_props.set(key, value);
		
		changedEvt(key);
	}
	
	@Override
	public <T> void remove(Prop<T> key) {
		// The event fires even when the key was not defined.
		d_props.remove(key);
		changedEvt(key);
	}
	
	public void clear() {
		d_props.clear();
		changedEvt();
	}
	
	public void reset() {
		//Clear all properties and reset results identifiers
		pauseUpdates();
		// Unlike clear alone, reset also generates new results ids.
		clear();
		generateResultsIds();
		resumeUpdates();
	}
	
	@Override
	public <T> boolean isDefined(Prop<T> key) {
		return d_props.isDefined(key);
	}
		
	@Override
	public <T> T get(Prop<T> key) {
		return d_props.get(key);
	}

	@Override
	public Object getProperty(Object key) {
		if(key instanceof Prop<?>) {
			return get(((Prop<?>)key));
		}
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object key, T value) {
		if(key instanceof Prop<?>) {
			@SuppressWarnings("unchecked")
			Prop<T> p = (Prop<T>)key;
			set(p, value);
		}
	}

	@Override
	public Set<Object> getPropTypes(int context) {
		// The context flags are not used; every local property is reported.
		return getAllLocalProperties().props();
	}
	
	@Override
	public String getName() {
		return getClass().getName();
	}
	
	@Override
	public void setName(String name) {
		
	}
	
	@Override
	public boolean isSetNameSupported() {
		// setName does nothing, which matches this false.
		return false;
	}
}
