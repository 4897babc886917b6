/*
 * Logs attractor usage to CSV: the constructor binds a stream to the out_attractor_info parameter,
 * open wraps it as a text stream, writeHeader writes one row of column names, and each writeFrame
 * call appends one row. Both walk getAllAttractors in the same order, so the columns line up while
 * that list stays unchanged.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.AttractorSim;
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
import java.util.function.Supplier;

/** writes how many occupants use each attractor (trigger) over time. */
public class AttractorWriter implements Closeable, Serializable {
    static final long serialVersionUID = 1L;

    /** Output only makes sense when the model has attractors. */
    public static boolean isEnabled(KB kb) {
        return !kb.getRootAttractors().isEmpty();
    }

    public enum Header implements Supplier<ColHeaderString> {
        TIME(intl("Time (s)")),
        USAGE(intl("usage")),
        ;

        public final ColHeaderString val;
        private Header(ColHeaderString val) {
            this.val = val;
        }
        @Override public String toString() {
            return val.toString();
        }
        @Override public ColHeaderString get() {
            return val;
        }
    }


    private final CSVWriter d_out;
    private final SerializedOutputStream d_stream;

    /** Creates a new writer; the writer can not be written to until {@link #open(Param)} is called. */
    public AttractorWriter(KB kb) {
        d_out = new CSVWriter();
        d_stream = new SerializedOutputStream(kb.getParams().out_attractor_info);
    }

    public void open(Param p) throws FileNotFoundException {
        // Must run before writeHeader or writeFrame, since the CSV writer has no stream until
        // then.
        d_out.open(Output.openTxtStream(d_stream));
    }
    @Override public void close() throws IOException {
        d_out.close();
    }


    /** writes the time column and one usage column per attractor, e.g. "Exit sign usage" */
    public void writeHeader(KB kb) {
        d_out.add(Header.TIME.get());
        for (AttractorSim attr : kb.getAllAttractors()) {
            // Each column name joins the attractor name and the file form of the USAGE header, so
            // two attractors with the same name give two identical column names.
            d_out.add(String.format("%s %s", attr.name, Header.USAGE.val.fileStr)); //$NON-NLS-1$
        }
        d_out.nextRow();
        d_out.flush();
    }

    /**
     * writes a whole frame to disk: the number of active agents using each attractor. Usage is
     * counted per root attractor, so attractors sharing a root report the same total.
     */
    public void writeFrame(KB kb, double simTime) {
        d_out.add(simTime);
        // Indexed by root id, so every root id must be below the number of attractors.
        final int[] usage = new int[kb.getAllAttractors().size()];
        for (OccAgent occ : kb.getActiveAgents()) {
            // Example: with A and B both rooted at id 0, two agents using A and one using B leave
            // usage[0] at 3, and both the A and B columns show 3; agents with no attractor in use
            // count nowhere.
            occ.getAiCore().getAttractorInUse(kb, occ).ifPresent(t -> usage[t.getRootId()]++);
        }
        // same order as the header columns
        for (AttractorSim attr : kb.getAllAttractors()) {
            d_out.add(usage[attr.getRootId()]);
        }
        d_out.nextRow();
        d_out.flush();
    }
}
