// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Old class names of saved files, each with the class that reads it, by the file version up to which
 * the name was written: an entry added for version v applies to files older than v. Of several
 * entries for one name, the one with the lowest version above the file's applies.
 */
public class LegacyDictionary
{
	private final int d_version;
	private final Map<String, TreeMap<Integer, Class<?>>> d_classes = new HashMap<>();

	/** A dictionary for a file of the given version. */
	public LegacyDictionary(final int version)
	{
		d_version = version;
	}

	public void addLegClass(final int version, final String oldName, final Class<?> cls)
	{
		d_classes.computeIfAbsent(oldName, (k) -> new TreeMap<>()).put(version, cls);
	}

	/** The class that reads className in a file of this version, or null when the name is current. */
	public Class<?> resolveClass(final String className)
	{
		final TreeMap<Integer, Class<?>> byVersion = d_classes.get(className);
		if (byVersion == null)
			return null;
		final Map.Entry<Integer, Class<?>> e = byVersion.higherEntry(d_version);
		return e == null ? null : e.getValue();
	}
}
