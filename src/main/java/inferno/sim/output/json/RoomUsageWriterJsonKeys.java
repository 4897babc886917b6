/*
 * Holds the fixed JSON key strings for the room usage writer, used by writeFrame when it writes
 * frames and by consolidate when it reads them back.
 */
package inferno.sim.output.json;

import java.util.function.Supplier;

enum RoomUsageWriterJsonKeys implements Supplier<String> {
    
    TIME("time")
    , REMAINING("remaining")
    , EXITED("exited")
    , ROOMS("rooms")
    ;

    private final String d_val;

    private RoomUsageWriterJsonKeys(String d_val) {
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
