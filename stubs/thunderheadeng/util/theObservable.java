// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An Observable whose notifications can be paused: while paused, notifications are held and one
 * is sent when the last pause ends. Observers may be held weakly.
 */
@SuppressWarnings("deprecation")
public class theObservable extends Observable {
	private int d_pauseCount = 0;
	private boolean d_pending = false;
	private Object d_pendingArg = null;
	private final List<WeakObserver> d_weak = new ArrayList<>();

	/** Holds an observer weakly and removes itself once the observer is collected. */
	private final class WeakObserver implements Observer {
		final WeakReference<Observer> d_ref;

		WeakObserver(Observer obs) {
			d_ref = new WeakReference<>(obs);
		}

		@Override
		public void update(Observable o, Object arg) {
			Observer obs = d_ref.get();
			if (obs == null) deleteObserver(this);
			else obs.update(o, arg);
		}
	}

	/** Adds an observer that does not keep it from being collected. */
	public synchronized void addWeakObserver(Observer obs) {
		WeakObserver w = new WeakObserver(obs);
		d_weak.add(w);
		addObserver(w);
	}

	/** Removes the observer, whether added plainly or weakly. */
	@Override
	public synchronized void deleteObserver(Observer obs) {
		super.deleteObserver(obs);
		for (Iterator<WeakObserver> it = d_weak.iterator(); it.hasNext();) {
			WeakObserver w = it.next();
			Observer target = w.d_ref.get();
			if (w == obs || target == obs || target == null) {
				super.deleteObserver(w);
				it.remove();
			}
		}
	}

	public synchronized void pause() {
		d_pauseCount++;
	}

	/**
	 * Ends one pause; when the last ends and a notification was held, it is sent.
	 *
	 * @return whether a notification was sent
	 */
	public boolean resume() {
		Object arg;
		synchronized (this) {
			if (d_pauseCount > 0) d_pauseCount--;
			if (d_pauseCount > 0 || !d_pending) return false;
			d_pending = false;
			arg = d_pendingArg;
			d_pendingArg = null;
		}
		return tryFireNotification(arg);
	}

	/** Notifies the observers now, or holds the notification while paused. */
	protected boolean tryFireNotification(Object arg) {
		synchronized (this) {
			if (d_pauseCount > 0) {
				d_pending = true;
				d_pendingArg = arg;
				return false;
			}
			setChanged();
		}
		notifyObservers(arg);
		return true;
	}

	protected boolean tryFireNotification() {
		return tryFireNotification(null);
	}
}
