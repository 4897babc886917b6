/*
 * Holds the column definitions and static helpers for per-agent time history CSV files. The
 * helpers filter agents by their output setting, collect the tags that need a column, write the
 * five header rows, and write one data row per agent and time. writeHeader and writeFrame must get
 * the same tag list in the same order, since both emit tag columns in list order. Both also walk
 * the KB's supported quantities the same way, so header and data columns line up.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;
import inferno.io.CSVWriter;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccEnvData;
import inferno.sim.output.WriterIntl.ColHeaderString;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Base of the CSV writers of per-agent data (one file for all agents, or one per agent). Each
 * row holds one agent at one time: time, id, name, whether it is active, position, velocity,
 * distance travelled, location, terrain, attractor and target in use, one column per tag that can
 * apply, and one column per FDS quantity sampled at the agent.
 */
public abstract class AOccDataWriter implements IOccDataWriter {
	private static final long serialVersionUID = 1L;

	/** Columns written for every agent, in order */
	public enum Header implements WriterIntl.IColHeader {
		TIME(intl("Time"), intl("Time"), intl("s")),
		ID(intl("ID")),
		NAME(intl("Name")),
		ACTIVE(intl("Active")),
		X(intl("X"), intl("Length"), intl("m")),
		Y(intl("Y"), intl("Length"), intl("m")),
		Z(intl("Z"), intl("Length"), intl("m")),
		VEL_X(intl("Velocity X"), intl("Velocity"), intl("m/s")),
		VEL_Y(intl("Velocity Y"), intl("Velocity"), intl("m/s")),
		VEL_Z(intl("Velocity Z"), intl("Velocity"), intl("m/s")),
		SPEED(intl("Speed"), intl("Velocity"), intl("m/s")),
		DISTANCE(intl("Distance"), intl("Length"), intl("m")),
		LOCATION(intl("Location")),
		TERRAIN(intl("Terrain Type")),
		TRIGGER(intl("Trigger")),
		TARGET(intl("Target")),
		;

		public final ColHeaderString desc;
		public final ColHeaderString quantity;
		public final ColHeaderString unit;

		/**
		 * Used for columns with no physical quantity, such as ID or Name, which carry no quantity
		 * or unit label.
		 */
		private Header(ColHeaderString desc) {
			this(desc, new ColHeaderString(""), new ColHeaderString(""));
		}

		private Header(ColHeaderString desc, ColHeaderString quantity, ColHeaderString unit) {
			this.desc = desc;
			this.quantity = quantity;
			this.unit = unit;
		}

		/**
		 * The description doubles as the constant's display text.
		 */
		@Override public String toString() { return desc.toString(); }
		@Override public ColHeaderString desc() { return desc; }
		@Override public ColHeaderString quantity() { return quantity; }
		@Override public ColHeaderString unit() { return unit; }
	}

	/** Written where an agent has no node, attractor or target */
	private static final String NONE = "None";

	/** Only agents with outputTimeHistory above zero are written. */
	protected static boolean testOutput(OccAgent a) {
		return a.getOcc().outputTimeHistory > 0;
	}

	protected static Collection<OccAgent> filterAgents(Collection<OccAgent> in) {
		return theUtil.filter(in, AOccDataWriter::testOutput);
	}

	/**
	 * Tags that can apply to the agents: node and attractor tags always, every tag a goal of an
	 * agent's behavior refers to, and custom tags some agent carries now.
	 */
	static void calcPossibleTags(KB kb, Collection<OccAgent> agents, Set<Tag> out) {
		// Node and attractor tags always get a column, whether or not any agent uses them.
		out.addAll(kb.getNodeOccTags());
		out.addAll(kb.getAttractorOccTags());

		// Only custom tags, the ones not predefined, are tested per agent; the set keeps the KB's
		// order and compares tags by identity.
		Set<Tag> customTags = kb.getTags().stream()
			.filter(t -> !t.isPredefined())
			.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		// A behavior shared by several agents is scanned once.
		Set<BehaviorSim> doneBehaviors = new IdentityHashSet<>();
		for (OccAgent o : agents) {
			if (doneBehaviors.add(o.getOcc().behavior))
				getPossibleTags(o.getOcc().behavior, out);

			// A custom tag found on one agent is added and dropped from the candidates, so later
			// agents test only the rest. For example, with three custom tags and the first agent
			// carrying one, each later agent tests two. Custom tags that no agent carries at this
			// call get no column.
			Iterator<Tag> it = customTags.iterator();
			while (it.hasNext()) {
				Tag t = it.next();
				if (t.isTagged(o)) {
					out.add(t);
					it.remove();
				}
			}
		}
	}

