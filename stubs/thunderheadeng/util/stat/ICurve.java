// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/** A distribution of quantities (values with units) with a range and an average. */
public interface ICurve extends IDistributedVal<UnitDouble> {
	UnitDouble getMin();

	UnitDouble getMax();

	/** The central value of the distribution (its mean parameter). */
	UnitDouble getAvg();
}
