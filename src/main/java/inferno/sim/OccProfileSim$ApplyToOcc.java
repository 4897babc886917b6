/*
 * Callback that writes a property value onto an occupant, given the random source, the property
 * (for its seed), the seed base st and the knowledge base.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.util.Random;

public interface OccProfileSim$ApplyToOcc<T> {

    public void apply(Random r, OccProfileSim$Prop<T> p, T val, Occupant o, long st, KB kb);
}
