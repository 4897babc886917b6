package inferno.data2;

import java.util.function.DoubleFunction;

/** Enum describing types of Speed Modifier used for agents.  The order of the types is
 * significant for {@link SpeedModifier#compareTo(SpeedModifier)}.
 */
public enum SpeedModifier$Type {
    /** Constant travel speed. */
    CONSTANT(false, s -> String.format("Constant=%g m/s", s)),
    /** Factor of current walking speed. */
    FACTOR(true, s -> String.format("Factor=%g", s)),
    /** Upper limit of absolute speed. */
    LIMIT(true, s -> String.format("Limit=%g m/s", s));

    /** Whether the modifier limits the agent's speed rather than setting a constant speed. */
    public final boolean isLimiting;

    /** String formatter for constructing modifier values in UI. */
    public final DoubleFunction<String> format;

    /** Enum constructor.
     * @param isLimiting true if this modifier limits the agent's speed, false if it sets a
     * constant speed.
     * @param format format for modifier value.
     */
    private SpeedModifier$Type(boolean isLimiting,  DoubleFunction<String> format) {
        // Declaration order decides SpeedModifier.compareTo, so reordering the constants changes
        // sorting. isLimiting is false only for CONSTANT.
        this.isLimiting = isLimiting;
        this.format = format;
    }
};
