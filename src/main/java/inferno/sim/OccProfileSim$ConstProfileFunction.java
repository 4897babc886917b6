/*
 * Profile function that returns one fixed IFunction1d, whatever profile or occupant it is asked
 * about, and reports that function as its only reference.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.value.IFunction1d;

import java.io.Serializable;
import java.util.function.Consumer;

public class OccProfileSim$ConstProfileFunction implements OccProfileSim$IProfileFunction, Serializable {

    static final long serialVersionUID = 1L;

    public final IFunction1d function;

    public OccProfileSim$ConstProfileFunction(IFunction1d function) {
        this.function = function;
    }

    @Override
    public IFunction1d apply(OccProfileSim ops) {
        return function;
    }

    @Override
    public IFunction1d apply(Occupant o) {
        return function;
    }

    @Override
    public void getAllReferenced(Consumer<IFunction1d> acceptor) {
        acceptor.accept(function);
    }

    /**
     * Equality and hashing both call into function, so both assume it is non-null.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof OccProfileSim$ConstProfileFunction)
                && ((OccProfileSim$ConstProfileFunction) o).function.equals(function);
    }

    @Override
    public int hashCode() {
        return 0x1908f3e ^ function.hashCode();
    }
}
