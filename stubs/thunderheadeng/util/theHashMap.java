// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A hash map whose key hashing and equality come from an IHasher (equals/hashCode when null). */
public class theHashMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** A key seen through the hasher. */
	final class Key implements Serializable {
		static final long serialVersionUID = 1L;
		final K key;

		Key(K key) {
			this.key = key;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof theHashMap.Key)) return false;
			K other = ((Key) o).key;
			return d_hasher == null ? java.util.Objects.equals(key, other) : d_hasher.equals(key, other);
		}

		@Override
		public int hashCode() {
			return key == null ? 0 : d_hasher == null ? key.hashCode() : d_hasher.hash(key);
		}
	}

	private final IHasher<K> d_hasher;
	private HashMap<Key, V> d_map;

	@SuppressWarnings("unchecked")
	public theHashMap(int capacity, float loadFactor, IHasher<?> hasher) {
		d_hasher = (IHasher<K>) hasher;
		d_map = newMap(capacity, loadFactor);
	}

	HashMap<Key, V> newMap(int capacity, float loadFactor) {
		return new HashMap<>(capacity, loadFactor);
	}

	public IHasher<K> getHasher() {
		return d_hasher;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new Key((K) key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		return d_map.get(new Key((K) key));
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new Key(key), value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		return d_map.remove(new Key((K) key));
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Key, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						Map.Entry<Key, V> e = it.next();
						return new AbstractMap.SimpleEntry<K, V>(e.getKey().key, e.getValue()) {
							static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								return e.setValue(value);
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
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public theHashMap<K, V> clone() {
		try {
			theHashMap<K, V> c = (theHashMap<K, V>) super.clone();
			c.d_map = (HashMap<Key, V>) d_map.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
