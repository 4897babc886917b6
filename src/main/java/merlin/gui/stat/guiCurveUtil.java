/*
 * Formats a distributed value with units as text. A discrete urn shows its minimum and maximum in
 * brackets, followed by the localized word "discrete". Any other non-null value uses its own
 * format, and null gives an empty string, since instanceof is false for null.
 */
package merlin.gui.stat;

import java.util.function.UnaryOperator;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil.UrnStats;

public class guiCurveUtil {
	public static String format(IDistributedVal<UnitDouble> val) {
		// -1 means no unit was given.
		return format(val, -1);
	}
	public static String format(IDistributedVal<UnitDouble> val, int unit) {
		if (val instanceof IUrn) {
			UrnStats<UnitDouble> stats = CurveUtil.getUrnStats((IUrn<UnitDouble>) val, unit);
			// Example: an urn with bounds 2 and 5 reads "[2, 5] discrete", with the bounds
			// formatted by guiUtil.
			return String.format("[%s, %s] ", guiUtil.format(stats.min, unit), guiUtil.format(stats.max, unit)) + Intl.intl("discrete");
		} else return val != null ? val.format(MerlinUtil.getDisplayUnitSupplier(unit != -1 ? new int[] {unit} : new int[0])) : "";
	}
	public static String format(IDistributedVal<UnitDouble> val, UnaryOperator<Unit> unitTransformer) {
		if (val instanceof IUrn) {
			// Stats are computed with the fixed code 11, while the bounds are displayed through
			// unitTransformer.
			UrnStats<UnitDouble> stats = CurveUtil.getUrnStats((IUrn<UnitDouble>) val, 11);
			return String.format("[%s, %s] ", guiUtil.format(stats.min, unitTransformer), guiUtil.format(stats.max, unitTransformer)) + Intl.intl("discrete");
		} else return val != null ? val.format(unitTransformer) : "";
	}
}
