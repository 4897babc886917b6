// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The values holding references that IDirectDependent objects report, each with the callback that reads it. */
public class DepList<D>
{
	/** One reported value. */
	static final class Entry<D>
	{
		final Object source;
		final Object value;
		final DepCallback<? super D, ?, ?, ?> callback;

		Entry(final Object source, final Object value, final DepCallback<? super D, ?, ?, ?> callback)
		{
			this.source = source;
			this.value = value;
			this.callback = callback;
		}
	}

	private final List<Entry<D>> d_entries = new ArrayList<>();

	/** Records that src holds value, whose references callback streams. A null value holds none. */
	public void add(final Object src, final Object value, final DepCallback<? super D, ?, ?, ?> callback)
	{
		if (value == null || callback == null)
			return;
		d_entries.add(new Entry<>(src, value, callback));
	}

	List<Entry<D>> entries()
	{
		return Collections.unmodifiableList(d_entries);
	}
}
