/*
 * Singleton time choice that leaves the decision time to the simulation and converts to
 * IEventTime.Auto.INSTANCE.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;

import inferno.data2.ai.IEventTime;

import java.io.ObjectStreamException;

public class IAttractorTime$Auto implements IAttractorTime {
    private static final long serialVersionUID = 1L;

    public static final IAttractorTime$Auto INSTANCE = new IAttractorTime$Auto();

    /**
     * Deserialization swaps any read copy for INSTANCE, so identity checks against INSTANCE still
     * hold after loading.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    @Override
    public String toString() {
        return intl("Automatic");
    }

    @Override
    public IEventTime toSim() {
        return IEventTime.Auto.INSTANCE;
    }
}
