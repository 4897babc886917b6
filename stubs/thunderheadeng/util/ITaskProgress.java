// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/** Progress of a long task, reported by the task and watched (and cancelled) by the user interface. */
public interface ITaskProgress {
	/** Throws CancellationException when the task was cancelled. */
	void check() throws CancellationException;

	void setMessage(String message);

	void increment();

	/** increment, then check. */
	void incrementAndCheck() throws CancellationException;

	/** Back to 0 of the same maximum. */
	void reset();

	/** Back to 0 of a new maximum. */
	void reset(int max);

	void reset(int progress, int max);

	void setProgress(int progress);

	void setMax(int max);

	void setIndeterminate(boolean indeterminate);

	/**
	 * Splits the work into n parts: the returned progress reports on the current part and moves
	 * this one on a part with each incrementParent. Close it when done.
	 */
	SplitProgress split(int n);

	/** A view that can only check for cancellation, for code that reports no progress. */
	TaskValidator validateOnly();
}
