// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng;

import java.io.ObjectStreamClass;
import java.util.Map;

/**
 * Reading of the library's own classes from files written by older versions of the library (the
 * version is stored in the file): a class whose shape changed is read into its old shape from
 * thunderheadeng.legacy.vN, which serves files of library version N and before.
 */
public class TeciIO
{
	/** Current class name, the last library version that wrote the old shape, and that shape. */
	private static final Object[][] LEGACY = {
		{ "thunderheadeng.util.LinkedIdentityHashMap", 1, thunderheadeng.legacy.v1.util.LinkedIdentityHashMap.class },
		{ "thunderheadeng.scene3d.geom.DefMaterial", 10, thunderheadeng.legacy.v10.scene3d.geom.DefMaterial.class },
		{ "thunderheadeng.scene3d.geom.IUVPrim", 13, thunderheadeng.legacy.v13.scene3d.geom.IUVPrim.class },
		{ "thunderheadeng.geometry.nmt.Model", 17, thunderheadeng.legacy.v17.geometry.nmt.Model.class },
	};

	private final int d_version;

	/** A reader for files of the given library version. */
	public TeciIO(final int version)
	{
		d_version = version;
	}

	/** The old shape to read desc into, or null when the class is read as it is. */
	public Class<?> resolveClass(final ObjectStreamClass desc)
	{
		for (final Object[] e : LEGACY)
			if (e[0].equals(desc.getName()) && d_version <= (Integer) e[1])
				return (Class<?>) e[2];
		return null;
	}

	/** obj, or the current form of an old object that converts itself. */
	public Object resolveObject(final Object obj)
	{
		if (obj instanceof thunderheadeng.legacy.v1.util.LinkedIdentityHashMap)
			return new thunderheadeng.util.LinkedIdentityHashMap<>((Map<?, ?>) obj);
		return obj;
	}
}
