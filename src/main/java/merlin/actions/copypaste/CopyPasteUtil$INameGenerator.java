package merlin.actions.copypaste;

/**
 * Generates a name, given an index
 */
public interface CopyPasteUtil$INameGenerator {
    /**
     *
     * @param base The name the copy is based on
     * @param index The copy index (null if first rename attempt)
     * @return A logically different name indicating it is a copy.
     */
    public String generate(String base, Integer index);

}
