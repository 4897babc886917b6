package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * Generates the names of new occupants.
 */
public interface IOccNameGen extends Serializable
{
    /**
     * Returns the next occupant name.
     *
     * @param imported true if the occupant is read from an imported file rather than placed in the editor
     */
    public String nextName(boolean imported);

    /** Starts the series over. */
    public void reset();
}
