// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

/**
 * The progress of one part of a task split into n parts. Its own count is the progress within
 * the current part; incrementParent moves the parent on to the next part. Cancelling the parent
 * cancels this, and messages set here show on the parent. Closing it completes the parent's parts.
 */
public class SplitProgress extends TaskProgress implements AutoCloseable {
	private final TaskProgress d_parent;
	private final int d_parts;
	private int d_part = 0;
	private BiFunction<Integer, Integer, String> d_parentMessage;

	SplitProgress(TaskProgress parent, int parts) {
		d_parent = parent;
		d_parts = parts;
		parent.reset(0, parts);
		parent.setIndeterminate(false);
	}

	@Override
	public void check() throws CancellationException {
		d_parent.check();
		super.check();
	}

	@Override
	public boolean isCancelled() {
		return super.isCancelled() || d_parent.isCancelled();
	}

	@Override
	public void setMessage(String message) {
		super.setMessage(message);
		d_parent.setMessage(message);
	}

	/**
	 * Sets the parent message from (part number counted from 1, number of parts), now and at
	 * each incrementParent.
	 */
	public void setParentMessage(BiFunction<Integer, Integer, String> message) {
		d_parentMessage = message;
		updateParentMessage();
	}

	/** Moves the parent on to the next part and starts this progress over. */
	public void incrementParent() {
		d_part = Math.min(d_part + 1, d_parts);
		d_parent.setProgress(d_part);
		super.reset(0, getMax());
		updateParentMessage();
	}

	private void updateParentMessage() {
		if (d_parentMessage != null && d_part < d_parts) {
			d_parent.setMessage(d_parentMessage.apply(d_part + 1, d_parts));
		}
	}

	@Override
	public void close() {
		d_part = d_parts;
		d_parent.setProgress(d_parts);
	}
}
