// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.filters;

/** A filter over a stream of samples: each call takes the next sample and gives the filtered value. */
public interface ISignalFilter {
	double filter(double sample);
}
