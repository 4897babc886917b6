/*
 * Callback that writes one sampled numeric value into an occupant's fields.
 */
package inferno.sim;

import inferno.data2.Occupant;

public interface OccProfileSim$ApplyDoubleToOcc {

    public void accept(Occupant o, double val);
}
