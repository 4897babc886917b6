/*
 * A value object wrapping a file name. Two entries are equal when their names are equal, null
 * included, so events about the same file compare equal.
 */
package merlin.data;

import java.util.Objects;

/**
 * Event object announcing that a file was added to or removed from the recently used files.
 */
public class RecentFilesEntry {
	public final String fn;

	public RecentFilesEntry(String fn) {
		this.fn = fn;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fn);
	}

	@Override
	public boolean equals(Object obj) {
		// Objects.equals makes two null names equal.
		return obj == this || (obj instanceof RecentFilesEntry && Objects.equals(fn, ((RecentFilesEntry)obj).fn));
	}

	@Override
	public String toString() {
		// Returns null when fn is null.
		return fn;
	}
}
