/*
 * Writes trigger usage per frame. Each writeFrame counts how many active agents use attractors
 * under each root and records that count for every attractor. consolidate then rereads those
 * frames from the writer's temp data and regroups them by attractor name, with time as the inner
 * key.
 */
package inferno.sim.output.json;

import inferno.data2.AttractorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

public class AttractorWriterJson extends AJsonInfoWriter {
	enum Keys implements Supplier<String> {
		TIME("time"),
		USAGE("usage");

		private final String d_val;
		Keys(String val) {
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
	
	public static boolean isWriterEnabled(KB kb) {
		return !kb.getRootAttractors().isEmpty();
	}
	
	public AttractorWriterJson(KB kb) {
		super(kb, true);
	}
	
	@Override
	public void open(final double time, final Param param) throws IOException {
		getWriter().open(time, new File(param.out_attractors_json));
	}
	
	@Override
	public void writeFrame(final double time) {
		final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

		map.put(Keys.TIME.get(), time);
		
		// Counts are indexed by root id, so every root id must be below the attractor count. If
		// two agents use attractors sharing root 0, usage[0] = 2, and every attractor with that
		// root reports 2.
		final int[] usage = new int[getKb().getAllAttractors().size()];

		for (final OccAgent occ : getKb().getActiveAgents()) {
			occ.getAiCore().getAttractorInUse(getKb(), occ).ifPresent(t -> {
				usage[t.getRootId()]++;
			});
		}
		
		// With no attractors the usage key still appears, as an empty object.
		if (getKb().getAllAttractors().isEmpty()) {
			map.put(Keys.USAGE.get(), new LinkedHashMap<>());
		}
		else {
			for (AttractorSim t : getKb().getAllAttractors()) {
				theUtil.mapPutSubObject(map, Keys.USAGE.get(), t.name, usage[t.getRootId()]);
			}
		}
		
		getWriter().add(map);
	}
	
	@Override
	public void consolidate() {
		final LinkedHashMap<String, Object> newData = new LinkedHashMap<>();
	
		final ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
		if (tempData != null) {
			for (Map<String, Object> frame : tempData) {
				// String.valueOf turns the frame's time into a string so it can serve as a key
				// inside each attractor's sub-object.
				String currentTime = String.valueOf(frame.get(Keys.TIME.get()));
				for (Map.Entry<String, Object> o : ((Map<String, Object>)frame.get(Keys.USAGE.get())).entrySet()) {
					theUtil.mapPutSubObject(newData, o.getKey(), currentTime, (Double)o.getValue());
				}
			}
		}
		
		getWriter().add(newData);
	}
}
