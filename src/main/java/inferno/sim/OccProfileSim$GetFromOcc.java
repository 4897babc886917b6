/*
 * Reads a property's current value back from an occupant, given the knowledge base.
 */
package inferno.sim;

import inferno.data2.Occupant;

public interface OccProfileSim$GetFromOcc<T> {

    public T get(KB kb, Occupant o);
}