	/** Adds the tags the goals of the behavior refer to */
	static void getPossibleTags(BehaviorSim b, Set<Tag> out) {
		Consumer<Tag> addFunc = out::add;
		// Each goal found by deepFlatten reports its tag references to addFunc, which adds them to
		// out.
		for (IGoal g : b.deepFlatten(IGoal.class)) {
			g.getTagRefs(addFunc);
		}
	}

	/** Writes the five header rows */
	static void writeHeader(CSVWriter out, KB kb, List<Tag> tags) {
		Map<String, OccEnvData.QInfo> quantities = kb.getOccEnvData().getSupportedQuantities();
		// Column count is the 16 fixed columns, plus one per tag, plus one per quantity; with 3
		// tags and 2 quantities the header is 21 columns wide.
		HeaderWriterFiveRow row = new HeaderWriterFiveRow(Header.values().length + tags.size() + quantities.size());
		for (Header h : Header.values())
			row.addCol(h);
		for (Tag t : tags)
			row.addCol(t.name, intl("Tagged").fileStr);
		for (OccEnvData.QInfo q : quantities.values())
			row.addCol(q.outputLabel != null && !q.outputLabel.isEmpty() ? q.outputLabel : q.fdsName, q.fdsName, q.unit);
		row.flushTo(out);
		// Flushing puts the header into the file before any frame row is written.
		out.flush();
	}

	/** Writes one row: the agent at the given time */
	static void writeFrame(CSVWriter out, KB kb, double simTime, OccAgent occ, List<Tag> tags) {
		// Values are added in Header order, so each lands under its column.
		out.add(simTime);
		out.add(occ.getId());
		out.add(occ.getOcc().name);
		out.add(occ.isActive());

		final Point3d pos = occ.getOcc().getDisplayLoc();
		// Position and velocity are written to three decimals.
		out.add(pos.x, 3);
		out.add(pos.y, 3);
		out.add(pos.z, 3);

		final Vector3d vel = occ.getVelAdjusted(kb);
		out.add(vel.x, 3);
		out.add(vel.y, 3);
		out.add(vel.z, 3);
		// Speed is the length of the adjusted velocity: (3, 4, 0) gives 5.000.
		out.add(vel.length(), 3);

		out.add(occ.getOcc().totalDistanceMeters, 3);

		// An agent in no node is written as None on open terrain.
		if (occ.getOcc().curNode != null) {
			out.add(occ.getOcc().curNode.annotatedName);
			out.add(occ.getOcc().curNode.getTerrain().description);
		} else {
			out.add(NONE);
			out.add(Tri.Terrain.OPEN.description);
		}

		final Optional<AttractorSim> trigger = occ.getAiCore().getAttractorInUse(kb, occ);
		// The Trigger column holds the name of the attractor in use.
		out.add(trigger.isPresent() ? trigger.get().name : NONE);
		final Optional<OccTarget> target = occ.getAiCore().getOccTargetInUse(kb, occ);
		out.add(target.isPresent() ? target.get().name : NONE);

		for (Tag t : tags)
			out.add(t.isTagged(occ));

		OccEnvData envData = kb.getOccEnvData();
		Map<OccEnvData.QInfo, Double> values = envData.getValues(occ.getOcc());
		// From the end of the FDS output on, no values are known.
		boolean known = simTime < kb.getFdsOutputData().getEndTime();
		for (OccEnvData.QInfo q : envData.getSupportedQuantities().values()) {
			Double v = known ? values.get(q) : null;
			// A quantity with no value, or a row past the end of the FDS output, is written as
			// NaN; values are given to six decimals.
			out.add(v != null ? v : Double.valueOf(Double.NaN), 6);
		}
		// Ends the row, so the next add starts a new one.
		out.nextRow();
	}
}
