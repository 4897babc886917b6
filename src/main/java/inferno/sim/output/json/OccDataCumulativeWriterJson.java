/*
 * Builds one frame of cumulative per-agent statistics as nested JSON maps and hands it to the
 * writer opened on the file named by params.out_occ_cumulative_json. writeFrame first selects the
 * tags worth reporting, then walks every agent OccStats has ever known, storing timing,
 * congestion, distance, trigger and target figures under the agent's ID, plus a sub-map of per-tag
 * times. consolidate does nothing, so each frame's map is left exactly as added.
 */
package inferno.sim.output.json;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccStats;
import inferno.sim.Param;
import inferno.sim.output.OccDataCumulativeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;
import inferno.data2.Tag$Info;
import inferno.sim.output.OccDataCumulativeWriter$TagSummary;

public class OccDataCumulativeWriterJson extends AJsonInfoWriter {

	/**
	 * 
	 * @param kb
	 * @return Whether it is necessary to record tag data.
	 */
	public static boolean isWriterEnabled(KB kb){
		return true; // Always consider enabled.
	}
	
	public OccDataCumulativeWriterJson(KB kb) {
		super(kb, false);
	}

	@Override
	public void open(double stime, Param params) throws IOException
	{
		getWriter().open(stime, new File(params.out_occ_cummulative_json));
	}
	
	@Override
	public void consolidate() {}
	
	/**
	 * JSON field names; get and toString return the same string, so a constant can be passed
	 * wherever a Supplier of the key is expected.
	 */
	enum Keys implements Supplier<String> {
		ID("id"),
		NAME("name"),
		
    	EXIT_TIME("exitTime"), 
    	ACTIVE_TIME("activeTime"), 
    	CONGESTION_TIME_TOTAL("congestionTimeTotal"),
    	CONGESTION_TIME_MAX_CONT("congestionTimeMaxContinuous"),
    	CONGESTION_TIME_LEVEL("congestionTimeLevel"),
    	CONGESTION_TIME_STAIR("congestionTimeStair"),
    	CONGESTION_TIME_RAMP("congestionTimeRamp"),
    	START_TIME("startTime"),
    	FINISH_TIME("finishTime"),
    	DISTANCE("distance"),
    	TAGS("tags"),
    	TAG_TOTAL_USAGE("usageTime"),
    	TAG_ADDED_TIME("lastAdded"),
    	TAG_REMOVED_TIME("lastRemoved"),
    	
    	TRIGGER_USAGE("numTriggersUsed"),
    	TRIGGER_TIME("triggerTime"),
    	
    	TARGETS_USAGE("numTargetsUsed"),
    	TARGETS_TIME("targetTime"),
    	;
    	private final String d_val;
    	    	
    	private Keys(String val) {
    		d_val = val;
    	}
    	
    	@Override
    	public String toString() {
    		return d_val.toString();
    	}
    	
		@Override
		public String get() {
			return d_val;
		}
    }

