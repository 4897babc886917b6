// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** A progress nobody watches, for tasks run where no progress can be shown. It is never cancelled. */
public class EmptyTaskProgress extends TaskProgress {
	public static final EmptyTaskProgress INSTANCE = new EmptyTaskProgress();

	private EmptyTaskProgress() {
	}

	/** Shared by all, so it ignores cancel. */
	@Override
	public void cancel() {
	}
}
