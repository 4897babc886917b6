// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Static helpers: collections, tolerant comparisons, reflection, colours and system properties. */
public class theUtil {
	protected theUtil() {
	}

	/** Modifier mask of public final members, for getAllDeclaredMembers. */
	public static final int PUBLIC_FINAL = Modifier.PUBLIC | Modifier.FINAL;

	private static final Random s_colorRandom = new Random();

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Filtering and mapping

	/** The members of the collection that are instances of the given class, in order. */
	@SuppressWarnings("unchecked")
	public static <T> IFilteredCollection<T> filter(Iterable<?> coll, Class<? super T> type) {
		FilteredCollection<T> res = new FilteredCollection<>();
		for (Object o : coll) {
			res.countSource();
			if (type.isInstance(o)) res.add((T) o);
		}
		return res;
	}

	/** The members of the collection that pass the predicate, in order. */
	public static <T> IFilteredCollection<T> filter(Iterable<? extends T> coll, Predicate<? super T> pred) {
		FilteredCollection<T> res = new FilteredCollection<>();
		for (T o : coll) {
			res.countSource();
			if (pred.test(o)) res.add(o);
		}
		return res;
	}

	/** The members of the collection that are instances of the given class and pass the predicate, in order. */
	public static <T> IFilteredCollection<T> filter(Iterable<?> coll, Class<T> type, Predicate<? super T> pred) {
		FilteredCollection<T> res = new FilteredCollection<>();
		for (Object o : coll) {
			res.countSource();
			if (type.isInstance(o) && pred.test(type.cast(o))) res.add(type.cast(o));
		}
		return res;
	}

	/** The members of the collection that are instances of the given class and pass the predicate. */
	public static <T> Collection<T> preFilter(Collection<?> coll, Class<T> type, Predicate<? super T> pred) {
		List<T> res = new ArrayList<>();
		for (Object o : coll) {
			if (type.isInstance(o) && pred.test(type.cast(o))) res.add(type.cast(o));
		}
		return res;
	}

	/** The constants of the enum that pass the predicate. */
	public static <E extends Enum<E>> EnumSet<E> filterEnum(Class<E> type, Predicate<? super E> pred) {
		EnumSet<E> res = EnumSet.noneOf(type);
		for (E e : type.getEnumConstants()) {
			if (pred.test(e)) res.add(e);
		}
		return res;
	}

	/** The function applied to each member, in order. */
	public static <T, R> IFilteredCollection<R> map(Iterable<? extends T> coll, Function<? super T, ? extends R> func) {
		FilteredCollection<R> res = new FilteredCollection<>();
		for (T o : coll) {
			res.countSource();
			res.add(func.apply(o));
		}
		return res;
	}

	/**
	 * The members of the collections the function gives for each member, joined in order. The
	 * result takes the element type the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public static <T, R> IFilteredCollection<R> flatMap(Iterable<? extends T> coll, Function<? super T, ? extends Iterable<?>> func) {
		FilteredCollection<R> res = new FilteredCollection<>();
		for (T o : coll) {
			Iterable<?> c = func.apply(o);
			if (c != null) {
				for (Object x : c) {
					res.countSource();
					res.add((R) x);
				}
			}
		}
		return res;
	}

	/** Passes to the consumer the values of the map whose class keys are the given class or one of its supertypes. */
	public static <V> void findObjectsForClass(Map<? extends Class<?>, ? extends V> map, Class<?> cls, Consumer<? super V> consumer) {
		for (Map.Entry<? extends Class<?>, ? extends V> e : map.entrySet()) {
			if (e.getKey().isAssignableFrom(cls)) consumer.accept(e.getValue());
		}
	}

	/**
	 * Splits the list into runs of consecutive members whose keys match (by equals) and passes
	 * each run, the index of its first member and its key to the consumer.
	 */
	public static <T, K> void groupSequentialMatches(List<T> list, Function<? super T, ? extends K> key, TriConsumer<List<T>, Integer, K> consumer) {
		groupSequentialMatches(list, key, Objects::equals, consumer);
	}

