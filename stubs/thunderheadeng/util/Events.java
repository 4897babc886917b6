// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * An event bus. Objects report that they were added, removed or changed; the changes gather in
 * one channel per object class and go to the observers as one notification, at once or, while
 * paused, when the last pause ends. During a notification the observers query this object for
 * what happened.
 */
public class Events {
	/** Ends the pause it was opened with when closed; closing twice does nothing more. */
	public class EventPause implements AutoCloseable {
		private boolean d_open = true;

		EventPause() {
			pause();
		}

		@Override
		public void close() {
			if (d_open) {
				d_open = false;
				resume();
			}
		}
	}

	/** The channels found by getAffectedChannels; its iterator is raw so callers may type it as they need. */
	@SuppressWarnings("rawtypes")
	public static class ChannelSet extends LinkedHashSet<EventChannel> {
		static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override
		public Iterator iterator() {
			return super.iterator();
		}
	}

	/** What an observer registered in the domain wants to hear about. */
	private static class Interest {
		final Class<?> type;
		final boolean added;
		final boolean removed;
		final Object[] changes;

		Interest(Class<?> type, boolean added, boolean removed, Object[] changes) {
			this.type = type;
			this.added = added;
			this.removed = removed;
			this.changes = changes;
		}
	}

	private final List<IEventObserver> d_preObservers = new ArrayList<>();
	private final List<IEventObserver> d_observers = new ArrayList<>();
	private final Map<IEventObserver, List<Interest>> d_domainObservers = new LinkedIdentityHashMap<>();

	private int d_pauseCount = 0;
	/** Channels gathering changes for the next notification. */
	private Map<Class<?>, EventChannel<?>> d_pending = new LinkedHashMap<>();
	/** Channels of the notification being sent; empty outside a notification. */
	private Map<Class<?>, EventChannel<?>> d_current = new LinkedHashMap<>();
	/** Whether a notification is being sent. */
	private boolean d_sending = false;

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Observers

	public synchronized void addObserver(IEventObserver obs) {
		if (!d_observers.contains(obs)) d_observers.add(obs);
	}

	/** Adds an observer notified before the ordinary observers. */
	public synchronized void addPreObserver(IEventObserver obs) {
		if (!d_preObservers.contains(obs)) d_preObservers.add(obs);
	}

	public synchronized void removeObserver(IEventObserver obs) {
		d_observers.remove(obs);
		d_preObservers.remove(obs);
	}

	public synchronized boolean isObserver(IEventObserver obs) {
		return d_observers.contains(obs) || d_preObservers.contains(obs) || d_domainObservers.containsKey(obs);
	}

	/**
	 * Adds an observer notified only when objects of the given type are added (when added is
	 * true), removed (when removed is true) or changed with one of the given keys (any key when
	 * none are given). Repeated calls widen the interest.
	 */
	public synchronized void addObserverInDomain(IEventObserver obs, Class<?> type, boolean added, boolean removed, Object... changes) {
		d_domainObservers.computeIfAbsent(obs, k -> new ArrayList<>()).add(new Interest(type, added, removed, changes));
	}

