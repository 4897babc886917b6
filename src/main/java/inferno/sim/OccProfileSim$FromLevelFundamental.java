/*
 * Singleton profile function that means "use the general speed-density function". For a profile it
 * reads PROP_FUNDAMENTAL (the local value or the default); for an occupant it reads the current
 * fundamental field. It holds no function of its own, so it reports none.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.value.IFunction1d;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Consumer;

public class OccProfileSim$FromLevelFundamental implements OccProfileSim$IProfileFunction, Serializable {

    static final long serialVersionUID = 1L;

    public static final OccProfileSim$FromLevelFundamental INSTANCE
            = new OccProfileSim$FromLevelFundamental();

    private OccProfileSim$FromLevelFundamental() {
    }

    @Override
    public IFunction1d apply(OccProfileSim ops) {
        return ops.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
    }

    @Override
    public IFunction1d apply(Occupant o) {
        return o.fundamental;
    }

    @Override
    public void getAllReferenced(Consumer<IFunction1d> acceptor) {
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    /**
     * Deserialization returns INSTANCE, which keeps the identity-based equals true for restored
     * copies.
     */
    public Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }
}
