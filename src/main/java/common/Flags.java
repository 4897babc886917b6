/*
 * Reads simulator switches from system properties named after each constant. getValue looks the
 * property up again on every call, trims it, parses it with the constant's parser, and returns the
 * default when the property is absent. Callers cast the returned Object to the flag's type.
 */
package common;

import java.util.function.Function;

/**
 * Switches and settings of the simulator read from system properties named after the constant
 * (e.g. -DNTHREADS=4). Without the property, the default is used.
 */
public enum Flags {
    /** Number of worker threads; null means one per processor */
    NTHREADS(Integer::valueOf, null),
    /** Infers steps on stairs from the navigation mesh geometry */
    STAIR_INFERENCE_ENABLE(Boolean::valueOf, Boolean.TRUE),
    /** Maximum tread length in meters looked for by stair inference */
    STAIR_INFERENCE_TREAD_MAX(Double::valueOf, 0.3);

    /**
     * Turns the trimmed text into the flag's value. Boolean.valueOf gives false for any text other
     * than true (in any case), so a misspelled boolean reads as false instead of failing.
     */
    private final Function<String, ?> d_parser;
    private final Object d_default;

    private Flags(Function<String, ?> parser, Object defaultValue) {
        d_parser = parser;
        d_default = defaultValue;
    }

    /** True if the system property is set */
    public boolean isActive() {
        // An empty value still counts as set.
        return System.getProperty(name()) != null;
    }

    /**
     * The value of the system property, parsed to the flag's type, or the default when the
     * property is not set.
     * @throws IllegalArgumentException if the property cannot be parsed
     */
    public Object getValue() {
        String s = System.getProperty(name());
        if (s == null) {
            // The default is returned unparsed, so NTHREADS gives null here.
            return d_default;
        }
        try {
            return d_parser.apply(s.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid value \"" + s + "\" for " + name(), e);
        }
    }
}
