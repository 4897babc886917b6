// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.Predicate;

/**
 * Accepts objects of the given classes (all objects when none are given) and primitives of the
 * given kinds (all kinds when none are given). As a predicate it tests the object.
 */
public class DefaultFilter<T> extends ClassGeomFilter implements Predicate<T> {
	/** Tells which kinds of primitives are accepted. */
	@FunctionalInterface
	public interface IGeomTypeFilter {
		boolean accept(GeomType type);
	}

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

	public DefaultFilter(Class<?> cls, IGeomTypeFilter types) {
		this(new Class<?>[] { cls }, (Predicate<GeomType>) types::accept);
	}

	public DefaultFilter(Class<?>[] classes, GeomType[] types) {
		this(classes, typeSet(types)::contains);
	}

	public DefaultFilter(Class<?>[] classes, Predicate<GeomType> types) {
		super(classes, types);
	}

	private static EnumSet<GeomType> typeSet(GeomType[] types) {
		if (types == null || types.length == 0) return EnumSet.allOf(GeomType.class);
		return EnumSet.copyOf(Arrays.asList(types));
	}

	@Override
	public boolean test(T obj) {
		return acceptPickObject(obj);
	}
}
