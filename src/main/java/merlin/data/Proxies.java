/*
 * Indexes proxies by the element each one wraps, so that all proxies of an element can be found
 * from the element itself. The map and sets are identity-based, so lookups compare references, and
 * they are linked, so iteration follows insertion order. add and remove keep the rule that no
 * element maps to an empty set. clone copies the map and each set but shares the proxies and
 * elements, while restoreFrom adopts the other instance's map without copying it.
 */
package merlin.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

public class Proxies implements IRestorable {
	private static final long serialVersionUID = 8953619384941835754L;
	private Map<ICompElement, Set<Proxy<? extends ICompElement>>> proxiesMap;
	
	public Proxies() {
		proxiesMap = new LinkedIdentityHashMap<>();
	}
	
	public Proxies(Map<ICompElement, Set<Proxy<? extends ICompElement>>> proxies) {
		proxiesMap = proxies;
	}

	public void add(Proxy<?> proxy) {
		ICompElement obj = proxy.getObj();
		assert obj != null;
		// The set is created on an element's first proxy; adding the same proxy again leaves a
		// single entry.
		proxiesMap.computeIfAbsent(obj, (_k) -> new LinkedIdentityHashSet<>());
		proxiesMap.get(obj).add(proxy);
	}
	
	public void remove(Proxy<?> proxy) {
		Set<Proxy<? extends ICompElement>> proxySet = proxiesMap.get(proxy.getObj());
		if(proxySet == null) return;
		proxySet.remove(proxy);
		// Dropping the emptied set keeps the no-empty-set rule.
		if(proxySet.isEmpty()) {
			proxiesMap.remove(proxy.getObj());
		}
	}
	
	public Set<Proxy<? extends ICompElement>> getProxies(ICompElement obj) {
		// For a known element this returns the stored set itself, so changes made through it alter
		// the index.
		return proxiesMap.getOrDefault(obj, Collections.emptySet());
	}
	
	public <T extends ICompElement> Proxy<? extends T> findFirstProxy(T obj, Predicate<Proxy<? extends T>> pred) {
		// Proxies are tested in insertion order; null comes back when none pass the predicate.
		return getProxies(obj).stream().map(p -> (Proxy<? extends T>)p).filter(pred).findFirst().orElse(null);
	}
	
	public Set<Proxy<? extends ICompElement>> getAllProxies() {
		Set<Proxy<? extends ICompElement>> proxies = new LinkedIdentityHashSet<>();
		
		for(Set<Proxy<? extends ICompElement>> proxySet : proxiesMap.values()) {
			proxies.addAll(proxySet);
		}
		
		return proxies;
	}

	@Override
	public void restoreFrom(Object other) {
		Proxies o = (Proxies)other;
		// Both instances now share one map, so later changes through either show in the other.
		proxiesMap = o.proxiesMap;
	}

	@Override
	public Object getRestoreObj() {
		// The snapshot holds its own sets, so later add or remove calls leave it unchanged.
		return clone();
	}
	
	@Override
	public Object clone() {
		Map<ICompElement, Set<Proxy<? extends ICompElement>>> map = new LinkedIdentityHashMap<>();
		for(ICompElement obj : this.proxiesMap.keySet()) {
			map.put(obj, new LinkedIdentityHashSet<Proxy<? extends ICompElement>>(this.proxiesMap.get(obj)));
		}
		return new Proxies(map);
	}
}
