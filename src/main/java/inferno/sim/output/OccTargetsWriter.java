/*
 * Writes a CSV log of which agent holds each occupant target at each time step. writeHeader emits
 * a time column and then three columns per target, and writeFrame then emits one row per call in
 * the same target order. Each frame resets its per-target arrays, records every active agent's
 * reservations and the target it reports as in use, and then walks the targets to fill the cells.
 * open must be called before any write, and close ends the stream.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.OccTarget;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** writes information about the reservations held in {@link OccTargets}. */
public class OccTargetsWriter implements Closeable, Serializable {
    static final long serialVersionUID = 1L;


    /**
     * Enabled only when the KB holds at least one target; with none, every row would hold only the
     * time.
     */
    public static boolean isEnabled(KB kb) {
        return !kb.getOccTargets().getAll().isEmpty();
    }

    public enum Header implements Supplier<ColHeaderString> {
        TIME(intl("Time (s)"), false),
        RESERVED_BY_NAME(intl("reserved_by"), true),
        RESERVED_BY_ID(intl("reserved_by_id"), true),
        IN_USE(intl("in_use"), true),
        ;

        public final ColHeaderString val;
        public final boolean perLoc;
        private Header(ColHeaderString val, boolean perLoc) {
            this.val = val;
            this.perLoc = perLoc;
        }
        @Override public String toString() {
            return val.toString();
        }
        @Override public ColHeaderString get() {
            return val;
        }
    }


    private KB d_kb;
    private final CSVWriter d_out;
    private final SerializedOutputStream d_stream;

    /** Creates a new writer; the writer can not be written to until {@link #open(Param)} is called. */
    public OccTargetsWriter(KB kb) {
        d_kb = kb;
        d_out = new CSVWriter();
        d_stream = new SerializedOutputStream(d_kb.getParams().out_occtargets_info);
    }
    
    public void open(Param p) throws FileNotFoundException {
        d_out.open(Output.openTxtStream(d_stream));
    }
    @Override public void close() throws IOException {
        d_out.close();
    }


    public void writeHeader(KB kb) {
        d_out.add(Header.TIME.get());
        // TIME is dropped here because its perLoc flag is false. Each target therefore gets three
        // columns, such as "Door1 reserved_by", "Door1 reserved_by_id" and "Door1 in_use", so two
        // targets make 1 + 2*3 = 7 columns.
        List<Header> perTargets = Stream.of(Header.values()).filter(x -> x.perLoc)
                .collect(Collectors.toList());
        for (OccTarget target : d_kb.getOccTargets().getAll()) {
            for (Header perTarget : perTargets) {
                final String s = String.format("%s %s", target.name, perTarget.val.fileStr); //$NON-NLS-1$
                d_out.add(s);
            }
        }
        d_out.nextRow();
        d_out.flush();
    }

    /** writes a whole frame to disk */
    public void writeFrame(KB kb, double simTime) {
        d_out.add(simTime);
        // write out the reservations info in the same order as the columns were written
        OccAgent[] occs = new OccAgent[kb.getOccTargets().getAll().size()];
        boolean[] inUse = new boolean[kb.getOccTargets().getAll().size()];
        for (OccAgent occAgent : kb.getActiveAgents()) {
            for (OccTarget otarg : kb.getOccTargets().getReservations(occAgent)) {
                // An agent holding several targets is written under each of them; if two agents
                // reserve one target, the agent visited later wins.
                occs[otarg.id] = occAgent;
            }
            occAgent.getAiCore().getOccTargetInUse(kb, occAgent).ifPresent(targ -> inUse[targ.id] = true);
        }
        // then add the data for the targets
        for (OccTarget target : d_kb.getOccTargets().getAll()) {
            OccAgent reservedBy = occs[target.id];
            // A target with no reservation gets empty name and id cells, so every row keeps the
            // three-cells-per-target layout of the header.
            d_out.add(reservedBy != null ? reservedBy.getName() : ""); //$NON-NLS-1$
            d_out.add(reservedBy != null ? reservedBy.getId() : ""); //$NON-NLS-1$
            d_out.add(inUse[target.id]);
        }
        d_out.nextRow();
        d_out.flush();
    }
}
