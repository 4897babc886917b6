// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares keys by identity (==, System.identityHashCode) and keeps them in insertion
 * order.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** Wraps a key so that a LinkedHashMap compares it by identity. */
	static final class Ref implements Serializable {
		static final long serialVersionUID = 1L;
		final Object key;

		Ref(Object key) {
			this.key = key;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref && ((Ref) o).key == key;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(key);
		}
	}

	private LinkedHashMap<Ref, V> d_map;
	private transient Set<Map.Entry<K, V>> d_entrySet;

	public LinkedIdentityHashMap() {
		d_map = new LinkedHashMap<>();
	}

	public LinkedIdentityHashMap(int initialCapacity) {
		d_map = new LinkedHashMap<>(Math.max(16, (int) (initialCapacity / 0.75f) + 1));
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
		this(m.size());
		putAll(m);
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public boolean isEmpty() {
		return d_map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new Ref(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return d_map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return d_map.get(new Ref(key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new Ref(key), value);
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new Ref(key));
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		if (d_entrySet == null) {
			d_entrySet = new AbstractSet<Map.Entry<K, V>>() {
				@Override
				public Iterator<Map.Entry<K, V>> iterator() {
					final Iterator<Map.Entry<Ref, V>> it = d_map.entrySet().iterator();
					return new Iterator<Map.Entry<K, V>>() {
						@Override
						public boolean hasNext() {
							return it.hasNext();
						}

						@Override
						public Map.Entry<K, V> next() {
							final Map.Entry<Ref, V> e = it.next();
							return new Map.Entry<K, V>() {
								@SuppressWarnings("unchecked")
								@Override
								public K getKey() {
									return (K) e.getKey().key;
								}

								@Override
								public V getValue() {
									return e.getValue();
								}

								@Override
								public V setValue(V value) {
									return e.setValue(value);
								}

								@Override
								public boolean equals(Object o) {
									if (!(o instanceof Map.Entry)) return false;
									Map.Entry<?, ?> oe = (Map.Entry<?, ?>) o;
									return oe.getKey() == getKey() && java.util.Objects.equals(oe.getValue(), getValue());
								}

								@Override
								public int hashCode() {
									return System.identityHashCode(getKey()) ^ java.util.Objects.hashCode(getValue());
								}

								@Override
								public String toString() {
									return getKey() + "=" + getValue();
								}
							};
						}

						@Override
						public void remove() {
							it.remove();
						}
					};
				}

				@Override
				public int size() {
					return d_map.size();
				}

				@Override
				public void clear() {
					d_map.clear();
				}
			};
		}
		return d_entrySet;
	}

	@SuppressWarnings("unchecked")
	@Override
	public LinkedIdentityHashMap<K, V> clone() {
		try {
			LinkedIdentityHashMap<K, V> c = (LinkedIdentityHashMap<K, V>) super.clone();
			c.d_map = new LinkedHashMap<>(d_map);
			c.d_entrySet = null;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
