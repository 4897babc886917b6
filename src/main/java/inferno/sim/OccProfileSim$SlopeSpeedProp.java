/*
 * Composite occupant property for a SlopeSpeed that groups the up and down speed-fraction props
 * with the up and down speed-density props. It has an empty key and a null default.
 * OccProfileSim.getProperty builds its value from the four parts, and apply writes the whole
 * SlopeSpeed through setProp.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.SlopeSpeed;

import java.util.function.BiConsumer;
import java.util.function.Function;

public class OccProfileSim$SlopeSpeedProp extends OccProfileSim$OccProp<SlopeSpeed> {

    public static final long serialVersionUID = 1L;

    public final OccProfileSim$Function1dProp fracUpProp;

    public final OccProfileSim$ProfileFunctionProp fundUpProp;

    public final OccProfileSim$Function1dProp fracDownProp;

    public final OccProfileSim$ProfileFunctionProp fundDownProp;

    public OccProfileSim$SlopeSpeedProp(OccProfileSim$Function1dProp fracUpProp, OccProfileSim$ProfileFunctionProp fundUpProp,
            OccProfileSim$Function1dProp fracDownProp,
            OccProfileSim$ProfileFunctionProp fundDownProp,
            BiConsumer<Occupant, SlopeSpeed> setProp,
            Function<Occupant, SlopeSpeed> getProp) {
        // The setter and getter ignore the random source, seed and knowledge base.
        super("", null, SlopeSpeed.class, null,
                (r, p, s, o, st, k) -> setProp.accept(o, s),
                (kb, o) -> getProp.apply(o),
                OccProfileSim$PropOption.SKIP_PARAM);

        this.fracUpProp = fracUpProp;
        this.fundUpProp = fundUpProp;
        this.fracDownProp = fracDownProp;
        this.fundDownProp = fundDownProp;
    }
}
