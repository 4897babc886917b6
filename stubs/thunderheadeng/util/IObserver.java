// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Notified by an IObservable when it changes. */
@FunctionalInterface
public interface IObserver {
	void update(IObservable source, Object arg);
}
