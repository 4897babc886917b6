package merlin.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.property.PropertyDefs$ScenarioProps;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Stands in for another element. It forwards name, children and properties to the wrapped element
 * but keeps its own enabled flag.
 */
public class Proxy<T extends ICompElement> extends AMerlinObj implements ICompElement, IDirectDependent<MerlinData> {
	static final long serialVersionUID = -3893471045648835311L;

	private T d_obj;
	
	private boolean d_enabled = true;
	
	public Proxy(T obj) {
		super();
		d_obj = obj;
	}
	
	@Override
	public String getName() {
		return d_obj.getName();
	}

	@Override
	public void setName(String name) {
		d_obj.setName(name);
	}
	
	@Override
	public boolean isSetNameSupported() {
		return d_obj.isSetNameSupported();
	}

	@Override
	public Set<IDisplayProp<?>> getSupportedScenarioProps(PropertyDefs$ScenarioProps filter) {
		// ENABLED is the only scenario property a proxy offers, whatever the filter.
		return Set.of(MerlinData.ENABLED);
	}

	@Override
	public boolean isComposite() {
		return d_obj.isComposite();
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return d_obj.getChildren();
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
		return d_obj.getAllLocalProperties();
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return d_obj.getPropTypes(flags);
	}

	@Override
	public <U> void setProperty(Object key, U value) {
		// ENABLED is matched by identity and belongs to the proxy; every other key goes to the
		// wrapped element.
		if(key == MerlinData.ENABLED) {
			setEnabled((boolean)value);
		} else {
			d_obj.setProperty(key, value);
		}
	}

	@Override
	public Object getProperty(Object key) {
		if(key == MerlinData.ENABLED) {
			return isEnabled();
		}
		return d_obj.getProperty(key);
	}
	
	public boolean isEnabled() {
		return d_enabled;
	}
	
	public void setEnabled(boolean enabled) {
		// Events fire only on a real change. Both the proxy and the wrapped element are notified,
		// so listeners on either one see the visibility change.
		if(enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
			d_obj.changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}
	
	public T getObj() {
		return d_obj;
	}

	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent) {
		// Attach order: superclass first, then register in the domain index, then tell the wrapped
		// element. Removal runs in reverse, so the element is told while the proxy is still
		// registered.
		super.addToDomain(domain, parent);
		domain.proxies.add(this);
		d_obj.notifyProxyAdded(this);
	}
	
	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj formerParent) {
		d_obj.notifyProxyRemoved(this);
		domain.proxies.remove(this);
		super.removeFromDomain(domain, formerParent);
	}
	
	/**
	 * Returns a collection of parent objects of any proxies for a given object.
	 * 
	 * @param obj: The object whose proxy parents are to be returned. Must be attached to
	 * a domain object for the operation to work.
	 * @param includeDisabled: If true, will return parents of disabled proxies as well.
	 * @return A set of proxy parents, or null if obj is not attached to a domain or has
	 * no proxies. The collection may be empty if the object has proxies, but they are
	 * all disabled and includeDisabled = false, or none of them has a parent.
	 */
	public static Collection<Object> getProxyParents(ICompElement obj, boolean includeDisabled) {
		MerlinData domain = (MerlinData)obj.getDomain();
		if(domain == null) return null;
		
		//No proxies for this object
		Set<Proxy<? extends ICompElement>> proxies = domain.proxies != null ? domain.proxies.getProxies(obj) : Collections.emptySet();
		// Returns null, not an empty set, when there are no proxies. This keeps it distinct from
		// "all disabled or parentless".
		if(proxies.isEmpty()) return null;
		
		Collection<Object> parents = new LinkedIdentityHashSet<>();
		for(Proxy<? extends ICompElement> proxy : proxies) {
			if(includeDisabled || proxy.isEnabled()) {
				// A proxy with no parent in the hierarchy is skipped. The identity set lists a
				// parent holding several proxies only once.
				Object parent = ((MerlinData)obj.getDomain()).hierarchy.getParent(proxy);
				if(parent != null) {
					parents.add(parent);
				}
			}
		}
		
		return parents;
	}
	
	private static final DepCallback<MerlinData, Proxy, ICompElement, ICompElement> OBJ_CALLBACK = Dependencies.newDependencyNoReplace(ICompElement.class);
	@Override
	public void takeDepSnapshot(DepList<MerlinData> dl) {
		// Records this proxy's dependency on the element it wraps.
		dl.add(this, d_obj, OBJ_CALLBACK);
	}
}
