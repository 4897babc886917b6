/*
 * Configures ramp creation on top of the corridor builder by holding the ramp's slope either as an
 * angle or as a plain ratio. Each setter clears the other field before storing its own.
 * isUsingSlopeAngle and getBoundaryGen choose the active form by which field is non-null. The sign
 * of the active value is flipped by shiftSlope and made positive again when shifts are reset.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

public class RampBuilder extends CorridorBuilder {

    public static final Object SLOPE = "RampBuilder.SLOPE";
    
    /**
     * A default of 5 degrees, so a new builder starts in angle mode; null here means the ratio in
     * d_slope is active.
     */
    private UnitDouble d_slopeAngle = new UnitDouble(5.0, NonSI.DEGREE_ANGLE);
    private Double d_slope = null;


    public RampBuilder(MerlinData data, CorridorBuilder.Mode o) {
        // The corridor stops by the length criterion built with 5.0.
        super(data, o, new CorridorUtil.LengthTermCrit(5.0));
    }
    
    public boolean isUsingSlopeAngle() {
        return d_slopeAngle != null;
    }
    
    public UnitDouble getSlopeAngle() {
        return d_slopeAngle;
    }
    
    public void setSlopeAngle(UnitDouble o) {
        d_slope = null;
        setProperty(RampBuilder.class, "d_slopeAngle", o, true, SLOPE);
    }


    public double getSlope() {
        // Unboxes d_slope, so call this only when isUsingSlopeAngle is false; in angle mode
        // d_slope is null and this throws NullPointerException.
        return d_slope;
    }

    public void setSlope(double o) {
        d_slopeAngle = null;
        setProperty(RampBuilder.class, "d_slope", o, true, SLOPE);
    }
    public void shiftSlope(boolean b) {
        // Keeps whichever form is active and changes only its sign; for example, an angle of -5
        // degrees with b false becomes 5 degrees.
        if (isUsingSlopeAngle()) {
            UnitDouble a = getSlopeAngle().abs();
            setSlopeAngle(b ? a.negate() : a);
        } else {
            double s = Math.abs(getSlope());
            setSlope(b ? -s : s);
        }
    }

    @Override
    protected void resetShifts() {
        super.resetShifts();
        // A reset always leaves the slope non-negative.
        shiftSlope(false);
    }
    
    @Override
    protected String generateNextName(MerlinData data) {
        return data.rampNameGen.nextName();
    }

    @Override
    protected String getActionName() {
        return Intl.intl("New Ramp");
    }

    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen() {
        // The angle wins whenever it is non-null; otherwise the ratio is unboxed and must be set.
        return (d_slopeAngle != null) ?
                CorridorUtil.getSlopedBoundaryGenDeg(d_slopeAngle) :
                new CorridorUtil.SlopedBoundaryGen(d_slope.doubleValue());
    }
}
