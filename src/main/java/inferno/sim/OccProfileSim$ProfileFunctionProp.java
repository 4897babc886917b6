/*
 * Wraps a Function1dProp so that its value is an IProfileFunction, defaulting to the level
 * fundamental. apply resolves that choice for the occupant and passes the resulting function to
 * the wrapped setter.
 */
package inferno.sim;

public class OccProfileSim$ProfileFunctionProp extends OccProfileSim$OccProp<OccProfileSim$IProfileFunction> {

    private static final long serialVersionUID = 1L;

    public final OccProfileSim$Function1dProp fprop;

    public OccProfileSim$ProfileFunctionProp(OccProfileSim$Function1dProp fprop) {
        super(fprop.key.toString(), OccProfileSim$FromLevelFundamental.INSTANCE,
                OccProfileSim$IProfileFunction.class, null, (r, p, f, o, st, kb) -> {
                    fprop.apply(o, r, st, f.apply(o), kb);
                },
                null, OccProfileSim$PropOption.SKIP_PARAM);
        this.fprop = fprop;
    }
}
