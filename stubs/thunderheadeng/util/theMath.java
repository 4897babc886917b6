// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Math helpers. */
public final class theMath {
	private theMath() {
	}

	/** The value rounded half up to the given number of decimals. */
	public static double round(double val, int decimals) {
		if (Double.isNaN(val) || Double.isInfinite(val)) return val;
		return new BigDecimal(Double.toString(val)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}
}
