// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Something that notifies IObservers of its changes. */
public interface IObservable {
	/** Adds an observer; when updateFirst is true it is notified once at once. */
	void addObserver(IObserver obs, boolean updateFirst);

	void deleteObserver(IObserver obs);
}
