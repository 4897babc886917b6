/*
 * Writes a cumulative occupant summary CSV through static helpers: open creates the writer on the
 * configured path, write emits one header row and one row per agent that OccStats has ever
 * tracked, and close ends the file. Besides the fixed timing, congestion, distance, trigger and
 * target columns, write adds columns for each non-predefined tag that saw any tagging. A tag gets
 * three columns when it was both tagged and untagged, and one column when it saw only one of the
 * two. The header loop and the data loop must pick the same cases in the same tag order so that
 * the cells line up.
 */
package inferno.sim.output;

import static java.lang.String.format;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tag$Info;
import inferno.data2.Tri;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccStats;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * OccDataCumulativeWriter writes cumulative occupant data to a CSV file for all
 * occupants considered in {@link OccStats}.
 */
public class OccDataCumulativeWriter {
	
	public static CSVWriter open(Param params) throws FileNotFoundException {
		CSVWriter out = new CSVWriter();
		out.open(Output.openTxtStream(new SerializedOutputStream(params.out_occ_cumulative)));
		return out;
	}
	
	public static void close(CSVWriter out) {
		out.close();
	}
	
	public static void write(CSVWriter out, KB kb, OccStats occStats) {
		// process tags
		List<OccDataCumulativeWriter$TagSummary> tags = new ArrayList<>();
		// Predefined tags, and tags that were never tagged or untagged, get no columns.
		for (Tag t : kb.getTags()) {
			if (t.isPredefined())
				continue;
			
			boolean tagged = t.getAnyWereEverTagged();
			boolean untagged = t.getAnyWereEverUntagged();
			if (!tagged && !untagged)
				continue;
			
			tags.add(new OccDataCumulativeWriter$TagSummary(t, tagged, untagged));
		}
		
		// write header
		Tag tExit = kb.getPredefTag(PredefTag.EXITED);
		// basic
		out.add("id");
		out.add("name");
		out.add("exit time(s)");
		out.add("active time(s)");
		out.add("congestion time total(s)");
		out.add("congestion time max continuous(s)");
		// ... congestion time, per terrain type
		out.add(format("%s congestion time", Tri.Terrain.OPEN.description));
		out.add(format("%s congestion time", Tri.Terrain.STAIR.description));
		out.add(format("%s congestion time", Tri.Terrain.RAMP.description));
		out.add("start time(s)");
		out.add("finish time(s)");
		out.add("distance (m)");
		out.add("num triggers used");
		out.add("trigger time(s)");
		out.add("num occ targets used");
		out.add("occ target time(s)");
		// ... tags status
		for (OccDataCumulativeWriter$TagSummary t : tags) {
			String name = t.tag.name;
			if (t.tagged && t.untagged) {
				out.add(format("%s time total(s)", name));
				out.add(format("tag:%s time last(s)", name));
				out.add(format("untag:%s time last(s)", name));
			} else if (t.tagged) {
				out.add(format("%s time(s)", name));
			} else if (t.untagged) {
				out.add(format("untag:%s time(s)", name));
			}
		}
		out.nextRow();
		out.flush();
		
		// write data
		double t = kb.getCurrentSimTime();
		for (OccAgent agent : occStats.getAllAgentsEver(kb)) {
			// basic
			out.add(agent.getId());
			out.add(agent.getOcc().name);
			// Times and distances pass 3 as the second argument, while counts and identifiers are
			// added without one.
			out.add(tExit.getInfo(agent).tLastTagged, 3);
			out.add(occStats.getActiveTime(agent), 3);
			out.add(occStats.getSlowTimeTotal(agent), 3);
			out.add(occStats.getSlowTimeMc(agent), 3);
			// ... congestion time, per terrain type
			out.add(occStats.getOpenSlowTimeTotal(agent), 3);
			out.add(occStats.getStairsSlowTimeTotal(agent), 3);
			out.add(occStats.getRampsSlowTimeTotal(agent), 3);
			out.add(occStats.getStartTime(agent), 3);
			out.add(occStats.getFinishTime(agent), 3);
			out.add(occStats.getTravelDistance(agent), 3);
			out.add(occStats.getNumAttractorsUsed(agent));
			out.add(occStats.getTotalAttractorTime(agent), 3);
			out.add(occStats.getNumOccTargetsUsed(agent));
			out.add(occStats.getTotalOccTargetTime(agent), 3);
			// These three ifs are deliberately not chained with else. A tag that was both tagged
			// and untagged yields total, last-tagged and last-untagged cells, matching its three
			// header columns, while a one-sided tag yields one cell.
			for (OccDataCumulativeWriter$TagSummary tag : tags) {
				Tag$Info info = tag.tag.getInfo(agent);
				if (tag.tagged && tag.untagged)
					out.add(info.getTAccum(t), 3);
				if (tag.tagged)
					out.add(info.tLastTagged, 3);
				if (tag.untagged)
					out.add(info.tLastUntagged == 0.0 ? Double.NaN : info.tLastUntagged, 3);
			}
			out.nextRow();
		}
		out.flush();
	}
}