	/** As above, with keys matched by the given predicate against the first key of the run. */
	public static <T, K> void groupSequentialMatches(List<T> list, Function<? super T, ? extends K> key, BiPredicate<? super K, ? super K> match,
			TriConsumer<List<T>, Integer, K> consumer) {
		int start = 0;
		while (start < list.size()) {
			K k = key.apply(list.get(start));
			int end = start + 1;
			while (end < list.size() && match.test(k, key.apply(list.get(end)))) end++;
			consumer.accept(list.subList(start, end), start, k);
			start = end;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Arrays and lists

	/** The members as an array of the type the caller expects. */
	@SafeVarargs
	public static <T> T[] toArray(Collection<? extends T> coll, T... proto) {
		return coll.toArray(Arrays.copyOf(proto, 0));
	}

	/** The members as an array of the given component type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<?> coll, Class<T> type) {
		return coll.toArray((T[]) Array.newInstance(type, coll.size()));
	}

	public static int[] toIntArray(Collection<? extends Number> coll) {
		int[] res = new int[coll.size()];
		int i = 0;
		for (Number n : coll) res[i++] = n.intValue();
		return res;
	}

	public static double[] toDoubleArray(Collection<? extends Number> coll) {
		double[] res = new double[coll.size()];
		int i = 0;
		for (Number n : coll) res[i++] = n.doubleValue();
		return res;
	}

	/** start, start + 1, ..., end - 1. */
	public static int[] sequentialList(int start, int end) {
		int[] res = new int[Math.max(0, end - start)];
		for (int i = 0; i < res.length; i++) res[i] = start + i;
		return res;
	}

	/** Sorts the ints in place by the comparator. */
	public static void sort(int[] arr, Comparator<Integer> cmp) {
		Integer[] boxed = new Integer[arr.length];
		for (int i = 0; i < arr.length; i++) boxed[i] = arr[i];
		Arrays.sort(boxed, cmp);
		for (int i = 0; i < arr.length; i++) arr[i] = boxed[i];
	}

	/**
	 * Rotates the array in place towards the front: the member at distance (modulo the length)
	 * becomes the first, e.g. (5, 2, 7) rotated by 1 gives (2, 7, 5).
	 */
	public static void rotate(int[] arr, int distance) {
		int n = arr.length;
		if (n == 0) return;
		int d = ((distance % n) + n) % n;
		if (d == 0) return;
		int[] copy = arr.clone();
		for (int i = 0; i < n; i++) arr[i] = copy[(i + d) % n];
	}

	/** Reverses the list in place and returns it; a list that cannot change gives a reversed copy. */
	public static <T> List<T> reverse(List<T> list) {
		try {
			Collections.reverse(list);
			return list;
		} catch (UnsupportedOperationException e) {
			List<T> copy = new ArrayList<>(list);
			Collections.reverse(copy);
			return copy;
		}
	}

	/** Reverses the array in place and returns it. */
	public static <T> T[] reverse(T[] arr) {
		for (int i = 0, j = arr.length - 1; i < j; i++, j--) {
			T t = arr[i];
			arr[i] = arr[j];
			arr[j] = t;
		}
		return arr;
	}

	/** The last member in iteration order, or empty for an empty collection. */
	public static <T> Optional<T> getLast(Collection<? extends T> coll) {
		if (coll.isEmpty()) return Optional.empty();
		if (coll instanceof List) {
			List<? extends T> list = (List<? extends T>) coll;
			return Optional.ofNullable(list.get(list.size() - 1));
		}
		T last = null;
		for (T t : coll) last = t;
		return Optional.ofNullable(last);
	}

	/** An iterator giving val count times. */
	public static <T> Iterator<T> iterate(T val, int count) {
		return new Iterator<T>() {
			private int d_left = count;

			@Override
			public boolean hasNext() {
				return d_left > 0;
			}

			@Override
			public T next() {
				if (d_left <= 0) throw new NoSuchElementException();
				d_left--;
				return val;
			}
		};
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> toSet(Class<E> type, E... vals) {
		EnumSet<E> res = EnumSet.noneOf(type);
		res.addAll(Arrays.asList(vals));
		return res;
	}

	/** Whether the value equals one of the members of the array. */
	public static boolean contains(Object val, Object[] arr) {
		for (Object o : arr) {
			if (Objects.equals(o, val)) return true;
		}
		return false;
	}

	public static <T> Set<T> emptySet(Class<T> type) {
		return Collections.emptySet();
	}

	public static <K, V> Map<K, V> emptyMap(Class<K> keyType, Class<V> valueType) {
		return Collections.emptyMap();
	}

	public static <T> List<T> emptyList(Class<T> type) {
		return Collections.emptyList();
	}

	/** The class typed for a generic type, e.g. makeGeneric(Set.class, (Set&lt;Tag&gt;) null). */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> makeGeneric(Class<? super T> type, T typeWitness) {
		return (Class<T>) type;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Uniformity and counting

	/** Whether all members are equal (true for none). */
	public static boolean isUniform(Collection<?> coll) {
		return isUniform(coll, Objects::equals);
	}

	public static boolean isUniform(Object[] arr) {
		return isUniform(Arrays.asList(arr));
	}

	public static <T> boolean isUniform(T[] arr, BiPredicate<? super T, ? super T> eq) {
		return isUniform(Arrays.asList(arr), eq);
	}

	public static <T> boolean isUniform(Collection<? extends T> coll, BiPredicate<? super T, ? super T> eq) {
		Iterator<? extends T> it = coll.iterator();
		if (!it.hasNext()) return true;
		T first = it.next();
		while (it.hasNext()) {
			if (!eq.test(first, it.next())) return false;
		}
		return true;
	}

	/** The number of leading members equal to the first. */
	public static int getUniformCount(List<?> list) {
		return getUniformCount(list, Objects::equals);
	}

	public static <T> int getUniformCount(List<? extends T> list, BiPredicate<? super T, ? super T> eq) {
		if (list.isEmpty()) return 0;
		T first = list.get(0);
		int n = 1;
		while (n < list.size() && eq.test(first, list.get(n))) n++;
		return n;
	}

	/** The most frequent member and its count, or null for an empty collection. */
	public static <T> Pair<T, Integer> getMaxOccurrence(Collection<? extends T> coll, Class<T> type) {
		Map<T, Integer> counts = new LinkedHashMap<>();
		for (T o : coll) counts.merge(o, 1, Integer::sum);
		Pair<T, Integer> best = null;
		for (Map.Entry<T, Integer> e : counts.entrySet()) {
			if (best == null || e.getValue() > best.v2) best = new Pair<>(e.getKey(), e.getValue());
		}
		return best;
	}

	/** Whether any of the bits is set in the value. */
	public static boolean testAny(int val, int bits) {
		return (val & bits) != 0;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Equality and hashing

	public static int hashCode(boolean b) {
		return Boolean.hashCode(b);
	}

	public static int hashCode(double d) {
		return Double.hashCode(d);
	}

	public static int hashCode(long l) {
		return Long.hashCode(l);
	}

	/** A null-safe hash code; arrays hash by content. */
	public static int hashCode(Object o) {
		if (o == null) return 0;
		if (o.getClass().isArray()) return Arrays.deepHashCode(new Object[] { o });
		return o.hashCode();
	}

	/** Wraps an object so that a pair of them compares by identity. */
	private static final class IdRef {
		final Object obj;

		IdRef(Object obj) {
			this.obj = obj;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IdRef && ((IdRef) o).obj == obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(obj);
		}
	}

	public static boolean setsEqual(Set<?> a, Set<?> b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.size() == b.size() && a.containsAll(b);
	}

	/** Equality that uses the surrogate equality of the values that have one. */
	public static boolean equal(Object a, Object b) {
		return equal(a, b, new HashSet<>());
	}

	/**
	 * Equality that uses the surrogate equality of the values that have one and looks into
	 * collections, maps and arrays. checks holds the pairs under comparison, so cycles end.
	 */
	public static boolean equal(Object a, Object b, HashSet<UnorderedPair<Object, Object>> checks) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a instanceof ICyclicSurrogate) {
			// A pair already under comparison is taken as equal here; any difference shows up
			// where it was first compared.
			if (!checks.add(new UnorderedPair<>(new IdRef(a), new IdRef(b)))) return true;
			return ((ICyclicSurrogate) a).cyclicEquals(b, checks);
		}
		if (a instanceof ISurrogate) return ((ISurrogate) a).surrogateEquals(b);
		if (a instanceof Set && b instanceof Set) return surrogateSetsEqual((Set<?>) a, (Set<?>) b, checks);
		if (a instanceof List && b instanceof List) return surrogateListsEqual((List<?>) a, (List<?>) b, checks);
		if (a instanceof Map && b instanceof Map) return surrogateMapsEqual((Map<?, ?>) a, (Map<?, ?>) b, checks);
		if (a.getClass().isArray() && b.getClass().isArray()) {
			int n = Array.getLength(a);
			if (n != Array.getLength(b)) return false;
			for (int i = 0; i < n; i++) {
				if (!equal(Array.get(a, i), Array.get(b, i), checks)) return false;
			}
			return true;
		}
		return a.equals(b);
	}

	public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b) {
		return surrogateSetsEqual(a, b, new HashSet<>());
	}

	/** Whether each member of each set has a surrogate-equal member in the other. */
	public static boolean surrogateSetsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> checks) {
		if (a == b) return true;
		if (a == null || b == null || a.size() != b.size()) return false;
		outer: for (Object x : a) {
			if (b.contains(x)) continue;
			for (Object y : b) {
				if (equal(x, y, checks)) continue outer;
			}
			return false;
		}
		return true;
	}

	/** Whether the lists have surrogate-equal members in the same order. */
	public static boolean surrogateListsEqual(Collection<?> a, Collection<?> b, HashSet<UnorderedPair<Object, Object>> checks) {
		if (a == b) return true;
		if (a == null || b == null || a.size() != b.size()) return false;
		Iterator<?> ia = a.iterator();
		Iterator<?> ib = b.iterator();
		while (ia.hasNext()) {
			if (!equal(ia.next(), ib.next(), checks)) return false;
		}
		return true;
	}

	static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, HashSet<UnorderedPair<Object, Object>> checks) {
		if (a == b) return true;
		if (a == null || b == null || a.size() != b.size()) return false;
		outer: for (Map.Entry<?, ?> ea : a.entrySet()) {
			if (b.containsKey(ea.getKey())) {
				if (equal(ea.getValue(), b.get(ea.getKey()), checks)) continue;
				return false;
			}
			for (Map.Entry<?, ?> eb : b.entrySet()) {
				if (equal(ea.getKey(), eb.getKey(), checks) && equal(ea.getValue(), eb.getValue(), checks)) continue outer;
			}
			return false;
		}
		return true;
	}

