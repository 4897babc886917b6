/*
 * Contract for application operations: run against the app and its data, an enabled flag observed
 * through property change listeners, and default helpers that run long read tasks through
 * MerlinUtil.
 */
package merlin.actions;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;

public interface MerlinOp {
	//Fires as a bound property if the object's enabled property changes.
	String ENABLED_CHANGED = "ENABLED_CHANGED";

	void run(MerlinApp app, MerlinData data); //Should be enclosed by an undo action if needed.

	boolean isEnabled();

	void setEnabled(boolean b); //To fire ENABLED_CHANGED event if needed

	void addPropertyChangeListener(PropertyChangeListener l);

	void removePropertyChangeListener(PropertyChangeListener l);

	/**
	 * Wraps the result in Nullable so a null task result still gives a present Optional. A
	 * CancellationException, from the task or from progress.check() afterwards, gives empty. The
	 * cause of an ExecutionException is rethrown directly if it is a RuntimeException and is
	 * wrapped otherwise.
	 */
	default <T> Optional<Nullable<T>> execLongReadTaskNoThrowOpt(
			Window parent,
			MerlinData data,
			String taskName,
			TaskProgress progress,
			Callable<T> task) {
		try {
			Optional<Nullable<T>> r = Optional.of(
					Nullable.of(execLongReadTask(parent, data, taskName, progress, task)));
			progress.check();
			return r;
		}
		catch (CancellationException e) {
			return Optional.empty();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			else
				throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Delegates directly to MerlinUtil.
	 */
	default <T> T execLongReadTaskNoThrow(
			Window parent,
			MerlinData data,
			String taskName,
			TaskProgress progress,
			Callable<T> task) {
		return MerlinUtil.execLongReadTaskNoThrow(parent, data, taskName, progress, task);
	}

	/**
	 * Delegates to MerlinUtil and lets ExecutionException propagate to the caller.
	 */
	default <T> T execLongReadTask(
			Window parent,
			MerlinData data,
			String taskName,
			TaskProgress progress,
			Callable<T> task) throws ExecutionException {
		return MerlinUtil.execLongReadTask(parent, data, taskName, progress, task);
	}
}
