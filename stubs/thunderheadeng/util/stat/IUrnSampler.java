// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

/** Draws items from an urn one after another. */
public interface IUrnSampler<T> {
	/** Draws the next item and makes it the current one. */
	T sampleNext();

	/** The item drawn last; before any draw, draws the first one. */
	T getCurrentSample();
}
