/*
 * Writes one occupant's frames to that occupant's own CSV file. The path comes from the
 * individual-output pattern with "{id}" replaced by the five-digit zero-padded id and the name, so
 * id 7 named "A" gives "00007_A". The tag columns are worked out for this single agent. Because
 * the list is transient, it is rebuilt after deserialization. The file must be opened before
 * writeHeader or writeFrame is called, and the owner closes it.
 */
package inferno.sim.output;

import inferno.data2.Tag;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import thunderheadeng.util.LinkedIdentityHashSet;

class OccDataWriterMultiple$Writer implements Closeable, Serializable {
	private static final long serialVersionUID = 1L;
	private KB d_kb;
	private OccAgent d_oa;
	private final SerializedOutputStream d_stream;
	private final CSVWriter d_out;
	/**
	 * Not serialized; readObject recomputes it from the restored knowledge base and agent.
	 */
	private transient List<Tag> d_tags;
	
	public OccDataWriterMultiple$Writer(KB kb, OccAgent oa) {
		d_kb = kb;
		d_oa = oa;
		d_out = new CSVWriter();
		String outputFile = d_kb.getParams().out_occ_individual.replace("{id}",
				String.format("%05d_%s", d_oa.getOcc().id, d_oa.getOcc().name));
		d_stream = new SerializedOutputStream(outputFile);
		d_tags = calcPossibleTags();
	}
	
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// Must run first, since calcPossibleTags reads d_kb and d_oa, which the default read
		// restores.
		stream.defaultReadObject();
		d_tags = calcPossibleTags();
	}
	
	private List<Tag> calcPossibleTags() {
		// An identity-based linked set drops duplicate tags by reference and keeps the order they
		// were found in, which becomes the column order.
		LinkedIdentityHashSet<Tag> ts = new LinkedIdentityHashSet<>();
		OccDataWriterMultiple.calcPossibleTags(d_kb, Collections.singleton(d_oa), ts);
		return new ArrayList<>(ts);
	}
	
	final void writeHeader() {
		OccDataWriterMultiple.writeHeader(d_out, d_kb, d_tags);
	}
	
	public OccAgent getAgent() {
		return d_oa;
	}

	public void open(Param param) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}

	@Override
	public void close() {
		d_out.close();
	}

	public void writeFrame(double simTime) {
		OccDataWriterMultiple.writeFrame(d_out, d_kb, simTime, d_oa, d_tags);
		// Flushing after every frame puts each row in the file before the next step.
		d_out.flush();
	}
}
