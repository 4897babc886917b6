/*
 * Resolves a speed-density function either from a profile or from an occupant, and reports any
 * function it holds itself.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.value.IFunction1d;

import java.util.function.Consumer;

public interface OccProfileSim$IProfileFunction {

    public IFunction1d apply(OccProfileSim ops);

    public IFunction1d apply(Occupant o);

    public void getAllReferenced(Consumer<IFunction1d> acceptor);
}
