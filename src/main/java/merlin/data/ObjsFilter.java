/*
 * Describes which objects are allowed, as an immutable triple of mode, reject flag and object set,
 * that turns into a Predicate and a display string. Each Mode holds one function that builds the
 * predicate from a filter and one that formats it; getFilter, test and format simply apply the
 * mode's function to this filter. newDepCallback links a filter-valued property to the objects it
 * lists, so that replacing or deleting a referenced object rewrites the filter. Because every
 * field is final, such rewrites and mapTo always produce a new ObjsFilter instead of changing one.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ObjsFilter<T> implements Serializable, ICyclicSurrogate {
	static final long serialVersionUID = 1;

	public static final Logger LOGGER = Logger.getLogger(ObjsFilter.class.getSimpleName());

	/**
	 * ALL and NONE ignore the object set and reject flag and display only their own name; only
	 * FROM_LIST reads them.
	 */
	public static enum Mode {
		ALL(Intl.intl("Accept All"), Intl.intl("Allow all to be used."), (filter) -> {
			return Filters.acceptAll();
		}),

		NONE(Intl.intl("Reject All"), Intl.intl("Allow none to be used."), (filter) -> {
			return Filters.rejectAll();
		}),

		FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed objects from a list."), (filter) -> {
			// With rejected true the listed objects are excluded and all others pass; otherwise
			// only the listed objects pass.
			return filter.rejected ? Filters.reject(filter.objects) : Filters.accept(filter.objects);
		}, (filter, i) -> {
			return filter.rejected ? String.format(Intl.intl("Reject: %s"), formatObjNames(filter.objects, i, Intl.intl("None"))) : String.format(Intl.intl("Accept: %s"), formatObjNames(filter.objects, i, Intl.intl("None")));
		});

		public final String name, desc;
		public final Function<ObjsFilter, Predicate> getFilter;

		/**
		 * Formats the objects of a filter based on the current mode, truncating if the
		 * number of chars will exceed the int.
		 */
		public final BiFunction<ObjsFilter, Integer, String> format;

		private static <T> String formatObjNames(Set<T> objects, int maxChars, String emptyStr) {
			if (objects.isEmpty())
				return emptyStr;
			StringBuilder sb = new StringBuilder();
			for (T t : objects) {
				if (sb.length() != 0)
					sb.append(", ");
				sb.append(MerlinUtil.getName(t));
				// The length is checked after each name is appended, so the loop stops early; with
				// maxChars 10 and names "alpha" and "beta", the text "alpha, beta" has 11 chars
				// and is truncated to 10.
				if (sb.length() > maxChars)
					return theUtil.truncate(sb.toString(), maxChars);
			}
			return sb.toString();
		}

		<T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter) {
			// Modes built without a formatter display their own name whatever the length limit.
			this(name, desc, getFilter, (filter, mx) -> {
				return name;
			});
		}

		<T> Mode(String name, String desc, Function<ObjsFilter<T>, Predicate<T>> getFilter, BiFunction<ObjsFilter<T>, Integer, String> format) {
			this.name = name;
			this.desc = desc;
			// The generic functions are stored through raw casts so that one enum can serve
			// filters of any element type.
			this.getFilter = (Function) getFilter;
			this.format = (BiFunction) format;
		}
	}

	/**
	 * The current mode of this {@link ObjsFilter}.
	 */
	public final Mode mode;

	/**
	 * Whether the listed objects are rejected rather than accepted.
	 */
	public final boolean rejected;

	/**
	 * The objects themselves.
	 */
	public final Set<T> objects;

	public ObjsFilter(Mode mode, boolean rejected, Set<T> objects) {
		this.mode = mode;
		this.rejected = rejected;
		this.objects = objects;
	}

	public static <T> ObjsFilter<T> rejectAll() {
		// Uses an immutable empty set, so the object set of the result cannot be added to.
		return new ObjsFilter<>(Mode.NONE, true, Collections.emptySet());
	}

	/**
	 * The argument only fixes T for type inference and is otherwise ignored, as in the Class
	 * overload below.
	 */
	public static <T> ObjsFilter<T> rejectAll(T obj) {
		return rejectAll();
	}

	public static <T> ObjsFilter<T> rejectAll(Class<T> type) {
		return rejectAll();
	}

	public static <T> ObjsFilter<T> acceptAll() {
		return new ObjsFilter<>(Mode.ALL, true, Collections.emptySet());
	}

	public static <T> ObjsFilter<T> acceptAll(T obj) {
		return acceptAll();
	}

	public static <T> ObjsFilter<T> acceptAll(Class<T> type) {
		return acceptAll();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj != null && getClass().equals(obj.getClass())) {
			ObjsFilter<?> other = (ObjsFilter) obj;
			// The sets are compared with their own equals, which can recurse through cyclic object
			// graphs; cyclicEquals passes a set of pairs already seen to surrogateSetsEqual
			// instead.
			return other.mode == mode && other.rejected == rejected && other.objects.equals(objects);
		}
		return false;
	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> seen) {
		if (obj == this) {
			return true;
		}
		if (obj != null && getClass().equals(obj.getClass())) {
			ObjsFilter<?> other = (ObjsFilter) obj;
			return other.mode == mode && other.rejected == rejected && theUtil.surrogateSetsEqual(other.objects, objects, seen);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 0x9af73832 ^ Objects.hash(mode, rejected, objects);
	}

	@SuppressWarnings("unchecked")
	public Predicate<T> getFilter() {
		return mode.getFilter.apply(this);
	}

	public boolean test(T t) {
		// The predicate is rebuilt on every call, so a caller testing many values can call
		// getFilter once and reuse the result.
		return ((mode.getFilter).apply(this)).test(t);
	}

	public static <SrcT extends ICompElement, RefT extends IMerlinObj> DepCallback<MerlinData, SrcT, ObjsFilter<RefT>, RefT> newDepCallback(IPropertySet.Prop<ObjsFilter<RefT>> prop, Class<RefT> refType) {

		final DLink link = DLink.WEAK;

		// The listed objects are the references that are tracked. On replacement an undo entry
		// restores the property, the rewritten filter is stored only when it is non-null, and the
		// last function below builds that filter.
		return new DepCallback<>(link, refType,
				(data, src, criteria) -> criteria.objects.stream(),
				Predicates.alwaysTrue(),
				new DepCallback.ReplaceDep<>(
						(data, src) -> src.getSupportedValue(prop),
						(data, src, oldDst) -> Undo.insertUndoEntry_propRestore(data, src, prop),
						(data, src, newMod) -> {
							if (newMod != null) {
								src.setProp(prop, newMod);
							}
						}, (data, src, modIn, oldDstIn, newDst) -> {

					ObjsFilter<RefT> mod = modIn;
					RefT oldDst = (RefT) oldDstIn;

					if (mod == null) {
						assert false : "Unexpected null ObjsFilter.";
						return null;
					}

					if (!mod.objects.contains(oldDst)) {
						assert false : "ObjsFilter did not contain previous value.";
						return mod;
					}

					// The set is copied so the old filter is left unchanged; for example,
					// replacing B in {A, B} with C gives {A, C}, and deleting it (newDst null)
					// gives {A}.
					Set<RefT> objs = new LinkedIdentityHashSet<>(mod.objects);
					objs.remove(oldDst);
					if (newDst != null) {
						objs.add(newDst);
					}

					// An emptied list falls back to accepting or rejecting everything.
					ObjsFilter.Mode resMode = mod.mode;
					// An empty list under rejection excludes nothing, so it becomes ALL; under
					// acceptance it includes nothing, so it becomes NONE. The reject flag is kept
					// as it was.
					if (objs.size() == 1)
						objs = Collections.singleton(objs.iterator().next());
					else if (objs.isEmpty()) {
						objs = Collections.emptySet();
						if (mod.rejected)
							resMode = ObjsFilter.Mode.ALL;
						else
							resMode = ObjsFilter.Mode.NONE;
					}

					return new ObjsFilter<>(resMode, mod.rejected, objs);
				}));
	}

	public String format(int maxChars) {
		return mode.format.apply(this, maxChars);
	}

	@Override
	public String toString() {
		// Integer.MAX_VALUE as the limit means the names are never truncated.
		return format(Integer.MAX_VALUE);
	}

	public <T2> ObjsFilter<T2> mapTo(Function<T, T2> mapper) {
		// Mode and reject flag are kept, and mapped values are gathered into an identity-based
		// set, so two results merge only when the mapper returns the same instance.
		Set<T2> mappedObjs = objects.stream().map(mapper).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		return new ObjsFilter<>(mode, rejected, mappedObjs);
	}

}
