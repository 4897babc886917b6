/*
 * Wraps an int of OR-ed option bits for testing, so get(A | B) is true only when both A and B are
 * set.
 */
package merlin.util;

/**
 * Option flags packed in an int, as methods take them: each option is one bit, and a set of
 * options is their OR.
 */
public class BitOptions
{
    private final int d_bits;

    public BitOptions (final int bits)
    { d_bits = bits; }

    /** True when every bit of the given option is set. */
    public boolean get (final int option)
    { return (d_bits & option) == option; }
}
