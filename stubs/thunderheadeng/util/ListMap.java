// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A small map kept as a list of entries in insertion order; lookups scan the list. */
public class ListMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private ArrayList<AbstractMap.SimpleEntry<K, V>> d_entries = new ArrayList<>();

	public ListMap() {
	}

	public ListMap(Map<? extends K, ? extends V> m) {
		putAll(m);
	}

	private int indexOf(Object key) {
		for (int i = 0; i < d_entries.size(); i++) {
			if (Objects.equals(d_entries.get(i).getKey(), key)) return i;
		}
		return -1;
	}

	@Override
	public boolean containsKey(Object key) {
		return indexOf(key) >= 0;
	}

	@Override
	public V get(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : d_entries.get(i).getValue();
	}

	@Override
	public V put(K key, V value) {
		int i = indexOf(key);
		if (i >= 0) return d_entries.get(i).setValue(value);
		d_entries.add(new AbstractMap.SimpleEntry<>(key, value));
		return null;
	}

	@Override
	public V remove(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : d_entries.remove(i).getValue();
	}

	@Override
	public int size() {
		return d_entries.size();
	}

	@Override
	public void clear() {
		d_entries.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return (Iterator) d_entries.iterator();
			}

			@Override
			public int size() {
				return d_entries.size();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public ListMap<K, V> clone() {
		try {
			ListMap<K, V> c = (ListMap<K, V>) super.clone();
			c.d_entries = new ArrayList<>();
			for (AbstractMap.SimpleEntry<K, V> e : d_entries) c.d_entries.add(new AbstractMap.SimpleEntry<>(e));
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
