/*
 * Records door usage once per simulation frame as JSON, then pivots those frames into per-door
 * time series. The constructor builds two sorted lists once and reuses them on every frame. One
 * list holds the door nodes, ordered by annotated name. The other holds usage snapshots: one for
 * each exit door, and three for each two-way door (each direction plus a combined entry).
 * writeFrame walks both lists to record exited and remaining counts, per-snapshot usage, geometry
 * and queueing occupancy, and consolidate reads the writer's temporary frame data back and
 * regroups it by time.
 */
package inferno.sim.output.json;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.DoorUsageWriter.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class DoorUsageWriterJson extends AJsonInfoWriter {
	
	/**
	 * Always returns true, so this writer is enabled whatever the model contains.
	 */
	public static boolean isWriterEnabled(KB kb) {
		return true;
	}

    /**
     * Sorted case-insensitively by snapshot name; this order fixes the key order of each frame's
     * doors map.
     */
    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    private final List<ANode> d_sortedNodes;

	public DoorUsageWriterJson(KB kb) {
    	super(kb, true);

    	// Sorting a new list leaves the collection returned by getDoorNodes in its own order.
    	List<ANode> sortedNodes =
    			new ArrayList<ANode>(kb.getDoorNodes());
    	
    	Collections.sort(sortedNodes, new Comparator<ANode>() {
			@Override
			public int compare(ANode o1, ANode o2) {
				return o1.annotatedName.compareToIgnoreCase(o2.annotatedName);
			}
		});
    	
    	d_sortedNodes = sortedNodes;
    	
    	// Twice the door count is only a starting capacity; a two-way door adds three snapshots,
    	// so the list may grow, and trimToSize below drops any spare room.
    	ArrayList<DoorUsageSnapshot> sortedSnaps =
    			new ArrayList<DoorUsageSnapshot>(2 * kb.getDoorNodes().size());
    	
    	for(ANode doorNode : kb.getDoorNodes()) {
    		getSnapshots(doorNode, sortedSnaps);
    	}
    	
    	sortedSnaps.trimToSize();
    	
    	// A name that is a prefix of another compares lower, so a two-way door's combined snapshot
    	// (bare name) sorts ahead of its own directional ones (name, space, label).
    	Collections.sort(sortedSnaps, new Comparator<DoorUsageSnapshot>() {
			@Override
			public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
				return o1.name.compareToIgnoreCase(o2.name);
			}
    	});
    	
    	d_sortedSnapshots = sortedSnaps;
	}
	
	@Override
	public void open(double time, Param param) throws IOException {
		getWriter().open(time, new File(param.out_doors_json));
	}
	
	@Override
	public void writeFrame(double time) {
		LinkedHashMap<String, Object> entryMap = new LinkedHashMap<String, Object>();
		
		// Total exits across all door nodes; remaining is the count of all agents ever created
		// minus this total.
		int exitedAgents = 0;
		for(ANode doorNode : d_sortedNodes) {
			exitedAgents += doorNode.getExitedVia();
		}
		
		entryMap.put(Keys.TIME.get(), time);
		entryMap.put(Keys.EXITED.get(), exitedAgents);
		entryMap.put(Keys.REMAINING.get(), getKb().getAllAgentsEver().size()-exitedAgents);
		
		// Holds the nodes whose width and boundary have already been written this frame. Because a
		// node's bare-name snapshot sorts before its directional ones, only the combined entry of
		// a two-way door carries width and boundary.
		Set<ANode> ddr = new HashSet<ANode>();
		for(DoorUsageSnapshot nodeSnap : d_sortedSnapshots) {
			LinkedHashMap<String, Object> subMap = new LinkedHashMap<String, Object>();
			// updateUsage is called exactly once per snapshot per frame, and its return value is
			// stored as that frame's usage.
			int usage = nodeSnap.updateUsage();
			subMap.put(Keys.USAGE.get(), usage);
			if(!ddr.contains(nodeSnap.node)) {
				double length = nodeSnap.node.getDoorGeom().length;
				// Boundary is the door's geometric length minus the queue's effective width; for
				// example, a length of 1.2 with an effective width of 0.9 gives about 0.3.
				double lb = length - nodeSnap.node.doorQueue.getEffWidth();
				subMap.put(Keys.WIDTH.get(), length);
				subMap.put(Keys.BOUNDARY.get(), lb);
				ddr.add(nodeSnap.node);
			}
			theUtil.mapPutSubObject(entryMap, Keys.DOORS.get(), nodeSnap.name, subMap);
		}
		
		// For doors the KB reports as queueing, the current occupant count is added to the entry
		// under the door's annotated name. That entry reuses the combined snapshot's map when one
		// exists, or otherwise starts a new map.
		if(getKb().hasQueueingDoors()){
			for(ANode doorNode : d_sortedNodes) {
				Map<String, Object> doorsMap = (Map<String, Object>) entryMap.get(Keys.DOORS.get());
				LinkedHashMap<String, Object> valMap = doorsMap.containsKey(doorNode.annotatedName) ? (LinkedHashMap<String, Object>) doorsMap.get(doorNode.annotatedName) : new LinkedHashMap<String, Object>();
				
				if(getKb().isQueueingDoor(doorNode)) {
					valMap.put(Keys.QUEUING_DOOR_USAGE.get(), doorNode.getNumOccupants());
					theUtil.mapPutSubObject(entryMap, Keys.DOORS.get(), doorNode.annotatedName, valMap);
				}
			}
		}
		
		getWriter().add(entryMap);
	}

	@Override
	public void consolidate() {
		// Pivots frames into one map. Exited and remaining become maps from time to value, and
		// each door name maps every measure to its own time-to-value map.
		LinkedHashMap<String, Object> doorMap = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> readTempJsonData = getWriter().readTempJsonData();

		for(Map<String, Object> frame : readTempJsonData) {
			// Time keys are strings made by String.valueOf, so a time of 12.5 becomes the key
			// "12.5".
			String time = String.valueOf(frame.get(Keys.TIME.get()));
			theUtil.mapPutSubObject(doorMap, Keys.EXITED.get(), time, frame.get(Keys.EXITED.get()));
			theUtil.mapPutSubObject(doorMap, Keys.REMAINING.get(), time, frame.get(Keys.REMAINING.get()));
			Map<String, Object> doorsMap = (Map<String, Object>) frame.get(Keys.DOORS.get());
			for(Entry<String, Object> entry : doorsMap.entrySet()) {
				String key = entry.getKey();
				Map<String, Double> doorMeasures = (Map<String, Double>) entry.getValue();
				LinkedHashMap<String, Object> valMap = doorMap.containsKey(key) ? (LinkedHashMap<String, Object>) doorMap.get(key) : new LinkedHashMap<String, Object>();
				for(Entry<String, Double> dataElements : doorMeasures.entrySet()) {
					theUtil.mapPutSubObject(valMap, dataElements.getKey(), time, dataElements.getValue());
				}
				doorMap.put(key, valMap);
			}
		}
		
		getWriter().add(doorMap);
	}
	
    /**
     * Doors without a queue or without door edges get no snapshot. An exit door gets a single
     * snapshot with its exit direction and an empty label. Any other door gets positive and
     * negative snapshots, each labelled by axis, plus a combined snapshot with a null direction.
     */
    private static void getSnapshots(ANode doorNode, List<DoorUsageSnapshot> sortedSnap) {
		DoorQueue queue = doorNode.doorQueue;
		if(queue == null || queue.getNode().getDoorEdges().isEmpty()) {
			return;
		}
		
		if(queue.isExitDoor()) {
			DoorDir doorDir = queue.getExitDir();
			sortedSnap.add(new DoorUsageSnapshot(doorNode, doorNode.annotatedName, doorDir, ""));
		}
		else {
			assert queue.getR1() != null && queue.getR2() != null;
			
			Vector3d posNormalDir = getAvgPosNormalDir(doorNode);
			
			String dirLbl1 = getLabel(posNormalDir);
			
			// negate mutates the vector in place, so the first label must be taken before this
			// call; the second label then names the opposite side.
			posNormalDir.negate();
			
			String dirLbl2 = getLabel(posNormalDir);
			
			String key1 = String.format("%s %s", doorNode.annotatedName, dirLbl1);
			String key2 = String.format("%s %s", doorNode.annotatedName, dirLbl2);
			String key3 = doorNode.annotatedName;
			
			sortedSnap.add(new DoorUsageSnapshot(doorNode, key1, DoorDir.POSITIVE, dirLbl1));
			sortedSnap.add(new DoorUsageSnapshot(doorNode, key2, DoorDir.NEGATIVE, dirLbl2));
			sortedSnap.add(new DoorUsageSnapshot(doorNode, key3, null, ""));
		}
	}
	
	/**
	 * Sums each door edge's in-plane normal, taken as the z axis crossed with the edge's unit
	 * vector and scaled by the edge length so longer edges weigh more. The sum is then normalized.
	 * For example, an edge from (0,0) to (2,0) contributes (0,2,0), which normalizes to (0,1,0).
	 * Zero-length edges and normals are skipped.
	 */
	private static Vector3d getAvgPosNormalDir(ANode node) {
		if(node.getDoorEdges().isEmpty()) {
			return new Vector3d();
		}
		
		final Vector3d result = new Vector3d();
		
		for(WingedEdge doorWE : node.getDoorEdges()) {
			Vector3d doorVec = Util3D.vector(doorWE.v1().p, doorWE.v2().p);
			double doorLen = Util3D.safeNormalize(doorVec, 0);
			
			if (doorLen == 0) {
				continue;
			}
				
			Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorVec);
			
			double normLen = Util3D.safeNormalize(normal, 0);
			
			if (normLen == 0) {
				continue;
			}
				
			normal.scale(doorLen);
			result.add(normal);
		}
		
		Util3D.safeNormalize(result, 0);
		
		// The middle edge is chosen by index size/2, so three edges give index 1 and four give
		// index 2. The result is flipped unless DoorDir reports POSITIVE for that edge's t1 side.
		WingedEdge edge = node.getDoorEdges().get(node.getDoorEdges().size() / 2);
		
		assert edge.t1 != null && edge.t2 != null;
		
		DoorDir dir = DoorDir.get(node, edge.t1);
		
		if (!DoorDir.POSITIVE.equals(dir)) {
			result.negate();
			}
			
		return result;
	}
	
	/**
	 * Projects the vector onto the xy plane and picks an axis label. x is tested first, so a
	 * diagonal such as (0.707, 0.707) gets XP. A zero vector normalizes to NaN components, every
	 * test fails, and YN is returned.
	 */
	private static String getLabel(Vector3d vec) {
		final Vector2d v = new Vector2d(vec.x, vec.y);
		v.normalize();
		
		if (v.x >= 0.5) {
			return Header.XP.desc.fileStr;
		}
		if (v.x < -0.5) {
			return Header.XN.desc.fileStr;
		}
		if (v.y >= 0.5) {
			return Header.YP.desc.fileStr;
		}
		return Header.YN.desc.fileStr;
	}

	/**
	 * JSON key strings; get and toString both return the same literal.
	 */
	enum Keys implements Supplier<String> {
        BOUNDARY("boundary"),
        DOORS("doors"),
        EXITED("exited"),
        QUEUING_DOOR_USAGE("queueingDoorUsage"),
        REMAINING("remaining"),
        TIME("time"),
        USAGE("usage"),
        WIDTH("width");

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
