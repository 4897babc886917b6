package inferno.data2;

import java.io.Serializable;
import java.util.function.DoubleSupplier;

import thunderheadeng.util.theUtil;

/** A class defining a modifier for an Occupant's desired speed.  Immutable.
 */
public class SpeedModifier implements Serializable, Comparable<SpeedModifier> {
    /** For serialization */
    static final long serialVersionUID = 1;

    /** Cutoff below which to consider modifier "blocking" */
    public static final double CUTOFF_FACTOR = 0.01;
    /** Cutoff below which to consider limit "blocking" */
    public static final double CUTOFF_LIMIT = 0.011899999999999999;

    /** Identity element of speed modification */
    public static final SpeedModifier IDENTITY =
                        new SpeedModifier(SpeedModifier$Type.FACTOR, 1);

    /** Modifier type */
    public final SpeedModifier$Type type;
    /** Modifier value. */
    public final double value;

    /** Distance factor for use in diversion route choice.  This is 1 for constant modifiers, the
     * reciprocal of the clamped factor for factor modifiers and 1.19 divided by the clamped limit
     * for limiting modifiers.
     */
    private final double d_distFactor;

    public SpeedModifier(SpeedModifier$Type type, double value){
        this.type = type;
        this.value = value;
        // The distance factor is fixed at construction because type and value never change.
        d_distFactor = ((DoubleSupplier) () -> {
            switch(type) {
            case CONSTANT:
                return 1;
            case FACTOR:
                // A factor of 0.5 gives 2. A factor of 0.001 is clamped to 0.01 and gives 100.
                return 1/Math.max(value, CUTOFF_FACTOR);
            case LIMIT:
                // The limit is clamped to the range CUTOFF_LIMIT to 1.19. A limit of 0.595 gives 2
                // and a limit of 5 gives 1. A limit of 0 gives 1.19/0.0119, about 100, matching
                // the factor ceiling.
                return 1.19/Math.min(1.19, Math.max(value, CUTOFF_LIMIT));
            default:
                assert(false);
                return 1;
            }
        }).getAsDouble();
    }

    @Override
    public int hashCode(){
        // The + binds before ^, so the constant is XORed with the sum.
        return 0x523f33fa ^ type.hashCode() + theUtil.hashCode(value);
    }

    @Override
    public boolean equals(Object obj){
        // Values compare with ==, so 0.0 equals -0.0 and NaN never equals itself.
        return obj == this || obj instanceof SpeedModifier
            && ((SpeedModifier) obj).type == this.type
            && ((SpeedModifier) obj).value == this.value;
    }

    /** Get resulting absolute speed, combining modifier with current walking speed, taking
     * limiting speeds and constant terrain speed into account.  Usually
     * {@link #getRelativeSpeed} should be retrieved instead, which accounts for walking
     * speed only.
     * @param walkingSpeed current walking speed of an agent.
     * @param forced if true, use forced modifiers, otherwise use local modifiers.
     * @return resulting absolute speed.
     */
    public double getAbsoluteSpeed(double walkingSpeed, boolean forced){
        double s = getRelativeSpeed(walkingSpeed, forced);
        // For a local nonzero CONSTANT the relative speed is 0, so the result is the constant
        // alone. With walking speed 1.2 and constant 0.5, this gives 0.5 locally and 1.7 when
        // forced.
        s += getTerrainSpeed();
        return s;
    }

    /** Get resulting adjusted speed, combining modifier with current walking speed, taking
     * limiting speeds into account, but ignoring any constant terrain travel speeds.
     * @param walkingSpeed current unmodified walking speed of an agent.
     * @param forced if true, use forced modifiers, otherwise use local modifiers.
     * @return resulting adjusted speed excluding constant speed terrain.
     */
    public double getRelativeSpeed(double walkingSpeed, boolean forced) {
        switch(type) {
            case CONSTANT:
                // A local nonzero constant replaces walking speed entirely. A forced or zero
                // constant leaves walking speed unchanged.
                return !forced && value != 0 ? 0 : walkingSpeed;
            case FACTOR:
                return (value)*walkingSpeed;
            case LIMIT:
                return Math.min(walkingSpeed, value);
            default:
                assert(false);
                return walkingSpeed;
        }
    }

