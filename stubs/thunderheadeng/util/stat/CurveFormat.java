// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** Formatting shared by the curves. */
final class CurveFormat {
	private CurveFormat() {
	}

	/** The quantity in the display unit unitCb gives for its unit. */
	static String format(UnitDouble v, UnaryOperator<Unit> unitCb) {
		if (v == null) return "";
		Unit u = unitCb == null ? v.getUnit() : unitCb.apply(v.getUnit());
		return u == null ? Global.format(v) : Global.format(v.convert(u));
	}
}
