// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The most recently used files, newest first, at most a given number. Stored in properties under
 * prefix + index + suffix.
 */
public class MRUFileList
{
	private final String d_prefix;
	private final String d_suffix;
	private final int d_maxSize;
	private final List<String> d_files = new ArrayList<>();

	public MRUFileList(final String prefix, final String suffix, final int maxSize)
	{
		d_prefix = prefix;
		d_suffix = suffix;
		d_maxSize = maxSize;
	}

	private String key(final int i)
	{
		return d_prefix + i + d_suffix;
	}

	/** Replaces the list by the files stored in props. */
	public void load(final Properties props)
	{
		d_files.clear();
		for (int i = 0; i < d_maxSize; i++)
		{
			final String fn = props.getProperty(key(i));
			if (fn != null && !fn.isEmpty() && !d_files.contains(fn))
				d_files.add(fn);
		}
	}

	/** Writes the list into props, removing entries of a longer list stored before. */
	public void store(final Properties props)
	{
		for (int i = 0; i < d_maxSize; i++)
		{
			if (i < d_files.size())
				props.setProperty(key(i), d_files.get(i));
			else
				props.remove(key(i));
		}
	}

	/** Puts fn first, dropping the oldest file when the list is full. */
	public void add(final String fn)
	{
		d_files.remove(fn);
		d_files.add(0, fn);
		while (d_files.size() > d_maxSize)
			d_files.remove(d_files.size() - 1);
	}

	public boolean remove(final String fn)
	{
		return d_files.remove(fn);
	}

	public int size()
	{
		return d_files.size();
	}

	/** The file at index, 0 being the newest. */
	public String get(final int index)
	{
		return d_files.get(index);
	}
}
