// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The references between the objects of a domain at one moment. The objects are found by walking the
 * hierarchy from the roots through {@link ICallback#getChildren(Object)}. An {@link IDirectDependent}
 * reports its references through a {@link DepList}; the fields of any other object are searched for
 * objects of the hierarchy (fields marked {@link SkipDep} and types the callback calls skippable are
 * left out), and each one found is a STRONG reference. Only referenced objects passing the filter are
 * recorded.
 */
public class DepSnapshot<D>
{
	/** What a snapshot needs to know about the domain. */
	public interface ICallback
	{
		/** The children of obj in the hierarchy (empty for a leaf). */
		Iterable<?> getChildren(Object obj);

		/** True for types whose objects never have dependents and are not searched. */
		boolean isSkippable(Class<?> type);

		/** True when the domain must always hold at least one object like obj. */
		boolean getDomainRequiresAtLeastOne(Object obj);
	}

	/** Receives each reference: src refers to ref through link. */
	@FunctionalInterface
	public interface RefConsumer<S, R>
	{
		void accept(S src, DLink<R> link, R ref);
	}

	/** The references among objects of two types, followed transitively. */
	public final class Hierarchy
	{
		private final Class<?> d_srcType;
		private final Class<?> d_refType;
		private final Map<Object, Set<Object>> d_reachable = new IdentityHashMap<>();

		Hierarchy(final Class<?> srcType, final Class<?> refType)
		{
			d_srcType = srcType;
			d_refType = refType;
		}

		/** True when b refers to a, directly or through other objects. */
		public boolean isReferenced(final Object a, final Object b)
		{
			return a != b && d_reachable.computeIfAbsent(b, this::reach).contains(a);
		}

		private Set<Object> reach(final Object from)
		{
			final Set<Object> seen = identitySet();
			final Deque<Object> todo = new ArrayDeque<>();
			todo.add(from);
			while (!todo.isEmpty())
			{
				final Object src = todo.poll();
				if (!d_srcType.isInstance(src))
					continue;
				for (final Dependency<D, ?> dep : d_bySource.getOrDefault(src, Collections.emptyList()))
					if (d_refType.isInstance(dep.ref) && seen.add(dep.ref))
						todo.add(dep.ref);
			}
			return seen;
		}
	}

	private final D d_data;
	private final ICallback d_callback;
	private final Predicate<Object> d_filter;

	/** Objects of the hierarchy, each with its parent (null at the top). */
	private final Map<Object, Object> d_parents = new IdentityHashMap<>();
	/** Whether the whole domain below the data has been walked. */
	private boolean d_domainWalked;
	/** Objects whose references have been taken. */
	private final Set<Object> d_sources = identitySet();

	private final List<Dependency<D, ?>> d_deps = new ArrayList<>();
	private final Set<Dependency<D, ?>> d_depSet = new LinkedHashSet<>();
	private final Map<Object, List<Dependency<D, ?>>> d_byRef = new IdentityHashMap<>();
	private final Map<Object, List<Dependency<D, ?>>> d_bySource = new IdentityHashMap<>();
	private final Set<Object> d_refs = identitySet();

	/**
	 * An empty snapshot of data. Referenced objects are recorded only when they pass filter; the
	 * dependents are the objects the callback's hierarchy holds.
	 */
	public DepSnapshot(final D data, final ICallback callback, final Predicate<Object> filter)
	{
		d_data = data;
		d_callback = callback;
		d_filter = filter;
	}

	/** A filter accepting the objects of objs (by identity), or every object when objs is empty. */
	protected static Predicate<Object> accept(final Collection<?> objs)
	{
		if (objs == null || objs.isEmpty())
			return (obj) -> true;
		final Set<Object> set = identitySet();
		set.addAll(objs);
		return set::contains;
	}

	/** Walks the hierarchy below data from roots and takes the references of every object in it. */
	public void start(final D data, final Iterable<?> roots)
	{
		final List<Object> found = new ArrayList<>();
		for (final Object root : roots)
			walk(root, data, found);
		d_domainWalked = true;
		for (final Object obj : found)
			takeRefs(obj);
	}

	/** Takes the references of obj and of the objects below it. */
	public void takeSnapshot(final Object obj)
	{
		final List<Object> found = new ArrayList<>();
		walk(obj, d_parents.get(obj), found);
		for (final Object o : found)
			takeRefs(o);
	}

	/** Takes the references of each object of objs and of the objects below them. */
	public void takeSnapshot(final Collection<?> objs)
	{
		for (final Object obj : new ArrayList<>(objs))
			takeSnapshot(obj);
	}

	/** The references to ref. */
	public Set<Dependency<? super D, ?>> getDependents(final Object ref)
	{
		return new LinkedHashSet<>(d_byRef.getOrDefault(ref, Collections.emptyList()));
	}

	/** Every object that something refers to, in the order first found. */
	@SuppressWarnings("rawtypes")
	public Set getAllDirectDependedOn()
	{
		final Set<Object> set = identitySet();
		set.addAll(d_refs);
		return set;
	}

	/** Passes each reference from an object of srcType to an object of refType passing filter to consumer. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <S, R> void getObjReferences(final Class<S> srcType, final Class<R> refType, final Predicate<? super R> filter,
		final RefConsumer<? super S, ? super R> consumer)
	{
		for (final Dependency<D, ?> dep : new ArrayList<>(d_deps))
			if (srcType.isInstance(dep.source) && refType.isInstance(dep.ref) && filter.test(refType.cast(dep.ref)))
				((RefConsumer) consumer).accept(dep.source, dep.link(), dep.ref);
	}

	/** The objects of refType passing refFilter that objects of srcType passing srcFilter refer to. */
	public <S, R> Set<R> getTargets(final Class<S> srcType, final Predicate<? super S> srcFilter, final Class<R> refType,
		final Predicate<? super R> refFilter)
	{
		final Set<R> set = identitySet();
		for (final Dependency<D, ?> dep : d_deps)
			if (srcType.isInstance(dep.source) && refType.isInstance(dep.ref) && srcFilter.test(srcType.cast(dep.source))
				&& refFilter.test(refType.cast(dep.ref)))
				set.add(refType.cast(dep.ref));
		return set;
	}

	/** The objects of type that refer to obj, directly or through other objects. */
	public <T> Set<T> getAncestors(final Class<T> type, final Object obj)
	{
		final Set<Object> seen = identitySet();
		final Set<T> result = identitySet();
		final Deque<Object> todo = new ArrayDeque<>();
		todo.add(obj);
		seen.add(obj);
		while (!todo.isEmpty())
		{
			final Object ref = todo.poll();
			for (final Dependency<D, ?> dep : d_byRef.getOrDefault(ref, Collections.emptyList()))
				if (seen.add(dep.source))
				{
					todo.add(dep.source);
					if (type.isInstance(dep.source))
						result.add(type.cast(dep.source));
				}
		}
		return result;
	}

	/** The references from objects of srcType to objects of refType, to be followed transitively. */
	public Hierarchy getHierarchy(final Class<?> srcType, final Class<?> refType)
	{
		return new Hierarchy(srcType, refType);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	private Iterable<?> children(final Object obj)
	{
		final Iterable<?> children = d_callback.getChildren(obj);
		return children != null ? children : Collections.emptyList();
	}

	/** Records root and the objects below it as hierarchy objects and adds them to found. */
	private void walk(final Object root, final Object parent, final List<Object> found)
	{
		final Set<Object> visited = identitySet();
		final Deque<Object[]> todo = new ArrayDeque<>();
		todo.push(new Object[] { root, parent });
		while (!todo.isEmpty())
		{
			final Object[] e = todo.pop();
			final Object obj = e[0];
			if (obj == null || !visited.add(obj))
				continue;
			if (d_parents.get(obj) == null)
				d_parents.put(obj, e[1]);
			found.add(obj);
			final List<Object> kids = new ArrayList<>();
			for (final Object child : children(obj))
				kids.add(child);
			for (int i = kids.size() - 1; i >= 0; i--)
				todo.push(new Object[] { kids.get(i), obj });
		}
	}

	/** Walks the whole hierarchy below the data once, so that references into it can be found. */
	private void walkDomain()
	{
		if (d_domainWalked)
			return;
		d_domainWalked = true;
		final Set<Object> visited = identitySet();
		final Deque<Object[]> todo = new ArrayDeque<>();
		for (final Object root : children(d_data))
			todo.push(new Object[] { root, d_data });
		while (!todo.isEmpty())
		{
			final Object[] e = todo.pop();
			if (e[0] == null || !visited.add(e[0]))
				continue;
			if (d_parents.get(e[0]) == null)
				d_parents.put(e[0], e[1]);
			for (final Object child : children(e[0]))
				todo.push(new Object[] { child, e[0] });
		}
	}

	/** True when a lies above b in the hierarchy. */
	private boolean isAbove(final Object a, final Object b)
	{
		for (Object p = d_parents.get(b); p != null; p = d_parents.get(p))
			if (p == a)
				return true;
		return false;
	}

	private void addDep(final Dependency<D, ?> dep)
	{
		if (!d_depSet.add(dep))
			return;
		d_deps.add(dep);
		d_byRef.computeIfAbsent(dep.ref, (k) -> new ArrayList<>()).add(dep);
		d_bySource.computeIfAbsent(dep.source, (k) -> new ArrayList<>()).add(dep);
		d_refs.add(dep.ref);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void takeRefs(final Object src)
	{
		if (!d_sources.add(src))
			return;
		if (src instanceof IDirectDependent)
		{
			final DepList<D> list = new DepList<>();
			((IDirectDependent<D>) src).takeDepSnapshot(list);
			for (final DepList.Entry<D> entry : list.entries())
			{
				final DepCallback cb = entry.callback;
				final Object[] refs = ((java.util.stream.Stream<?>) cb.streamRefs().stream(d_data, entry.source, entry.value)).toArray();
				for (final Object ref : refs)
					if (ref != null && ref != entry.source && d_filter.test(ref))
						addDep(new Dependency<>(entry.source, ref, cb.link(), (DependencyCallback) cb));
			}
		}
		else if (!d_callback.isSkippable(src.getClass()))
			scanFields(src);
	}

	/** Searches the fields of src, and the values they hold, for references of src. */
	private void scanFields(final Object src)
	{
		walkDomain(); // references are to objects of the whole hierarchy
		final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		final Deque<Object> todo = new ArrayDeque<>();
		visited.add(src);
		addFieldValues(src, todo);
		while (!todo.isEmpty())
		{
			final Object value = todo.poll();
			if (value == src || value == d_data || !visited.add(value))
				continue;
			final Class<?> c = value.getClass();
			// Parts of the user interface and listeners are no part of the model.
			if (d_callback.isSkippable(c) || value instanceof java.awt.Component || value instanceof java.util.EventListener)
				continue;
			if (d_parents.containsKey(value))
			{
				// An object of the hierarchy: a reference, unless it lies above or below src.
				if (!isAbove(value, src) && !isAbove(src, value) && d_filter.test(value))
					addDep(new Dependency<>(src, value, DLink.STRONG, null));
				continue;
			}
			if (c.isArray())
			{
				if (!c.getComponentType().isPrimitive())
					for (final Object o : (Object[]) value)
						if (o != null)
							todo.add(o);
				continue;
			}
			try
			{
				if (value instanceof Map)
				{
					for (final Object e : ((Map<?, ?>) value).entrySet().toArray())
					{
						final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
						if (entry.getKey() != null)
							todo.add(entry.getKey());
						if (entry.getValue() != null)
							todo.add(entry.getValue());
					}
					continue;
				}
				if (value instanceof Collection)
				{
					for (final Object o : ((Collection<?>) value).toArray())
						if (o != null)
							todo.add(o);
					continue;
				}
			}
			catch (final RuntimeException e)
			{
				continue; // a collection that cannot be read now holds nothing this snapshot can use
			}
			if (isSystemClass(c) || c.isEnum() || c.isSynthetic() || c.isHidden())
				continue;
			addFieldValues(value, todo);
		}
	}

	/** Adds the values of the fields of obj that may hold references (not static, primitive or marked SkipDep) to todo. */
	private static void addFieldValues(final Object obj, final Deque<Object> todo)
	{
		for (Class<?> c = obj.getClass(); c != null && !isSystemClass(c); c = c.getSuperclass())
		{
			for (final Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.isAnnotationPresent(SkipDep.class))
					continue;
				try
				{
					f.setAccessible(true);
					final Object value = f.get(obj);
					if (value != null)
						todo.add(value);
				}
				catch (final ReflectiveOperationException | RuntimeException e)
				{
					// a field that cannot be read holds nothing this snapshot can use
				}
			}
		}
	}

	private static boolean isSystemClass(final Class<?> c)
	{
		final String n = c.getName();
		return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("sun.") || n.startsWith("jdk.") || n.startsWith("com.sun.");
	}

	/** A set comparing its members by identity, keeping the order they were added in. */
	static <T> Set<T> identitySet()
	{
		return new AbstractSet<T>()
		{
			private final Map<T, Boolean> d_map = new IdentityHashMap<>();
			private final List<T> d_order = new ArrayList<>();

			@Override
			public boolean add(final T t)
			{
				if (d_map.put(t, Boolean.TRUE) != null)
					return false;
				d_order.add(t);
				return true;
			}

			@Override
			public boolean contains(final Object o)
			{
				return d_map.containsKey(o);
			}

			@Override
			public boolean remove(final Object o)
			{
				if (d_map.remove(o) == null)
					return false;
				for (int i = 0; i < d_order.size(); i++)
					if (d_order.get(i) == o)
					{
						d_order.remove(i);
						break;
					}
				return true;
			}

			@Override
			public Iterator<T> iterator()
			{
				final Iterator<T> it = d_order.iterator();
				return new Iterator<T>()
				{
					private T d_last;

					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public T next()
					{
						d_last = it.next();
						return d_last;
					}

					@Override
					public void remove()
					{
						it.remove();
						d_map.remove(d_last);
					}
				};
			}

			@Override
			public int size()
			{
				return d_order.size();
			}
		};
	}
}
