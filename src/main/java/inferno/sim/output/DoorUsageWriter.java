package inferno.sim.output;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.DoorQueue;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

/**
 * Door usage.
 * <p>An exit door gets a single entry for its exit direction. A non-exit door gets three entries:
 * two directional ones named <code><em>door name</em> <em>direction</em></code>, where <code><em>direction</em></code> is one of 
 * <code>[+X]</code>, <code>[-X]</code>, <code>[+Y]</code> or <code>[-Y]</code> i.e., the direction the occupant(s) coming through the door are heading,
 * and one for the undivided door named by the door alone.
 * The naming of the entry tells the observer the door and the direction the people were going.</p>
 */
public class DoorUsageWriter implements Closeable, Serializable {
	static final long serialVersionUID = 1L;
	private final List<DoorUsageSnapshot> d_sortedSnapshots;
	private final List<ANode> d_sortedNodes; 
	private KB d_kb;
	private final SerializedOutputStream d_doorUsageStream;
	private final CSVWriter d_out;
	
	public DoorUsageWriter(KB kb) {
		super();
		d_kb = kb;
		
		// All door nodes sorted by name:
		List<ANode> sortedNodes = new ArrayList<>(kb.getDoorNodes()); // shallow copy
		// Sorted case-insensitively by name; writeHeader and writeFrame both walk this list, so
		// their queued-occupant columns come out in the same order.
		Collections.sort(sortedNodes, new Comparator<ANode>() {
			@Override
			public int compare(ANode n1, ANode n2) {
				return n1.annotatedName.compareToIgnoreCase(n2.annotatedName);
			}
		});
		d_sortedNodes = sortedNodes;
		
		// All the directional door snapshots sorted by name:
		ArrayList<DoorUsageSnapshot> sortedSnapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
		for (ANode dn : kb.getDoorNodes()) {
			getSnapshots(dn, sortedSnapshots);
		}
		sortedSnapshots.trimToSize();
		// Other door names can sort between one door's entries, so code that walks this list must
		// not assume a door's snapshots sit next to each other.
		Collections.sort(sortedSnapshots, new Comparator<DoorUsageSnapshot>() {
			@Override
			public int compare(DoorUsageSnapshot s1, DoorUsageSnapshot s2) {
				return s1.name.compareToIgnoreCase(s2.name);
			}
		});
		d_sortedSnapshots = sortedSnapshots;
		
		d_doorUsageStream = new SerializedOutputStream(kb.getParams().out_door_usage);
		d_out = new CSVWriter();
	}

