/*
 * Holds the fixed JSON key strings for the occupant target writer; get and toString return the
 * same literal, so either one names the key when frames are built or read back.
 */
package inferno.sim.output.json;

import java.util.function.Supplier;

enum OccTargetsWriterJsonKeys implements Supplier<String> {
    
    RESERVED_BY_NAME("reservedBy")
    , RESERVED_BY_ID("reservedById")
    , TARGETS("targets")
    , TIME("time")
    , USING("using")
    ;

    private final String d_val;

    private OccTargetsWriterJsonKeys(String d_val) {
        this.d_val = d_val;
    }

    @Override
    public String toString() {
        return d_val.toString();
    }

    @Override
    public String get() {
        return this.d_val;
    }
}
