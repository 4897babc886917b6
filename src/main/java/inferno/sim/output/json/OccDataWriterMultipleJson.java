package inferno.sim.output.json;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one OccDataWriterSingleJson per agent, so each occupant gets its own file. Only writers
 * whose agent is still tracked stay in d_writers.
 */
public class OccDataWriterMultipleJson extends AOccDataWriterJson {

	/** One file per occupant. */
	private Map<OccAgent, OccDataWriterSingleJson> d_writers = new LinkedHashMap<>();
	
	public OccDataWriterMultipleJson(KB kb) {
		super(kb, true);

		// Writers for agents active at construction are created here but opened only in open().
		for(OccAgent agent : filterAgents(kb.getActiveAgents())) {
			OccDataWriterSingleJson writer = new OccDataWriterSingleJson(kb, false);
			writer.addAgent(agent);
			d_writers.put(agent, writer);
		}
	}
	
	public static List<String> getAllFileNames(KB kb) {
		List<String> names = new ArrayList<>();
		
		for(OccAgent agent : kb.getAllAgentsEver()) {
			// The name replaces "{id}" with the occupant id padded to 5 digits plus its name, e.g.
			// id 42 named "occ" gives "00042_occ". It must match the names built in open and
			// addAgents.
			names.add(kb.getParams().out_occ_individual_json.replace("{id}", String.format("%05d_%s", agent.getOcc().getId(), agent.getOcc().name))); 
		}

		return names;
	}
	
	@Override
	public void open(double stime, Param params) throws IOException {

		for(Map.Entry<OccAgent, OccDataWriterSingleJson> writerEntry : d_writers.entrySet()) {
			OccAgent agent = writerEntry.getKey();
			OccDataWriterSingleJson writer = writerEntry.getValue();
			
			writer.open(stime, params.out_occ_individual_json.replace("{id}", String.format("%05d_%s", agent.getOcc().getId(), agent.getOcc().name)));
		}
	}

	@Override
	public void addAgents(double time, Collection<OccAgent> agents) {
		for(OccAgent agent : filterAgents(agents))  {
			// For each new agent, create a new writer.
			
			OccDataWriterSingleJson writer = new OccDataWriterSingleJson(getKb(), false);
			
			final Param par = getKb().getParams();
			
			try {
				writer.addAgent(agent);
				// Agents added mid-run are opened with forceOpen instead of open(stime, ...).
				writer.forceOpen(par.out_occ_individual_json.replace("{id}", String.format("%05d_%s", agent.getOcc().getId(), agent.getOcc().name)));
				writer.addAgents(time, List.of(agent)); // Make sure the initial data is written, also for a done agent.
				
				// An agent that is already done on arrival has its file consolidated and closed at
				// once and is never tracked.
				if(agent.isDone()) {
					writer.consolidate();
					writer.close();
				} else {
					// Add the writer to the list.
					d_writers.put(agent, writer);
				}
			} catch(IOException ex) {
				// An I/O failure is reported and only that agent is skipped.
				par.err.println(ex.getLocalizedMessage());
			}
		}
	}

	@Override
	public void writeFrame(double time, boolean removeDoneAgents) {
		Iterator<Map.Entry<OccAgent, OccDataWriterSingleJson>> entryIter = d_writers.entrySet().iterator();
		
		while(entryIter.hasNext()) {
			Map.Entry<OccAgent, OccDataWriterSingleJson> writerEntry = entryIter.next();
			OccAgent agent = writerEntry.getKey();
			OccDataWriterSingleJson writer = writerEntry.getValue();
			
			writer.writeFrame(time, removeDoneAgents);
			
			// The frame is written before the done check, so the last state is recorded.
			// Consolidation runs before close because it adds data through the writer.
			if(removeDoneAgents && agent.isDone()) {
				
				// Write the final JSON data and close the file writer since
				// this agent is no longer active.
				writer.consolidate();
				writer.close();
				entryIter.remove();
				d_writers.remove(agent); // Don't track the agents that have finished.
			}
		}
	}

	@Override
	public void consolidate() {
		// Only writers still in the map are consolidated. Finished ones were handled in writeFrame
		// or addAgents.
		for(OccDataWriterSingleJson writer : d_writers.values()) {
			// This happens when the program exits.  Consolidate data and close writers for any active agents.
			writer.consolidate();
		}
	}

	@Override
	public void close() {
		super.close();
		
		for(OccDataWriterSingleJson writer : d_writers.values()) {
			writer.close();
		}
	}
}
