/*
 * Tracks progress through a fixed number of extraction steps on a TaskProgress. nextStep advances
 * the step counter, sets the step message and resets the per-step counter, while increment and set
 * report progress within the step. A step size of -1 means indeterminate progress.
 */
package merlin.actions.floorextract;

import java.util.concurrent.CancellationException;

import merlin.Intl;

import thunderheadeng.util.TaskProgress;

class Progress {
	final TaskProgress d_progress;
	/**
	 * Used only as the denominator in the step message.
	 */
	private final int d_totalSteps = 7;
	/** Current step in extraction process */
	private int d_step = 0;
	/** Current progress point for current step. */
	private int d_progressIx = 0; 
	
	public Progress() {
		d_progress = new TaskProgress();
	}
	
	/**
	 * Clears the step count but not the per-step index, which resetStep clears.
	 */
	public void reset() {
		d_step = 0;
		d_progress.reset();
	}
	
	public void resetStep(final int stepSize) {
		d_progress.setIndeterminate(stepSize == -1);
		if (stepSize != -1) {
			d_progress.reset(stepSize);
		}
		d_progressIx = 0;
	}
	
	/**
	 * Shows the current step as complete (100 of 100) without advancing the step counter.
	 */
	public void skipStep() {
		d_progress.setIndeterminate(false);
		d_progress.reset(100);
		d_progress.setProgress(100);
	}
	
	/**
	 * For example, the second call with the name Doors shows "Step 2/7: Doors".
	 */
	public void nextStep(String stepName, final int stepSize) {
		synchronized(d_progress) {
			d_step++;
			d_progress.setMessage(String.format(Intl.intl("Step %d/%d: %s"),
					d_step, d_totalSteps, stepName));
			resetStep(stepSize);
		}
	}

	/** Increments percentage of completion of current extraction step. */
	public void increment() throws CancellationException {
		increment(1);
	}
	
	public void increment(final int inc) throws CancellationException {
		synchronized(d_progress) {
			d_progressIx += inc;
			set(d_progressIx);
		}
	}

	/**
	 * A value of -1 switches to indeterminate and skips the check, so a cancellation is only
	 * noticed on numeric updates.
	 */
	public void set(final int value) throws CancellationException {
		synchronized(d_progress) {
			if (value == -1) {
				d_progress.setIndeterminate(true);
			} else {
				d_progress.setIndeterminate(false);
				d_progress.setProgress(value);

				/* Check for cancelled status */
				d_progress.check();
			}
		}
	}
}
