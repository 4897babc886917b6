package inferno.sim.output.json;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Writes time-series frames for a set of agents into one file. consolidate regroups them as
 * agentId, then time, then frame.
 */
public class OccDataWriterSingleJson extends AOccDataWriterJson {

	private Set<OccAgent> d_agents;
	private transient List<Tag> d_tags;
		
	public OccDataWriterSingleJson(KB kb, boolean initAll) {
		super(kb, true);
		
		// The set compares agents by reference and iterates in insertion order.
		d_agents = (initAll) ? new LinkedIdentityHashSet<>(filterAgents(kb.getActiveAgents())) : new LinkedIdentityHashSet<>();
		// The tag list is fixed here from the agents known now, plus the behaviours of sources
		// that may print extra output.
		d_tags = calcSingleFileTags(kb, d_agents);
	}
	
	@Override
	public void open(double stime, Param params) throws IOException
	{
		getWriter().open(stime, new File(params.out_occ_detailed_json));
	}
	
	public void open(double stime, String fileName) throws IOException
	{
		getWriter().open(stime, new File(fileName));
	}
	
	public void forceOpen(String fileName) throws IOException
	{
		getWriter().forceOpen(new File(fileName));
	}
	
	@Override
	public void addAgents(double time, Collection<OccAgent> agents) {
		for(OccAgent agent : filterAgents(agents)) {
			// A new agent always gets one frame, even if it is already done. Only unfinished
			// agents are kept for later frames.
			writeFrame(time, agent, d_tags);
			
			if(!agent.isDone()) {
				d_agents.add(agent);
			}
		}
	}
	
	public void addAgent(OccAgent agent) {
		// The tag list is made again with this agent, so that its behavior's tags are written.
		List<OccAgent> known = new ArrayList<>(d_agents);
		known.add(agent);
		d_tags = calcSingleFileTags(getKb(), known);
		if(!agent.isDone()) {
			d_agents.add(agent);
		}
	}

	@Override
	public void writeFrame(double time, boolean removeFinished) {
		Iterator<OccAgent> agentIt = d_agents.iterator();
		
		while(agentIt.hasNext()) {
			OccAgent agent = agentIt.next();
			writeFrame(time, agent, d_tags);
			
			// The frame is written before removal, so a finishing agent's last state is kept.
			if(removeFinished && agent.isDone()) {
				// Remove any agent that is done.
				agentIt.remove();
			}
		}
	}
	
	@Override
	public void consolidate() {
		final LinkedHashMap<String, Object> jsonSorted = new LinkedHashMap<>();
		
		for(Map<String, Object> obj : getWriter().readTempJsonData()) {
			// The stored time must be a Double, or the cast throws ClassCastException.
			final String time = String.valueOf((double)obj.get(Keys.TIME.get()));
			final String agentId = obj.get(Keys.ID.get()).toString();
			
			// Now remove these two key entries as they are no longer needed as the map's key names describe them.
			obj.remove(Keys.TIME.get());
			obj.remove(Keys.ID.get());
			
			// Frames stay in read order under each agent.
			theUtil.mapPutSubObject(jsonSorted, agentId, time, obj);
		}

		getWriter().add(jsonSorted);
	}
	

	private static List<Tag> calcSingleFileTags(KB kb, Collection<OccAgent> active) {
		Set<Tag> list = new LinkedIdentityHashSet<>();
		
		OccDataWriterSingleJson.calcPossibleTags(kb, active, list);
		
		// Find only the action tags that could occur in the entire simulation.
		for(OccSource occSrc : kb.getOccSources()) {
			
			// NOTE: The extra output property is an indicator for which parts of the behavior are possible.
			
			final boolean[] generatesExtraOutput = new boolean[] {false};
			try {
				// The callback throws to stop at the first TRUE value. A single-element array is
				// used because the lambda cannot assign a captured local.
				occSrc.getFutureProfileValues(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, (obj) -> {
						HashSet<Boolean> vals = obj.getUnique(HashSet.class);
						if(vals.contains(Boolean.TRUE)) {
							generatesExtraOutput[0] = true;
							throw new RuntimeException(); // Break early.
						}						
				});
			} catch(RuntimeException ex) {
				// Consume since the exception can occur due to early termination.
			}
			
			if(generatesExtraOutput[0]) {
				for(BehaviorSim behavior : occSrc.getBehaviors()) {
					getPossibleTags(behavior, list);
				}		
			}
		}
		
		// Copying to a list keeps the set's insertion order.
		return new ArrayList<>(list);
	}
}
