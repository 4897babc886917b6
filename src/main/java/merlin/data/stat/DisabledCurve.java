package merlin.data.stat;

import java.util.function.UnaryOperator;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Default curve for a disabled distribution.
 */
public class DisabledCurve extends ConstantCurve<UnitDouble>
{
    static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param units The units of the curve.
     */
    public DisabledCurve(Unit units)
    {
        // The value is NaN, and CurveUtil maps it to zero. Unlike AutoCurve, equals and hashCode
        // are inherited from ConstantCurve.
        super(new UnitDouble(Double.NaN, units));
    }

    /**
     * @return A pretty, localized string to display on the screen or in reports
     */
    public String format(UnaryOperator<Unit> unitCb)
    {
        // The label ignores both unitCb and the value.
        return Intl.intl("<disabled>");
    }
}
