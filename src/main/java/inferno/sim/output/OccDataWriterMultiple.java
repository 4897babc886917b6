/*
 * Keeps a separate per-occupant file writer for each filtered agent, in an identity map that
 * preserves insertion order. The constructor only creates writers for the agents present at that
 * point. open, writeHeader and close then reach every writer in the map. writeFrame writes one
 * frame to each file and, when asked, closes and drops writers whose agent is done. addAgents
 * handles agents that arrive later: each gets a writer that is opened, given a header and a first
 * frame at once, and is kept only while its agent is still unfinished.
 */
package inferno.sim.output;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import thunderheadeng.util.LinkedIdentityHashMap;

public class OccDataWriterMultiple extends AOccDataWriter {
	private static final long serialVersionUID = 1L;
	private final KB d_kb;
	/**
	 * Keyed by agent identity, so two distinct agents that compare equal still get separate files.
	 */
	private Map<OccAgent, OccDataWriterMultiple$Writer> d_occDataWriters;
	
	public OccDataWriterMultiple(KB kb) {
		d_kb = kb;
		d_occDataWriters = new LinkedIdentityHashMap<>();
		// Writers made here are not opened yet; open must run before writeHeader or writeFrame.
		for (OccAgent oa : filterAgents(d_kb.getAgents()))
			d_occDataWriters.put(oa, new OccDataWriterMultiple$Writer(d_kb, oa));
	}
	
	@Override
	public void open(Param params) throws FileNotFoundException {
		for (OccDataWriterMultiple$Writer occDataWriter : d_occDataWriters.values()) {
			occDataWriter.open(params);
		}
	}
	
	@Override
	public void close() {
		for (OccDataWriterMultiple$Writer occDataWriter : d_occDataWriters.values()) {
			occDataWriter.close();
		}
	}
	
	@Override
	public void writeHeader() {
		for (OccDataWriterMultiple$Writer w : d_occDataWriters.values())
			w.writeHeader();
	}
	
	@Override
	public void writeFrame(double simTime, boolean removeDone) {
		Iterator<OccDataWriterMultiple$Writer> it = d_occDataWriters.values().iterator();
		while (it.hasNext()) {
			OccDataWriterMultiple$Writer w = it.next();
			w.writeFrame(simTime);
			// A finished agent still gets this frame written first. Its file is then closed and
			// removed through the iterator, which is the only safe way to remove during this loop.
			if (removeDone && w.getAgent().isDone()) {
				w.close();
				it.remove();
			}
		}
	}
	
	@Override
	public void addAgents(double simTime, Collection<OccAgent> agents) {
		agents = filterAgents(agents);
		Param param = d_kb.getParams();
		for (OccAgent agent : agents) {
			// create a writer for the given agent
			OccDataWriterMultiple$Writer w = new OccDataWriterMultiple$Writer(d_kb, agent);
			// The order matters: the stream must be open before the header, and the header must
			// come before the first data row.
			try {
				// open the writer for output
				w.open(param);
				// write the header to the writer
				w.writeHeader();
				// write initial output data
				w.writeFrame(simTime);
				// if not finished, add writer to writers used
				// else, close this agent (it's finished already)
				if (!w.getAgent().isDone())
					d_occDataWriters.put(w.getAgent(), w);
				else
					w.close();
			}
			catch (FileNotFoundException e) {
				// A file that cannot be opened is reported on the parameter's error stream, and
				// that agent is skipped with no writer kept.
				param.err.println(e.getLocalizedMessage());
			}
		}
	}
	
}