    /** Get resulting speed factor for this modifier.  FACTOR types return their value, LIMIT
     * types return 1, and CONSTANT types return 0 for non-forced modifiers with a non-zero value
     * and 1 otherwise.
     * @param forced whether a forced or a local modifier is meant.
     * @return speed factor.
     */
    public double getSpeedFactor(boolean forced){
        switch(type) {
        case CONSTANT:
            // Mirrors the CONSTANT rule in getRelativeSpeed.
            return !forced && value != 0 ? 0 : 1;
        case FACTOR:
            return value;
        case LIMIT:
            return 1;
        default:
            assert(false);
            return 1;
        }
    }

    /** Get maximum discrete speed of this modifier regardless of terrain speeds. */
    public double getMaxSpeed(){
        switch(type) {
            case CONSTANT:
            case FACTOR:
                return Double.POSITIVE_INFINITY;
            case LIMIT:
                return value;
            default:
                assert(false);
                return Double.POSITIVE_INFINITY;
        }
    }

    /** Get constant terrain speed.  Only constant speed types have a terrain travel speed. */
    public double getTerrainSpeed(){
        switch(type) {
            case CONSTANT:
                return value;
            case FACTOR:
            case LIMIT:
                return 0;
            default:
                assert(false);
                return 0;
        }
    }
    /** Test whether this modifier allows agent movement, regardless of any terrain speed
     * constraints.  The forced parameter is currently not used.
     * @param forced whether to test a forced modifier (if true) or a local modifier.
     * @return true for movement allowed, false otherwise.
     */
    public boolean allowsMovement(boolean forced){
        // The forced flag has no effect; only the blocking test decides.
        return !isBlocking();
    }

    /** Test whether this modifier is blocking, which is a shorthand to avoid complicated
     * calculations for common cases.
     */
    public boolean isBlocking() {
        switch(type) {
            case CONSTANT:
                return false;
            case FACTOR:
                // Inclusive, so a value exactly at the cutoff blocks. A modifier raised by
                // clampToCutoff is therefore blocking.
                return value <= CUTOFF_FACTOR;
            case LIMIT:
                return value <= CUTOFF_LIMIT;
            default:
                assert(false);
                return false;
        }
    }

    /** Test whether this modifier is impeding, which is true if this modifier will slow the
     * agent down.  Terrain speed is ignored for the purpose of this method.
     * @param epsilon speed that a {@link SpeedModifier$Type#LIMIT} must be below to count as
     * impeding.  In most cases Double.POSITIVE_INFINITY should be given.
     * @return true if the speed modifier is slowing the agent down.
     */
    public boolean isImpeding(double epsilon) {
        switch(type) {
            case CONSTANT:
                return false;
            case FACTOR:
                return value < 1;
            case LIMIT:
                // With the default infinite epsilon, every finite limit counts as impeding.
                return value < epsilon;
            default:
                assert(false);
                return false;
        }
    }

    public boolean isImpeding() {
        return isImpeding(Double.POSITIVE_INFINITY);
    }

    /** Get minimum value that this modifier can have and still be usable.  This is the blocking
     * cutoff for factors and limits and zero for constants.
     * @return minimum supported value.
     */
    private double getMinVal() {
        switch(type) {
            case CONSTANT:
                return 0;
            case FACTOR:
                return CUTOFF_FACTOR;
            case LIMIT:
                return CUTOFF_LIMIT;
            default:
                assert(false);
                return 0;
        }
    }

    /** Get a SpeedModifier with its value clamped to the minimum supported value.  Returns a new
     * object if the value is below that minimum and the original object otherwise.
     * @return SpeedModifier with value clamped to meaningful range or the same if not appropriate.
     */
    public SpeedModifier clampToCutoff() {
        double minVal = getMinVal();
        // Values at or above the minimum return this same object.
        return value < minVal ? new SpeedModifier(type, minVal) : this;
    }

    /** Compare to a given speedModifier, first by type and then by value.
     * @param p modifier to compare this object to.
     * @return  a negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object.
     */
    @Override
    public int compareTo(SpeedModifier p) {
        int result;
        // Types order by enum declaration, CONSTANT before FACTOR before LIMIT. Values are
        // compared only within one type.
        if((result = type.compareTo(p.type)) != 0)
            return result;
        // Do same-type compare now
        switch(type) {
            case CONSTANT:
            case FACTOR:
            case LIMIT:
                return Double.compare(value, p.value);
            default:
                assert(false);
                return -1;
        }
    }
    /** @return distance factor for diversion route choice, see {@link #d_distFactor }.
     */
    public double getDistanceFactorHACK() {
        return d_distFactor;
    }

    @Override
    public String toString(){
        // Formatting comes from the type, with %g at six significant digits.
        return type.format.apply(value);
    }
}
