// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Number formatting shared by the user interface and text output. */
public final class Global {
	private Global() {
	}

	/**
	 * A number for display: up to four decimals with trailing zeros dropped; very small and very
	 * large magnitudes in scientific notation.
	 */
	public static String format(double val) {
		if (Double.isNaN(val) || Double.isInfinite(val)) return Double.toString(val);
		double a = Math.abs(val);
		if (a != 0.0 && (a < 1e-4 || a >= 1e9)) return String.format(Locale.US, "%.4g", val);
		String s = String.format(Locale.US, "%.4f", val);
		if (s.indexOf('.') >= 0) {
			s = s.replaceAll("0+$", "");
			if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		}
		return s.equals("-0") ? "0" : s;
	}

	/** A number with the given number of decimals. */
	public static String format(double val, int decimals) {
		if (Double.isNaN(val) || Double.isInfinite(val)) return Double.toString(val);
		return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", val);
	}

	/** A number followed by its unit symbol. */
	public static String format(double val, Unit<?> unit) {
		return withUnit(format(val), unit);
	}

	public static String format(double val, Unit<?> unit, int decimals) {
		return withUnit(format(val, decimals), unit);
	}

	public static String format(UnitDouble val) {
		return format(val.getValueNoUnit(), val.getUnit());
	}

	/** The quantity converted to the given unit. */
	public static String format(UnitDouble val, Unit<?> unit) {
		return format(val.getValue(unit), unit);
	}

	public static String format(UnitDouble val, Unit<?> unit, int decimals) {
		return format(val.getValue(unit), unit, decimals);
	}

	public static String format(UnitDouble val, int decimals) {
		return format(val.getValueNoUnit(), val.getUnit(), decimals);
	}

	private static String withUnit(String num, Unit<?> unit) {
		String u = unit == null ? "" : unit.toString();
		return u.isEmpty() || u.equals("1") ? num : num + " " + u;
	}
}