	/**
	 * 
	 * @param p not used
	 * @throws FileNotFoundException if the stream cannot be opened
	 */
	public void open(Param p) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_doorUsageStream));
	}

	@Override
	public void close() throws IOException {
		d_out.close();
	}

	public void writeHeader() {
		HeaderWriterFiveRow row = new HeaderWriterFiveRow(d_sortedSnapshots.size() + 3);
		// This column lines up with the blank first cell that writeFrame writes on each row.
		row.addCol(Header.VERSION);
		row.addCol(Header.TIME);
		row.addCol(Header.REMAINING_TOTAL);
		row.addCol(Header.EXITED_TOTAL);
		
		// door directional count entries
		Set<ANode> seenNodes = new HashSet<>();
		for (DoorUsageSnapshot dus : d_sortedSnapshots) {
			// Id and name come from the node, so every entry of one door shares them.
			long id = dus.node.getResultsID();
			String name = dus.node.annotatedName;
			row.addCol(Header.TIME_STEP_USAGE.desc.fileStr + dus.dirLabel, Header.TIME_STEP_USAGE.quantity.fileStr, Header.TIME_STEP_USAGE.unit.fileStr, id, name);

			// Repeat omitted on non-exit door direction subsequent uses
			if (!seenNodes.contains(dus.node)) {
				row.addCol(Header.WIDTH, id, name);
				row.addCol(Header.TOTAL_BOUNDARY, id, name);
				seenNodes.add(dus.node);
			}
		}
		
		// writeFrame tests the same condition, so queue columns appear in both or in neither.
		if (d_kb.hasQueueingDoors()) {
			// queuing door occupancies   
			for (ANode qn : d_sortedNodes) {
				if (d_kb.isQueueingDoor(qn)) {
					row.addCol(Header.Q, qn.getResultsID(), qn.annotatedName);
				}
			}
		}

		row.flushTo(d_out);
		d_out.flush();
	}
	
	public void writeFrame(double tSim) {
		int exitedTotal = 0;
		// Summed over all door nodes, including doors that get no snapshot columns.
		for (ANode n : d_sortedNodes) {
			exitedTotal += n.getExitedVia();
		}
		
		// Force blank first column.
		d_out.addEmpty(); 
		// Always 4 digits after decimal
		d_out.add(tSim, 4);
		
		// For example, 120 agents ever and 45 exited gives 75 remaining.
		int remainingTotal = d_kb.getAllAgentsEver().size() - exitedTotal;
		d_out.add(remainingTotal);
		d_out.add(exitedTotal); 
		
		Set<ANode> seenNodes = new HashSet<>();
		for (DoorUsageSnapshot dus : d_sortedSnapshots) {
			int usage = dus.updateUsage();

			d_out.add(usage);
			if (!seenNodes.contains(dus.node)) {
				double blockable = dus.node.getDoorGeom().length;
				// Written under Width and Total Boundary; for example, a 1.2 m door with 0.9 m
				// effective width gives 0.3 m blocked.
				double blocked = blockable - dus.node.doorQueue.getEffWidth();
				
				d_out.add(blockable, 3);
				d_out.add(blocked, 3);
				seenNodes.add(dus.node);
			}
		}
		
		if (d_kb.hasQueueingDoors()) {
			// queuing door occupancies   
			for (ANode qn : d_sortedNodes) {
				if (d_kb.isQueueingDoor(qn)) {
					d_out.add(qn.getNumOccupants());
				}
			}
		}
		d_out.nextRow();
		
		d_out.flush();
	}

	/**
	 * 
	 * @param node node to see if directional pairs need to be created
	 * @param result Argument list to which generated snapshots are added.
	 */
	private static void getSnapshots(ANode node, List<DoorUsageSnapshot> result) {
		DoorQueue dq = node.doorQueue;
		
		// A door skipped here gets no usage, width or boundary columns.
		if (dq == null || dq.getNode().getDoorEdges().isEmpty()) {
			// No queue or no door edges: nothing to record for this door.
			return;
		}
		
		if (!dq.isExitDoor()) {
			assert dq.getR1() != null && dq.getR2() != null;

			Vector3d nDir1 = getAvgPosNormalDir(node);
			String label1 = getLabel(nDir1);
			// negate changes nDir1 in place, so label1 must be read before this line.
			nDir1.negate();
			String label2 = getLabel(nDir1);
			
			String name1 = String.format("%s %s", node.annotatedName, label1);
			String name2 = String.format("%s %s", node.annotatedName, label2);
			String name0 = node.annotatedName;
			
			// The normal is oriented toward the POSITIVE side, so label1 names POSITIVE and the
			// negated label names NEGATIVE.
			result.add(new DoorUsageSnapshot(node, name1, DoorDir.POSITIVE, label1));
			result.add(new DoorUsageSnapshot(node, name2, DoorDir.NEGATIVE, label2));
			// Use for the undivided door
			result.add(new DoorUsageSnapshot(node, name0, null, "")); // "" means undivided door
		} else {
			// An exit door has one entry, named by the door alone, for its exit direction.
			DoorDir dir = dq.getExitDir();
			result.add(new DoorUsageSnapshot(node, node.annotatedName, dir, "")); // "" means undivided door
		}
	}
	
	private static Vector3d getAvgPosNormalDir(ANode n) {
		if (n.getDoorEdges().isEmpty()) 
			return new Vector3d();
			
		// Average all edge normals, weighted by edge length. This will tend to distinguish general inward vs outward as long as the edges don't cancel each other out.
		Vector3d avgNDir = new Vector3d();
		for (WingedEdge e : n.getDoorEdges()) {
			// A zero-length edge is skipped. Its length is reused as the weight of its normal.
			Vector3d tangent = Util3D.vector(e.v1().p, e.v2().p); // May be degenerate
			double scale = Util3D.safeNormalize(tangent, 0.0);
			if (scale == 0.0) continue;
			
			// Z cross (tx, ty, 0) is (-ty, tx, 0); for example, a tangent of (1, 0, 0) gives the
			// normal (0, 1, 0).
			Vector3d nDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, tangent);
			if (Util3D.safeNormalize(nDir, 0.0) == 0.0) continue;
			nDir.scale(scale);
			avgNDir.add(nDir);
		}

		Util3D.safeNormalize(avgNDir, 0.0); // It might be 0 if all edges cancel out or were degenerate.
		
		// The middle door edge decides which way the average normal points.
		final WingedEdge e0 = n.getDoorEdges().get(n.getDoorEdges().size()/2);
		assert e0.t1 != null && e0.t2 != null;
		// The sign follows this one edge, not the average: the normal is negated unless its t1
		// side is POSITIVE.
		DoorDir normalInferredDir = DoorDir.get(n, e0.t1);
		if (normalInferredDir != DoorDir.POSITIVE)
			avgNDir.negate();
		return avgNDir;
	}

	private static String getLabel(Vector3d nDir1) {
		Vector2d avgNDir = new Vector2d(nDir1.x, nDir1.y);
		// A zero vector normalizes to NaN components, every test below fails, and the label is
		// [-Y].
		avgNDir.normalize(); // which ever is strongest-- absolute-- will map onto cardinal direction since it's length 1
		// With length 1, |x| < 0.5 leaves |y| above 0.8, so y decides.
		if (avgNDir.x >= 0.5) 
			return Header.XP.desc.fileStr;
		else if (avgNDir.x < -0.5)
			return Header.XN.desc.fileStr;
		else if (avgNDir.y >= 0.5)
			return Header.YP.desc.fileStr;
		else 
			return Header.YN.desc.fileStr;
	}

	/**
	 * Column headers of the door usage stream.
	 */
	public enum Header implements WriterIntl.IColHeader {
		/**
		 * Declaration order is also the value order; the direction labels at the end are used only
		 * as name suffixes.
		 */
		VERSION(WriterIntl.intl("TeciVersion=1")),
		TIME(WriterIntl.intl("Time"), WriterIntl.intl("Time"), WriterIntl.intl("s")),
		REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)"), WriterIntl.intl("Occupants")),
		EXITED_TOTAL(WriterIntl.intl("Exited (Total)"), WriterIntl.intl("Occupants")),
		TIME_STEP_USAGE(WriterIntl.intl("Time Step Usage"), WriterIntl.intl("Occupants")),
		WIDTH(WriterIntl.intl("Width"), WriterIntl.intl("Length"), WriterIntl.intl("m")),
		TOTAL_BOUNDARY(WriterIntl.intl("Total Boundary"), WriterIntl.intl("Length"), WriterIntl.intl("m")),
		Q(WriterIntl.intl("Queued Occupants"), WriterIntl.intl("Occupants")),
		XN(WriterIntl.intl("[-X]")), 
		XP(WriterIntl.intl("[+X]")), 
		YN(WriterIntl.intl("[-Y]")), 
		YP(WriterIntl.intl("[+Y]"));

		public final WriterIntl.ColHeaderString desc;
		public final WriterIntl.ColHeaderString quantity;
		public final WriterIntl.ColHeaderString unit;
		
		/**
		 * quantity and unit are left empty.
		 */
		private Header(WriterIntl.ColHeaderString desc) {
			this(desc, new WriterIntl.ColHeaderString(""), new WriterIntl.ColHeaderString(""));
		}
		
		private Header(WriterIntl.ColHeaderString desc, WriterIntl.ColHeaderString measure) {
			this(desc, measure, new WriterIntl.ColHeaderString(""));
		}
		
		private Header(WriterIntl.ColHeaderString desc, WriterIntl.ColHeaderString quantity, WriterIntl.ColHeaderString unit) {
			this.desc = desc;
			this.quantity = quantity;
			this.unit = unit;
		}
		
		@Override
		public String toString() {
			return desc.toString();
		}
		
		@Override
		public final WriterIntl.ColHeaderString desc() {
			return desc;
		}
		
		@Override
		public WriterIntl.ColHeaderString quantity() {
			return quantity;
		}
		
		@Override
		public WriterIntl.ColHeaderString unit() {
			return unit;
		}
	}
}
