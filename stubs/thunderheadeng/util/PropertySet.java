// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/** A property set stored as a map from property keys to values. */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	private LinkedHashMap<Object, Object> d_map = new LinkedHashMap<>();

	public PropertySet() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop) {
		return d_map.containsKey(prop.key) ? (T) d_map.get(prop.key) : prop.defVal;
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_map.containsKey(prop.key);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_map.put(prop.key, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_map.remove(prop.key);
	}

	public void clear() {
		d_map.clear();
	}

	/** The live map from property keys to values. */
	public Map<Object, Object> getMap() {
		return d_map;
	}

	/** Copies in the values defined in the given set, replacing values of the same properties. */
	public void merge(IPropertySet props) {
		if (props instanceof PropertySet) {
			d_map.putAll(((PropertySet) props).d_map);
		} else {
			throw new IllegalArgumentException("Cannot list the properties of " + props.getClass().getName());
		}
	}

	/**
	 * Compares the values of the given properties with those of another set. Values are compared
	 * with theUtil.equal, passing the pairs already under comparison so that cycles end.
	 */
	public boolean cyclicCompare(PropertySet other, Stream<? extends Prop<?>> props, HashSet<UnorderedPair<Object, Object>> checks) {
		return props.allMatch(p -> theUtil.equal(get(p), other.get(p), checks));
	}

	/** Whether the given properties have equal values here and in other (surrogate equality). */
	public boolean compare(PropertySet other, Prop<?>... props) {
		HashSet<UnorderedPair<Object, Object>> checks = new HashSet<>();
		for (Prop<?> p : props) {
			if (!theUtil.equal(get(p), other.get(p), checks)) return false;
		}
		return true;
	}

	@Override
	public PropertySet clone() {
		try {
			PropertySet c = (PropertySet) super.clone();
			c.d_map = new LinkedHashMap<>(d_map);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** A copy whose values are mapped by the given function of (key, value). */
	public PropertySet clone(BiFunction<Object, Object, Object> valMapper) {
		PropertySet c = clone();
		for (Map.Entry<Object, Object> e : c.d_map.entrySet()) {
			e.setValue(valMapper.apply(e.getKey(), e.getValue()));
		}
		return c;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof PropertySet && d_map.equals(((PropertySet) obj).d_map));
	}

	@Override
	public int hashCode() {
		return d_map.hashCode();
	}

	@Override
	public String toString() {
		return d_map.toString();
	}
}
