// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * Progress of a long task: a message, a count out of a maximum (or indeterminate) and a cancel
 * flag. The task updates it; a progress dialog polls the getters and calls cancel.
 */
public class TaskProgress implements ITaskProgress {
	private volatile String d_message = "";
	private volatile int d_progress = 0;
	private volatile int d_max = 100;
	private volatile boolean d_indeterminate = false;
	private volatile boolean d_cancelled = false;
	private volatile boolean d_finished = false;
	private volatile int d_step = 0;

	public TaskProgress() {
	}

	@Override
	public void check() throws CancellationException {
		if (isCancelled()) throw new CancellationException(d_message);
	}

	@Override
	public void setMessage(String message) {
		d_message = message == null ? "" : message;
	}

	public String getMessage() {
		return d_message;
	}

	@Override
	public synchronized void increment() {
		d_progress++;
	}

	public synchronized void increment(int n) {
		d_progress += n;
	}

	@Override
	public void incrementAndCheck() throws CancellationException {
		increment();
		check();
	}

	@Override
	public void reset() {
		reset(0, d_max);
	}

	@Override
	public void reset(int max) {
		reset(0, max);
	}

	@Override
	public synchronized void reset(int progress, int max) {
		d_progress = progress;
		d_max = max;
		d_finished = false;
	}

	@Override
	public void setProgress(int progress) {
		d_progress = progress;
	}

	public int getProgress() {
		return d_progress;
	}

	@Override
	public void setMax(int max) {
		d_max = max;
	}

	/** Sets the maximum and whether the progress is indeterminate. */
	public void setMax(int max, boolean indeterminate) {
		d_max = max;
		d_indeterminate = indeterminate;
	}

	public int getMax() {
		return d_max;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		d_indeterminate = indeterminate;
	}

	public boolean isIndeterminate() {
		return d_indeterminate || d_max <= 0;
	}

	/** Starts a new step: its message and maximum; a negative maximum makes it indeterminate. */
	public void nextStep(String message, int max) {
		setMessage(message);
		reset(0, Math.max(max, 0));
		setIndeterminate(max < 0);
	}

	/**
	 * Starts a new step of a task counted in steps: the message, the maximum of the new step,
	 * the number of steps it moves the step count on, and whether its length is unknown.
	 */
	public synchronized void nextStep(String message, int max, int steps, boolean indeterminate) {
		d_step += steps;
		setMessage(message);
		d_progress = 0;
		d_max = Math.max(max, 0);
		d_indeterminate = indeterminate;
		d_finished = false;
	}

	/** The number of steps started with nextStep. */
	public int getStep() {
		return d_step;
	}

	/** Restarts the current step with a new maximum. */
	public void resetStep(int max) {
		reset(0, max);
		setIndeterminate(max < 0);
	}

	/** Marks the current step as done without working through it. */
	public void skipStep() {
		setProgress(d_max);
	}

	/** The part done, from 0 to 1; 0 while indeterminate. */
	public double getFraction() {
		int max = d_max;
		if (d_indeterminate || max <= 0) return 0.0;
		return Math.max(0.0, Math.min(1.0, d_progress / (double) max));
	}

	/** Asks the task to stop: its next check throws. */
	public void cancel() {
		d_cancelled = true;
	}

	public boolean isCancelled() {
		return d_cancelled;
	}

	/** Marks the task as finished, for the watcher. */
	public void finish() {
		d_finished = true;
	}

	public boolean isFinished() {
		return d_finished;
	}

	@Override
	public SplitProgress split(int n) {
		return new SplitProgress(this, n);
	}

	@Override
	public TaskValidator validateOnly() {
		return new TaskValidator(this);
	}
}