	public synchronized void removeObserverInDomain(IEventObserver obs) {
		d_domainObservers.remove(obs);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Reporting

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private EventChannel<Object> pendingChannel(Object obj) {
		return (EventChannel<Object>) d_pending.computeIfAbsent(obj.getClass(), c -> new EventChannel(c));
	}

	/** Reports that obj changed with the given keys; without keys the change is general. */
	public void changed(Object obj, Object... changes) {
		synchronized (this) {
			pendingChannel(obj).recordChanged(obj, changes);
		}
		dispatch();
	}

	public void added(Object obj) {
		synchronized (this) {
			pendingChannel(obj).recordAdded(obj);
		}
		dispatch();
	}

	public void removed(Object obj) {
		synchronized (this) {
			pendingChannel(obj).recordRemoved(obj);
		}
		dispatch();
	}

	/** Holds notifications until the matching resume. Pauses nest. */
	public synchronized void pause() {
		d_pauseCount++;
	}

	/**
	 * Ends one pause. When the last pause ends, the changes gathered meanwhile are sent.
	 *
	 * @return true when a notification was sent
	 */
	public boolean resume() {
		synchronized (this) {
			if (d_pauseCount > 0) d_pauseCount--;
		}
		return dispatch();
	}

	/**
	 * Opens a pause that ends when the returned object is closed, for try-with-resources.
	 *
	 * @param undo whether the paused changes are meant to be undone as one step; the bus itself
	 *            keeps no undo history, so this only documents the caller intent
	 */
	public EventPause openPause(boolean undo) {
		return new EventPause();
	}

	/** Changes raised while a notification is being sent wait for it and follow as the next one. */
	private boolean dispatch() {
		boolean sent = false;
		while (true) {
			synchronized (this) {
				if (d_sending || d_pauseCount > 0 || d_pending.isEmpty()) return sent;
				d_sending = true;
				d_current = d_pending;
				d_pending = new LinkedHashMap<>();
			}
			try {
				fireNotification();
			} finally {
				synchronized (this) {
					d_current = new LinkedHashMap<>();
					d_sending = false;
				}
			}
			sent = true;
		}
	}

	/** Sends the current notification to the observers; subclasses may move it to another thread. */
	protected void fireNotification() {
		List<IEventObserver> pre;
		List<IEventObserver> obs;
		List<IEventObserver> domain = new ArrayList<>();
		synchronized (this) {
			pre = new ArrayList<>(d_preObservers);
			obs = new ArrayList<>(d_observers);
			for (Map.Entry<IEventObserver, List<Interest>> e : d_domainObservers.entrySet()) {
				for (Interest in : e.getValue()) {
					if (isInterested(in)) {
						domain.add(e.getKey());
						break;
					}
				}
			}
		}
		for (IEventObserver o : pre) o.update(this);
		for (IEventObserver o : domain) o.update(this);
		for (IEventObserver o : obs) o.update(this);
	}

	private boolean isInterested(Interest in) {
		for (EventChannel<?> c : d_current.values()) {
			if (!in.type.isAssignableFrom(c.getObjectType())) continue;
			if (in.added && c.hasAddedObjs()) return true;
			if (in.removed && c.hasRemovedObjs()) return true;
			if (c.hasChangedObjs(in.changes)) return true;
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Queries on the notification being sent

	/**
	 * The events of the objects of the given type, merged over its channels, leaving out the
	 * channels of the excluded types.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... excluded) {
		AEventRec.EventRecord<T> res = new AEventRec.EventRecord<>();
		List<Class<?>> excl = Arrays.asList(excluded);
		for (EventChannel<?> c : d_current.values()) {
			if (!type.isAssignableFrom(c.getObjectType())) continue;
			boolean skip = false;
			for (Class<?> x : excl) {
				if (x.isAssignableFrom(c.getObjectType())) {
					skip = true;
					break;
				}
			}
			if (!skip) res.addAll((EventChannel<T>) c);
		}
		return res;
	}

	/** The channels whose objects are of the given type. */
	public synchronized <T> ChannelSet getAffectedChannels(Class<T> type) {
		ChannelSet res = new ChannelSet();
		for (EventChannel<?> c : d_current.values()) {
			if (type.isAssignableFrom(c.getObjectType())) res.add(c);
		}
		return res;
	}

	public synchronized boolean isAffected(Class<?> type) {
		for (EventChannel<?> c : d_current.values()) {
			if (type.isAssignableFrom(c.getObjectType()) && !c.isEmpty()) return true;
		}
		return false;
	}

	/** Whether obj was changed, with one of the given keys when any are given. */
	public synchronized boolean isChanged(Object obj, Object... changes) {
		if (obj == null) return false;
		EventChannel<?> c = d_current.get(obj.getClass());
		return c != null && c.isChanged(obj, changes);
	}
}
