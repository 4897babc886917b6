// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Predicate;

/**
 * Accepts objects of the given classes (all objects when none are given) and primitives of the
 * given kinds (all kinds when none are given). As a predicate it tests the object.
 */
public class DefaultFilter<T> implements IIsectFilter, Predicate<T> {
	private final Class<?>[] d_classes;
	private final Predicate<GeomType> d_types;

	public DefaultFilter() {
		this(new Class<?>[0], (Predicate<GeomType>) t -> true);
	}

	public DefaultFilter(GeomType type) {
		this(new Class<?>[0], new GeomType[] { type });
	}

	public DefaultFilter(GeomType[] types) {
		this(new Class<?>[0], types);
	}

	public DefaultFilter(Class<?> cls) {
		this(new Class<?>[] { cls }, (Predicate<GeomType>) t -> true);
	}

	public DefaultFilter(Class<?>[] classes) {
		this(classes, (Predicate<GeomType>) t -> true);
	}

	public DefaultFilter(Class<?> cls, GeomType type) {
		this(new Class<?>[] { cls }, new GeomType[] { type });
	}

	public DefaultFilter(Class<?> cls, Predicate<GeomType> types) {
		this(new Class<?>[] { cls }, types);
	}

	public DefaultFilter(Class<?>[] classes, GeomType[] types) {
		this(classes, typeSet(types)::contains);
	}

	public DefaultFilter(Class<?>[] classes, Predicate<GeomType> types) {
		d_classes = classes == null ? new Class<?>[0] : classes.clone();
		d_types = types;
	}

	private static EnumSet<GeomType> typeSet(GeomType[] types) {
		if (types == null || types.length == 0) return EnumSet.allOf(GeomType.class);
		return EnumSet.copyOf(Arrays.asList(types));
	}

	@Override
	public boolean acceptPickObjType(Class<?> type) {
		if (d_classes.length == 0) return true;
		for (Class<?> c : d_classes) if (c.isAssignableFrom(type)) return true;
		return false;
	}

	@Override
	public boolean acceptPickObject(Object obj) {
		return obj != null && acceptPickObjType(obj.getClass());
	}

	@Override
	public boolean acceptGeomType(Object obj, GeomType type) {
		return d_types.test(type);
	}

	@Override
	public boolean test(T obj) {
		return acceptPickObject(obj);
	}
}
