// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/** Checks a task for cancellation, without reporting progress. */
public class TaskValidator {
	private final ITaskProgress d_task;

	public TaskValidator(ITaskProgress task) {
		d_task = task;
	}

	public void check() throws CancellationException {
		d_task.check();
	}
}
