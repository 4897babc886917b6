/*
 * Marks a constant distribution as automatic: it holds NaN in the given units and is displayed as
 * a localized "automatic" label. Equality and hashing ignore the value and units, so all instances
 * of the same class compare equal.
 */
package merlin.data.stat;

import java.util.function.UnaryOperator;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * An auto curve, displayed as <automatic>.
 */
public class AutoCurve extends ConstantCurve<UnitDouble>
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor
     * 
     * @param units The units of the curve.
     */
    public AutoCurve(Unit units)
    {
        // NaN marks that no real value exists; CurveUtil maps this class to zero before ever
        // reading the value.
        super(new UnitDouble(Double.NaN, units));
    }
    

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        
        if (obj == null)
            return false;
        
        // An exact class match is required, so a subclass or a plain ConstantCurve holding NaN is
        // not equal.
        if (obj.getClass().equals(this.getClass()))
            return true;
            
        return false;
    }
    
    @Override
    public String format(UnaryOperator<Unit> unitCb)
    {
        // The label is passed in HTML-escaped form, and the unit callback is not used.
        return Intl.intl("&lt;automatic&gt;");
    }

    @Override
    public int hashCode()
    {
        // A fixed hash keeps hashCode consistent with equals, which treats all instances as equal.
        return -2044009681;
    }
}
