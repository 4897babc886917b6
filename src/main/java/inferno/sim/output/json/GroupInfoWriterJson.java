/*
 * Writes, once per frame, the id, member ids, name and optional template of every ready occupant
 * group. consolidate then merges all frames into one map keyed by group id, where each member list
 * is stored against the time it was recorded.
 */
package inferno.sim.output.json;

import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class GroupInfoWriterJson extends AJsonInfoWriter {

    /**
     * Always returns true, so group output is always enabled.
     */
    public static boolean isWriterEnabled(KB kb) {
        return true;
    }
	
	public GroupInfoWriterJson(KB kb) {
		super(kb, true);
	}

	@Override
	public void open(double time, Param param) throws IOException {
		getWriter().open(time, new File(param.out_groups_json));
	}

	@Override
	public void writeFrame(double time) {
		LinkedHashMap<String, Object> entryMap = new LinkedHashMap<String, Object>();
		
		List<LinkedHashMap<String, Object>> groupMap = new ArrayList<LinkedHashMap<String, Object>>();
		// Groups that are not ready are skipped, so a group appears only in frames where isReady
		// is true.
		for(OccGroup group : getKb().getOccupantGroups()) {
			if(! group.isReady()) {
				continue;
			}

			LinkedHashMap<String, Object> grp = new LinkedHashMap<String, Object>();
			
			// Member ids are written as strings of each member occupant's id.
			List<String> memIds =
					group.getMembers().stream()
					.map(x -> Integer.toString(x.getOcc().getId()))
					.collect(Collectors.toList());
			
			grp.put(Keys.GROUP_ID.get(), String.valueOf(group.getID()));
			grp.put(Keys.MEMBER_IDS.get(), memIds);
			grp.put(Keys.GROUP_NAME.get(), group.groupName);
			
			if(group.type != null) {
				grp.put(Keys.GROUP_TYPE.get(), group.type.groupTypeName);
			}
			
			groupMap.add(grp);
		}
		
		entryMap.put(Keys.TIME.get(), time);
		entryMap.put(Keys.GROUPS.get(), groupMap);
		
		getWriter().add(entryMap);
	}

	@Override
	public void consolidate() {
		LinkedHashMap<String, Object> groupMap = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> readTempJsonData = getWriter().readTempJsonData();

		for(Map<String, Object> frame : readTempJsonData) {
			// Time was stored as a double in writeFrame and is cast back to one here.
			double time = (double) frame.get(Keys.TIME.get());
			for(Map<String, Object> groupval : (ArrayList<Map<String,Object>>)frame.get(Keys.GROUPS.get())) {
				String id = (String) groupval.get(Keys.GROUP_ID.get());
				ArrayList<String> members = (ArrayList<String>) groupval.get(Keys.MEMBER_IDS.get());
				String name = (String) groupval.get(Keys.GROUP_NAME.get());
				String template = (String) groupval.get(Keys.GROUP_TYPE.get());
				LinkedHashMap<String, Object> subMap = new LinkedHashMap<String, Object>();
				// The first frame where an id appears fixes its id, name and template; later
				// frames only add a member list under their time, so later name changes are not
				// picked up.
				if (groupMap.containsKey(id)){
					subMap = (LinkedHashMap<String, Object>) groupMap.get(id);
					LinkedHashMap<Double, ArrayList<String>> updatemap = (LinkedHashMap<Double, ArrayList<String>>) subMap.get(Keys.MEMBER_IDS.get()); 
					updatemap.put(time, members);
					subMap.put(Keys.MEMBER_IDS.get(), updatemap);
				} else {
					subMap.put(Keys.GROUP_ID.get(), id);
					subMap.put(Keys.GROUP_NAME.get(), name);
					// A null template leaves the key absent rather than writing null.
					if (template != null) {
						subMap.put(Keys.GROUP_TYPE.get(), template);
					}
					// Keyed by frame time in insertion order, so member lists follow the order in
					// which frames were read.
					LinkedHashMap<Double, ArrayList<String>> initmap = new LinkedHashMap<Double, ArrayList<String>>(); 
					initmap.put(time, members);
					subMap.put(Keys.MEMBER_IDS.get(), initmap);
				}

				groupMap.put(id, subMap);
			}
		}
		
		getWriter().add(groupMap);
	}
	
	enum Keys implements Supplier<String> {
        GROUP_ID("id"),
        GROUPS("groups"),
        GROUP_NAME("name"),
        GROUP_TYPE("template"),
        MEMBER_IDS("members"),
        TIME("time");

        private final String d_val;
		
		private Keys(String val) {
			this.d_val = val;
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
}
