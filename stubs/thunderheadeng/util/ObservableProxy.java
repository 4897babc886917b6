// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/** Keeps the observers of an IObservable and notifies them on its behalf. */
public class ObservableProxy {
	private final IObservable d_source;
	private final List<IObserver> d_observers = new ArrayList<>();

	public ObservableProxy(IObservable source) {
		d_source = source;
	}

	public void addObserver(IObserver obs, boolean updateFirst) {
		synchronized (d_observers) {
			if (!d_observers.contains(obs)) d_observers.add(obs);
		}
		if (updateFirst) obs.update(d_source, null);
	}

	public void deleteObserver(IObserver obs) {
		synchronized (d_observers) {
			d_observers.remove(obs);
		}
	}

	/** Notifies every observer that the source changed, with arg telling what. */
	public void modified(Object arg) {
		List<IObserver> obs;
		synchronized (d_observers) {
			obs = new ArrayList<>(d_observers);
		}
		for (IObserver o : obs) o.update(d_source, arg);
	}
}
