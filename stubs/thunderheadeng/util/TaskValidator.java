// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * A view of a task that only checks for cancellation: progress and messages reported through it
 * are not shown, for work whose progress is measured elsewhere.
 */
public class TaskValidator implements ITaskProgress {
	private final ITaskProgress d_task;

	public TaskValidator(ITaskProgress task) {
		d_task = task;
	}

	@Override
	public void check() throws CancellationException {
		d_task.check();
	}

	@Override
	public void setMessage(String message) {
		// Not shown: this view reports no progress
	}

	@Override
	public void increment() {
		// Not shown: this view reports no progress
	}

	@Override
	public void incrementAndCheck() throws CancellationException {
		check();
	}

	@Override
	public void reset() {
		// Not shown: this view reports no progress
	}

	@Override
	public void reset(int max) {
		// Not shown: this view reports no progress
	}

	@Override
	public void reset(int progress, int max) {
		// Not shown: this view reports no progress
	}

	@Override
	public void setProgress(int progress) {
		// Not shown: this view reports no progress
	}

	@Override
	public void setMax(int max) {
		// Not shown: this view reports no progress
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		// Not shown: this view reports no progress
	}

	/** A split that checks this task for cancellation and shows nothing. */
	@Override
	public SplitProgress split(int n) {
		return new SplitProgress(new TaskProgress() {
			@Override
			public void check() throws CancellationException {
				TaskValidator.this.check();
			}

			@Override
			public boolean isCancelled() {
				try {
					TaskValidator.this.check();
					return false;
				} catch (CancellationException e) {
					return true;
				}
			}
		}, n);
	}

	@Override
	public TaskValidator validateOnly() {
		return this;
	}
}
