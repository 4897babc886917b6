// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.legacy.v1.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The first shape of the library's map whose keys compare by identity and that iterates in insertion
 * order. Saved as its size followed by the keys and values.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** A key wrapper comparing by identity. */
	private static final class Id<K>
	{
		final K key;

		Id(final K key)
		{
			this.key = key;
		}

		@Override
		public boolean equals(final Object o)
		{
			return o instanceof Id && ((Id<?>) o).key == key;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(key);
		}
	}

	private transient LinkedHashMap<Id<K>, V> d_map = new LinkedHashMap<>();

	public LinkedIdentityHashMap()
	{
	}

	@Override
	public V get(final Object key)
	{
		return d_map.get(new Id<>(key));
	}

	@Override
	public boolean containsKey(final Object key)
	{
		return d_map.containsKey(new Id<>(key));
	}

	@Override
	public V put(final K key, final V value)
	{
		return d_map.put(new Id<>(key), value);
	}

	@Override
	public V remove(final Object key)
	{
		return d_map.remove(new Id<>(key));
	}

	@Override
	public int size()
	{
		return d_map.size();
	}

	@Override
	public void clear()
	{
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				final Iterator<Map.Entry<Id<K>, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						final Map.Entry<Id<K>, V> e = it.next();
						return new Map.Entry<K, V>()
						{
							@Override
							public K getKey()
							{
								return e.getKey().key;
							}

							@Override
							public V getValue()
							{
								return e.getValue();
							}

							@Override
							public V setValue(final V value)
							{
								return e.setValue(value);
							}
						};
					}

					@Override
					public void remove()
					{
						it.remove();
					}
				};
			}

			@Override
			public int size()
			{
				return d_map.size();
			}
		};
	}

	private void writeObject(final ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(d_map.size());
		for (final Map.Entry<Id<K>, V> e : d_map.entrySet())
		{
			out.writeObject(e.getKey().key);
			out.writeObject(e.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		d_map = new LinkedHashMap<>();
		final int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			final K k = (K) in.readObject();
			d_map.put(new Id<>(k), (V) in.readObject());
		}
	}
}
