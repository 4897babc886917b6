package inferno.data2;

/** Options for a tag.
 * @see Tag
 */
public enum Tag$Options {
    /** Tag is predefined. */
    PREDEFINED,
    /** Tag can be cleared. */
    CLEARABLE;
}