	@Override
	public void writeFrame(double time) {
		
		LinkedHashMap<String, Object> jsonData = new LinkedHashMap<>();
		
		// Built once per frame so the per-agent loop below reuses the same filtered list.
		List<OccDataCumulativeWriter$TagSummary> tagsToOutput = new ArrayList<>();
		
		// Filter the occtags to find the ones that are actually useful for the output.
		for(Tag tag : getKb().getTags()) {
			if(tag.isPredefined()) {
				continue; // Skip predefined tags.
			}
			// A tag that no agent was ever given or had removed yields no summary, so it produces
			// no entry under any agent's tags.
			final boolean wasTagged = tag.getAnyWereEverTagged();
			final boolean wasUntagged = tag.getAnyWereEverUntagged();
			
			if(wasTagged || wasUntagged) {
				// The two flags recorded here later decide which of the three tag fields each
				// agent gets.
				tagsToOutput.add(new OccDataCumulativeWriter$TagSummary(tag, wasTagged, wasUntagged));
			}
		}
		
		OccStats occStats = getKb().getOccStats();
		
		// The last time an agent received the predefined EXITED tag is reported as its exit time.
		final Tag predefTag = getKb().getPredefTag(PredefTag.EXITED);
		
		for(OccAgent agent : occStats.getAllAgentsEver(getKb())) {
			// The same ID string is the key of this agent's entry in jsonData, and every field
			// below is stored under it.
			String agentId = String.valueOf(agent.getId()); // Convert ID to string since it's a map key.
			
			theUtil.mapPutSubObject(jsonData, agentId, Keys.ID.get(),  String.valueOf(agent.getId()));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.NAME.get(),  agent.getOcc().name);
			// Times are rounded to 3 decimal places here, while tag times below use 2.
			theUtil.mapPutSubObject(jsonData, agentId, Keys.EXIT_TIME.get(), formatDouble(predefTag.getInfo(agent).tLastTagged, 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.ACTIVE_TIME.get(), formatDouble(occStats.getActiveTime(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.CONGESTION_TIME_TOTAL.get(), formatDouble(occStats.getSlowTimeTotal(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.CONGESTION_TIME_MAX_CONT.get(), formatDouble(occStats.getSlowTimeMc(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.CONGESTION_TIME_LEVEL.get(), formatDouble(occStats.getOpenSlowTimeTotal(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.CONGESTION_TIME_STAIR.get(), formatDouble(occStats.getStairsSlowTimeTotal(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.CONGESTION_TIME_RAMP.get(), formatDouble(occStats.getRampsSlowTimeTotal(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.START_TIME.get(), formatDouble(occStats.getStartTime(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.FINISH_TIME.get(), formatDouble(occStats.getFinishTime(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.DISTANCE.get(), formatDouble(occStats.getTravelDistance(agent), 3));
			// Counts are stored as raw values, not passed through formatDouble like the times.
			theUtil.mapPutSubObject(jsonData, agentId, Keys.TRIGGER_USAGE.get(), occStats.getNumAttractorsUsed(agent));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.TRIGGER_TIME.get(), formatDouble(occStats.getTotalAttractorTime(agent), 3));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.TARGETS_USAGE.get(), occStats.getNumOccTargetsUsed(agent));
			theUtil.mapPutSubObject(jsonData, agentId, Keys.TARGETS_TIME.get(), formatDouble(occStats.getTotalOccTargetTime(agent), 3));
						
			// A fresh map per agent, so tag data of one agent never leaks into another's entry.
			LinkedHashMap<String, Object> out_Tags = new LinkedHashMap<>();

			for(OccDataCumulativeWriter$TagSummary tagSummary : tagsToOutput) {
				final String tagName = theUtil.toCamelCase(tagSummary.tag.name);
				final Tag$Info tagInfo = tagSummary.tag.getInfo(agent);
				
				// With both flags set, usage is accumulated up to the current frame time; e.g. a
				// tag added at 10 s and removed at 25 s gives lastAdded 10.00 and lastRemoved
				// 25.00, with usageTime coming from getTAccum(time).
				if(tagSummary.tagged && tagSummary.untagged) {
					theUtil.mapPutSubObject(out_Tags, tagSummary.tag.name, Keys.TAG_TOTAL_USAGE.get(), formatDouble(tagInfo.getTAccum(time), 2));
					theUtil.mapPutSubObject(out_Tags, tagSummary.tag.name, Keys.TAG_ADDED_TIME.get(), formatDouble(tagInfo.tLastTagged, 2));
					theUtil.mapPutSubObject(out_Tags, tagSummary.tag.name, Keys.TAG_REMOVED_TIME.get(), formatDouble(tagInfo.tLastUntagged, 2));
				} else if(tagSummary.tagged) {
					theUtil.mapPutSubObject(out_Tags, tagSummary.tag.name, Keys.TAG_ADDED_TIME.get(), formatDouble(tagInfo.tLastTagged, 2));
				} else if(tagSummary.untagged) {
					theUtil.mapPutSubObject(out_Tags, tagSummary.tag.name, Keys.TAG_REMOVED_TIME.get(), formatDouble(tagInfo.tLastUntagged, 2));
				}
			}
			// Attached even when empty, so every agent entry carries a tags field.
			theUtil.mapPutSubObject(jsonData, agentId, Keys.TAGS.get(), out_Tags);
		}
		
		// The whole frame goes to the writer as a single map keyed by agent ID.
		getWriter().add(jsonData);
	}
}
