/*
 * Writes the frames of all tracked occupants into one shared CSV file. The tracked set starts as
 * the filtered active agents, held in an identity set that keeps insertion order. The tag columns
 * are fixed up front from those agents and from the behaviors of occupant sources whose future
 * profiles turn on extra output, so the one header also covers some agents that arrive later.
 * writeFrame writes every tracked agent and, when asked, drops the finished ones. addAgents writes
 * a frame for each newcomer straight away and keeps only those that are unfinished.
 */
package inferno.sim.output;

import inferno.data2.Tag;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

public class OccDataWriterSingle extends AOccDataWriter {
	private static final long serialVersionUID = 1L;
	private final KB d_kb;
	private Set<OccAgent> d_agents;
	private final SerializedOutputStream d_stream;
	private final CSVWriter d_out;
	/**
	 * Transient; readObject rebuilds it after the knowledge base and agent set are restored.
	 */
	private transient List<Tag> d_tags;
	
	public OccDataWriterSingle(KB kb) {
		d_kb = kb;
		d_agents = new LinkedIdentityHashSet<>(filterAgents(d_kb.getActiveAgents()));
		d_tags = calcSingleFileTags(d_kb, d_agents);
		String outputFile = d_kb.getParams().out_occ_detailed;
		d_stream = new SerializedOutputStream(outputFile);
		d_out = new CSVWriter();
	}
	
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		d_tags = calcSingleFileTags(d_kb, d_agents);
	}
	
	private static List<Tag> calcSingleFileTags(KB kb, Collection<OccAgent> agents) {
		LinkedIdentityHashSet<Tag> tags = new LinkedIdentityHashSet<>();
		calcPossibleTags(kb, agents, tags);
		for (OccSource os : kb.getOccSources()) {
			// A one-element array lets the lambda below set the flag, since a captured local
			// variable cannot be reassigned.
			boolean[] doExtra = { false };
			try {
				// Scans this source's future values of the extra-output property; a TRUE anywhere
				// means the source's behaviors add tags.
				os.getFutureProfileValues(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, (x) -> {
					HashSet<Boolean> set = x.getUnique(HashSet.class);
					if (set.contains(Boolean.TRUE)) {
						doExtra[0] = true;
						// Throwing stops the scan at the first TRUE, and the catch below turns
						// that into a normal exit.
						throw new RuntimeException();
					}
				});
			}
			catch (RuntimeException e) {
				// operation is complete, continue on
			}
			if (doExtra[0])
				for (BehaviorSim bs : os.getBehaviors())
					getPossibleTags(bs, tags);
		}
		return new ArrayList<>(tags);
	}
	
	@Override
	public void open(Param params) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}
	
	@Override
	public void close() {
		d_out.close();
	}
	
	@Override
	public void writeHeader() {
		writeHeader(d_out, d_kb, d_tags);
	}
	
	@Override
	public void writeFrame(double simTime, boolean removeDone) {
		Iterator<OccAgent> it = d_agents.iterator();
		while (it.hasNext()) {
			OccAgent oa = it.next();
			writeFrame(d_out, d_kb, simTime, oa, d_tags);
			// Done agents get their last frame first and are then removed through the iterator, so
			// later frames skip them.
			if (removeDone && oa.isDone())
				it.remove();
		}
	}
	
	private void writeFrame(double simTime, OccAgent oa) {
		writeFrame(d_out, d_kb, simTime, oa, d_tags);
	}
	
	@Override
	public void addAgents(double simTime, Collection<OccAgent> agents) {
		agents = filterAgents(agents);
		for (OccAgent agent : agents) {
			// Each newcomer is written at the current time right away, even if it is already done.
			// Only unfinished agents join the set for later frames.
			writeFrame(simTime, agent);
			if (!agent.isDone())
				d_agents.add(agent);
		}
	}
	
}