	/**
	 * Whether the maps hold surrogate-equal keys with surrogate-equal values.
	 *
	 * @param ordered when true the entries must also come in the same order
	 */
	public static boolean surrogateMapsEqual(Map<?, ?> a, Map<?, ?> b, boolean ordered) {
		if (!ordered) return surrogateMapsEqual(a, b, new HashSet<>());
		if (a == b) return true;
		if (a == null || b == null || a.size() != b.size()) return false;
		HashSet<UnorderedPair<Object, Object>> checks = new HashSet<>();
		Iterator<? extends Map.Entry<?, ?>> ib = b.entrySet().iterator();
		for (Map.Entry<?, ?> ea : a.entrySet()) {
			Map.Entry<?, ?> eb = ib.next();
			if (!equal(ea.getKey(), eb.getKey(), checks) || !equal(ea.getValue(), eb.getValue(), checks)) return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Comparisons within a tolerance

	public static boolean eq(double a, double b, double tol) {
		return Math.abs(a - b) <= tol;
	}

	public static boolean eq0(double a, double tol) {
		return Math.abs(a) <= tol;
	}

	public static boolean gt(double a, double b, double tol) {
		return a > b + tol;
	}

	public static boolean ge(double a, double b, double tol) {
		return a >= b - tol;
	}

	public static boolean lt(double a, double b, double tol) {
		return a < b - tol;
	}

	public static boolean le(double a, double b, double tol) {
		return a <= b + tol;
	}

	public static boolean gt0(double a, double tol) {
		return a > tol;
	}

	public static boolean ge0(double a, double tol) {
		return a >= -tol;
	}

	public static boolean lt0(double a, double tol) {
		return a < -tol;
	}

	public static boolean le0(double a, double tol) {
		return a <= tol;
	}

	/** 0 when a and b are within tol, otherwise -1 or 1 as a is less or greater. */
	public static int compare(double a, double b, double tol) {
		if (eq(a, b, tol)) return 0;
		return a < b ? -1 : 1;
	}

	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Strings and numbers

	/**
	 * Parses a double, accepting surrounding blanks, a comma as decimal mark, a Fortran D
	 * exponent and the words inf, infinity and nan in any case.
	 */
	public static double parseDoubleRobust(String s) {
		String t = s.trim();
		try {
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			String l = t.toLowerCase();
			String sign = "";
			if (l.startsWith("+") || l.startsWith("-")) {
				sign = l.substring(0, 1);
				l = l.substring(1);
			}
			if (l.equals("inf") || l.equals("infinity")) return sign.equals("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
			if (l.equals("nan")) return Double.NaN;
			return Double.parseDouble(sign + l.replace(',', '.').replace('d', 'e'));
		}
	}

	/** Words split at spaces, underscores and punctuation, joined as lowerCamelCase. */
	public static String toCamelCase(String s) {
		StringBuilder sb = new StringBuilder();
		for (String w : s.trim().split("[^A-Za-z0-9]+")) {
			if (w.isEmpty()) continue;
			if (sb.length() == 0) {
				sb.append(Character.toLowerCase(w.charAt(0))).append(w.substring(1));
			} else {
				sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
			}
		}
		return sb.toString();
	}

	/** The string cut to at most maxLen characters, ending with "..." when cut. */
	public static String truncate(String s, int maxLen) {
		if (s.length() <= maxLen) return s;
		if (maxLen <= 3) return s.substring(0, Math.max(0, maxLen));
		return s.substring(0, maxLen - 3) + "...";
	}

	/** Matches text against a pattern in which * stands for any run of characters and ? for one. */
	public static boolean wildcardMatch(String text, String pattern, boolean ignoreCase) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') re.append(".*");
			else if (c == '?') re.append('.');
			else re.append(Pattern.quote(String.valueOf(c)));
		}
		Pattern p = ignoreCase ? Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
				: Pattern.compile(re.toString(), Pattern.DOTALL);
		return p.matcher(text).matches();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Maps

	/** Puts value under subKey in the map held under key, creating that map (a LinkedHashMap) if needed. */
	@SuppressWarnings("unchecked")
	public static <K> void mapPutSubObject(Map<K, ? super LinkedHashMap<Object, Object>> map, K key, Object subKey, Object value) {
		Object sub = map.get(key);
		if (!(sub instanceof Map)) {
			LinkedHashMap<Object, Object> m = new LinkedHashMap<>();
			map.put(key, m);
			sub = m;
		}
		((Map<Object, Object>) sub).put(subKey, value);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// System properties

	public static double getSystemDouble(String key, double def) {
		String v = System.getProperty(key);
		if (v == null) return def;
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int getSystemInt(String key, int def) {
		String v = System.getProperty(key);
		if (v == null) return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Whether the system property is set to anything but "false" (an empty value counts as set). */
	public static boolean testSystemProp(String key) {
		String v = System.getProperty(key);
		return v != null && !v.trim().equalsIgnoreCase("false");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Reflection

	/** Sets a final instance field by reflection, for use in readObject and clone. */
	public static void assignFinalField(Object obj, Class<?> cls, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/** The values of the public static fields declared in cls whose values are of the given type. */
	public static <T> List<T> getAllDeclaredPublicStaticMembers(Class<?> cls, Class<T> type) {
		List<T> res = new ArrayList<>();
		for (Field f : cls.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
			try {
				Object v = f.get(null);
				if (type.isInstance(v)) res.add(type.cast(v));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return res;
	}

	/**
	 * The values held by obj in the fields declared in cls that have all the given modifiers and
	 * whose values are of the given type.
	 */
	public static <T> List<T> getAllDeclaredMembers(Class<?> cls, Object obj, Class<T> type, int modifiers) {
		List<T> res = new ArrayList<>();
		for (Field f : cls.getDeclaredFields()) {
			if ((f.getModifiers() & modifiers) != modifiers) continue;
			try {
				f.setAccessible(true);
				Object v = Modifier.isStatic(f.getModifiers()) ? f.get(null) : f.get(obj);
				if (type.isInstance(v)) res.add(type.cast(v));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return res;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Colours and randomness

	/** A colour component byte (0..255, stored signed) as a float in 0..1. */
	public static float toCCf(byte b) {
		return (b & 0xff) / 255f;
	}

	/** A colour component in 0..1 as a byte (0..255, stored signed); values outside are clamped. */
	public static byte toCCb(double c) {
		return (byte) Math.round(Math.max(0.0, Math.min(1.0, c)) * 255.0);
	}

	public static Color newRandomColor() {
		synchronized (s_colorRandom) {
			return new Color(s_colorRandom.nextInt(256), s_colorRandom.nextInt(256), s_colorRandom.nextInt(256));
		}
	}

	/** A random colour of middle brightness: each component in 64..191. */
	public static Color newMidrangeColor() {
		synchronized (s_colorRandom) {
			return new Color(64 + s_colorRandom.nextInt(128), 64 + s_colorRandom.nextInt(128), 64 + s_colorRandom.nextInt(128));
		}
	}

	/** A random light colour: each component in 160..255. */
	public static Color newRandomLightColor() {
		synchronized (s_colorRandom) {
			return new Color(160 + s_colorRandom.nextInt(96), 160 + s_colorRandom.nextInt(96), 160 + s_colorRandom.nextInt(96));
		}
	}

	/** A new non-negative random seed drawn from the generator. */
	public static long randomSeed(Random r) {
		return r.nextLong() & Long.MAX_VALUE;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Threads

	/** Runs the task on a new thread. */
	public static CompletableFuture<Void> runAsync(Runnable task) {
		CompletableFuture<Void> f = new CompletableFuture<>();
		Thread t = new Thread(() -> {
			try {
				task.run();
				f.complete(null);
			} catch (Throwable e) {
				f.completeExceptionally(e);
				throw e;
			}
		}, "theUtil.runAsync");
		t.start();
		return f;
	}
}
