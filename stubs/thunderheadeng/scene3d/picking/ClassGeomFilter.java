// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.function.Predicate;

/**
 * The filter logic of {@link DefaultFilter}: objects of given classes (all when none are given),
 * primitives of accepted kinds. Kept in a class without type parameters so that subclasses of the
 * raw DefaultFilter override these methods.
 */
abstract class ClassGeomFilter implements IIsectFilter {
	private final Class<?>[] d_classes;
	private final Predicate<GeomType> d_types;

	ClassGeomFilter(Class<?>[] classes, Predicate<GeomType> types) {
		d_classes = classes == null ? new Class<?>[0] : classes.clone();
		d_types = types;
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
}
