// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A set of typed property values; a property not defined reads as its default. */
public interface IPropertySet {
	/**
	 * A property: a key and a default value. Two properties with equal keys are the same
	 * property, so a property read back from a stream finds its value.
	 */
	public static class Prop<T> implements Serializable {
		static final long serialVersionUID = 1L;

		public final Object key;
		public final T defVal;

		public Prop(Object key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof Prop && Objects.equals(key, ((Prop<?>) obj).key));
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key);
		}

		@Override
		public String toString() {
			return String.valueOf(key);
		}
	}

	<T> T get(Prop<T> prop);

	<T> boolean isDefined(Prop<T> prop);

	<T> void set(Prop<T> prop, T val);

	<T> void remove(Prop<T> prop);

	/** Sets the value, or removes it when it equals the default, so that it reads as the default. */
	default <T> void setIfNotDefault(Prop<T> prop, T val) {
		if (Objects.equals(val, prop.defVal)) {
			if (isDefined(prop)) remove(prop);
		} else {
			set(prop, val);
		}
	}

	/** The properties held by the public static fields declared in the given class, in declaration order. */
	static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> clazz) {
		List<Prop<?>> res = new ArrayList<>();
		for (Field f : clazz.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Prop.class.isAssignableFrom(f.getType())) {
				try {
					Object v = f.get(null);
					if (v != null) res.add((Prop<?>) v);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return res;
	}

	/** Maps each property key to its property. */
	static Map<Object, Prop<?>> getKeyToPropMap(Collection<? extends Prop<?>> props) {
		Map<Object, Prop<?>> res = new LinkedHashMap<>();
		for (Prop<?> p : props) res.put(p.key, p);
		return res;
	}
}
