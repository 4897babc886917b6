package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

/** Slope data for pedestrian simulation.  Contains the speed-slope functions and fundamental
 * functions for going up and going down a slope.
 */
public class SlopeSpeed implements Serializable {
    /** For serialization */
    static final long serialVersionUID = 1;

    /** Speed-slope function for movement up a slope. */
    public final IFunction1d upSpeed;
    /** Fundamental model for movement up a slope. */
    public final IFunction1d upFundamental;
    /** Speed-slope function for movement down a slope.  */
    public final IFunction1d downSpeed;
    /** Fundamental model for movement down a slope.  */
    public final IFunction1d downFundamental;

    /** Create a SlopeSpeed object from given parts. */
    public SlopeSpeed(IFunction1d upSpeed, IFunction1d upFundamental,
                      IFunction1d downSpeed, IFunction1d downFundamental) {
        this.upFundamental = upFundamental;
        this.upSpeed = upSpeed;
        this.downFundamental = downFundamental;
        this.downSpeed = downSpeed;
    }
    @Override
    public int hashCode() {
        // Built from the same four functions that equals compares, so equal objects hash alike.
        return 0xf1238fa ^ Objects.hash(upSpeed, upFundamental, downSpeed, downFundamental);
    }
    @Override
    public boolean equals(Object obj) {
        // Compares the functions with equals(). isUniform instead compares them by reference.
        return obj == this || obj instanceof SlopeSpeed
            && ((SlopeSpeed) obj).upSpeed.equals(upSpeed)
            && ((SlopeSpeed) obj).downSpeed.equals(downSpeed)
            && ((SlopeSpeed) obj).upFundamental.equals(upFundamental)
            && ((SlopeSpeed) obj).downFundamental.equals(downFundamental);
    }

    /** Modify a slopespeed data object by changing one of the functions.  This is a relatively
     * cheap operation since the existing functions are just reused.
     * @param isSpeed If true, changes a speed function (up or down), if false changes a
     * fundamental function (up or down).
     * @param isUp If true, changes an up function, if false changes a down function.
     * @param newFunc new function.
     * @return modified SlopeSpeed object.
     */
    public SlopeSpeed modify(boolean isSpeed, boolean isUp, IFunction1d newFunc) {
        // isSpeed picks speed or fundamental, and isUp picks up or down. The other three functions
        // are shared with this object, not rebuilt.
        if (isSpeed && isUp)
            return new SlopeSpeed(newFunc, upFundamental, downSpeed, downFundamental);
        else if (isSpeed && !isUp)
            return new SlopeSpeed(upSpeed, upFundamental, newFunc, downFundamental);
        else if (!isSpeed && isUp)
            return new SlopeSpeed(upSpeed, newFunc, downSpeed, downFundamental);
        else {
            assert (!isSpeed && !isUp);
            return new SlopeSpeed(upSpeed, upFundamental, downSpeed, newFunc);
        }
    }
    /** @return true if up and down functions are the same. */
    public boolean isUniform() {
        // Reference identity, not equals(). Equal but distinct up and down functions count as
        // non-uniform and go through the direction test.
        return upSpeed == downSpeed && upFundamental == downFundamental;
    }
    /** Determine step direction for an Occupant traversing a Tri with this data active.
     * @param occupant Occupant or OccAgent. Used if overrideDir param is null, provides fall-back
     * for travel direction.
     * @param tr Tri to be traversed.
     * @param overrideDir Optional override direction or null.
     * @return direction to step.
     */
    public StepDir getStepDir(Occupant occupant, Tri tr, Vector3d overrideDir) {
        // With uniform data the direction makes no difference, so UP is returned without reading
        // the occupant or the override.
        if(isUniform())
            return StepDir.UP;
        Vector3d d = getTravelDir(occupant, overrideDir);
        Vector3d nrm = tr.normal;
        // Only the horizontal parts are used. A dot product of zero or below, within 1e-6, gives
        // UP. For a normal of (0.5, 0, 0.87), moving (-1, 0, 0) gives -0.5 and so UP, while moving
        // (1, 0, 0) gives DOWN.
        double dot = d.x * nrm.x + d.y * nrm.y;
        return theUtil.le0(dot, 1e-6) ? StepDir.UP : StepDir.DOWN;
    }
    /** Get speed factor for an Occupant traversing a given Tri with this data active.  The speed
     * factor is a multiplier that gives the reduction of speed due to the slope.
     * @param occupant Occupant to determine relative factor for.  Not currently used.
     * @param tr Tri to find factor for.
     * @param dir direction of travel for time step computation.
     * @return speed factor. */
    public double getSlopeSpeedFactor(Occupant occupant, Tri tr, StepDir dir) {
        return getSlopeSpeedFactor(occupant, KnownFuncs.getTerrainSlope(tr), dir);
    }
    /** Get speed factor for an Occupant traversing a given slope with this data active. This
     * is a convenience method to avoid double computation of slope angle by user.
     * @param occupant Occupant to determine relative factor for.  Not currently used.
     * @param slopeAngle Angle of slope to traverse.
     * @param dir direction of travel for time step computation.
     * @return speed factor. */
    public double getSlopeSpeedFactor(Occupant occupant, double slopeAngle, StepDir dir) {
        // The occupant is not used; only dir selects the up or down function.
        IFunction1d speedFunc = dir == StepDir.UP ? upSpeed : downSpeed;
        return KnownFuncs.getSlopedSpeedFactor(speedFunc, slopeAngle);
    }
    public double getFundamentalSpeedFactor(Occupant occupant, StepDir dir, double flow) {
        // The flow value is passed straight to the up or down fundamental curve, which returns the
        // factor.
        IFunction1d flowCurve = dir == StepDir.UP ? upFundamental : downFundamental;
        return flowCurve.get(flow);
    }
    /** Compute the travel direction of an Occupant to be used for determining whether they are
     * traversing up or down a slope.
     * @param overrideDir Override direction to use.  May be null for no override.
     * @return Vector3d direction to use for slope computation.  May not be normalized.
     */
    private static Vector3d getTravelDir(Occupant occupant, Vector3d overrideDir) {
        /* 1. If an override dir is provided, always use this one.  This will override occupant
         * velocity.
         * 2. Otherwise just return the occupant's velocity if it is moving, or the facing angle
         * otherwise.
         */
        if (overrideDir != null)
            return overrideDir;
        // A stationary occupant falls back to its facing. The occupant's own vector is returned,
        // so callers must not modify it.
        return (occupant.vel.lengthSquared() > 0) ? occupant.vel : occupant.orient;
    }
}
