// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Receives the events of an {@link Events} bus each time it sends a notification. */
@FunctionalInterface
public interface IEventObserver {
	void update(Events events);
}
