/*
 * Shared per-agent detail output: the protected writeFrame turns one agent's state into an ordered
 * map of id, name, position, velocity, distance, location, trigger, target, tags and environment
 * quantities, and adds it to the inherited writer. Subclasses supply the two-argument writeFrame
 * and addAgents, while the one-argument form writes nothing. The static helpers choose which
 * agents are written (outputTimeHistory above zero) and which tags count as possible. The frame
 * writer expects its tag list to hold every custom tag an agent carries.
 */
package inferno.sim.output.json;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccEnvData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public abstract class AOccDataWriterJson extends AJsonInfoWriter {
	/**
	 * Each constant's text is a JSON key. toString and get return the same string, so a constant
	 * can be passed wherever a key supplier is taken.
	 */
	public enum Keys implements Supplier<String> {
		ATTRACTOR("trigger"),
		DISTANCE("distance"),
		ID("id"),
		IS_ACTIVE("isActive"),
		LOCATION("location"),
		MAGNITUDE("magnitude"),
		NAME("name"),
		NAN("NaN"),
		NULL("Null"),
		NONE("None"),
		POSITION("position"),
		TAGS("tagsApplied"),
		TARGET("target"),
		TERRAIN_TYPE("terrainType"),
		TIME("time"),
		USAGE("usage"),
		VELOCITY("velocity"),
		X("x"),
		Y("y"),
		Z("z");
		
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
		return true;
	}
	
	public AOccDataWriterJson(KB kb, boolean prettyFormat) {
		super(kb, prettyFormat);
	}
	
	@Override
	public void writeFrame(final double time) {
		return;
	}
	
	public abstract void writeFrame(final double time, final boolean isForced);
	
	public abstract void addAgents(final double time, final Collection<OccAgent> agents);
	
	protected void writeFrame(final double time, final OccAgent occ, final List<Tag> possibleTags) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();

		map.put(Keys.TIME.get(), time);
		
		map.put(Keys.ID.get(), String.valueOf(occ.getId()));
		map.put(Keys.NAME.get(), occ.getOcc().name);
		map.put(Keys.IS_ACTIVE.get(), occ.isActive());

		final Point3d pos = occ.getOcc().getDisplayLoc();
		LinkedHashMap<String, Object> positionMap = new LinkedHashMap<>();
		// Position, velocity components, speed and distance are all rounded at precision 3, and
		// NaN components come out as null through formatDouble.
		positionMap.put(Keys.X.get(), formatDouble(pos.x, 3));
		positionMap.put(Keys.Y.get(), formatDouble(pos.y, 3));
		positionMap.put(Keys.Z.get(), formatDouble(pos.z, 3));
		map.put(Keys.POSITION.get(), positionMap);

		final Vector3d vel = occ.getVelAdjusted(getKb());
		LinkedHashMap<String, Object> velocityMap = new LinkedHashMap<>();
		velocityMap.put(Keys.X.get(), formatDouble(vel.x, 3));
		velocityMap.put(Keys.Y.get(), formatDouble(vel.y, 3));
		velocityMap.put(Keys.Z.get(), formatDouble(vel.z, 3));
		velocityMap.put(Keys.MAGNITUDE.get(), formatDouble(vel.length(), 3));
		map.put(Keys.VELOCITY.get(), velocityMap);

		map.put(Keys.DISTANCE.get(), formatDouble(occ.getOcc().totalDistanceMeters, 3));

		// With no current node, location is the string Null and terrain falls back to the
		// open-terrain description, so both keys are always written.
		if (occ.getOcc().curNode != null) {
			map.put(Keys.LOCATION.get(), occ.getOcc().curNode.annotatedName);
			map.put(Keys.TERRAIN_TYPE.get(), occ.getOcc().curNode.getTerrain().description);
		}
		else {
			map.put(Keys.LOCATION.get(), Keys.NULL.get());
			map.put(Keys.TERRAIN_TYPE.get(), Tri.Terrain.OPEN.description);
		}
		
		final Optional<AttractorSim> targetTrigger = occ.getAiCore().getAttractorInUse(getKb(), occ);
		if (targetTrigger.isPresent())
			map.put(Keys.ATTRACTOR.get(), targetTrigger.get().name);
		else
			map.put(Keys.ATTRACTOR.get(), Keys.NONE.get());

		final Optional<OccTarget> targetTarget = occ.getAiCore().getOccTargetInUse(getKb(), occ);
		if (targetTarget.isPresent())
			map.put(Keys.TARGET.get(), targetTarget.get().name);
		else
			map.put(Keys.TARGET.get(), Keys.NONE.get());
		
		// This check runs only when assertions are enabled. It fails if the agent carries a
		// non-predefined tag that possibleTags lacks, and the lookup runs a second time only to
		// build the message.
		assert getUnexpectedTag(getKb(), occ, possibleTags) == null : "The agent was tagged with an unexpected tag: " + getUnexpectedTag(getKb(), occ, possibleTags);
		
		// Only tags the agent currently carries are listed, camel-cased and in possibleTags order.
		ArrayList<Object> tags = new ArrayList<>();
		for (Tag t : possibleTags)
			if (t.isTagged(occ))
				tags.add(theUtil.toCamelCase(t.name));
		map.put(Keys.TAGS.get(), tags);
		
		OccEnvData envData = getKb().getOccEnvData();
		Map<String, OccEnvData.QInfo> quantities = envData.getSupportedQuantities();
		Map<OccEnvData.QInfo, Double> values = envData.getValues(occ.getOcc());
		// Each supported quantity gets one key, its camel-cased FDS name. With an FDS end time of
		// 100, time 99.9 writes the value at precision 6, while time 100 and later write the
		// string NaN because the test is strict.
		for (OccEnvData.QInfo q : quantities.values()) {
			// From the FDS output end time on, values are written as NaN
			if (time < getKb().getFdsOutputData().getEndTime()) {
				map.put(theUtil.toCamelCase(q.fdsName), formatDouble(values.get(q), 6));
			}
			else {
				map.put(theUtil.toCamelCase(q.fdsName), Keys.NAN.get());
			}
		}

		getWriter().add(map);
	}
	
	protected static boolean testOutput(OccAgent a) {
		return a.getOcc().outputTimeHistory > 0;
	}
	
	protected static Collection<OccAgent> filterAgents(Collection<OccAgent> in) {
		return theUtil.filter(in, AOccDataWriterJson::testOutput);
	}
	
	/**
	 * The candidate set is the union of node tags, attractor tags, tags referenced by the goals of
	 * each distinct behavior, and custom tags that some agent already carries. Behaviors are
	 * compared by identity.
	 */
	protected static void calcPossibleTags(KB kb, Collection<OccAgent> agents, Set<Tag> out) {
		out.addAll(kb.getNodeOccTags());
		out.addAll(kb.getAttractorOccTags());
		
		// Custom tags are added once some agent carries them
		Set<Tag> customTags = kb.getTags().stream()
			.filter(t -> !t.isPredefined())
			.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		Set<BehaviorSim> doneBehaviors = new IdentityHashSet<>();
		for (OccAgent o : agents) {
			// Each behavior is scanned only once
			if (doneBehaviors.add(o.getOcc().behavior))
				getPossibleTags(o.getOcc().behavior, out);
			
			// Once any agent is found carrying a custom tag, that tag leaves the candidates, so
			// later agents are not tested against it again.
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
	
	/**
	 * Every goal that deepFlatten finds in the behavior reports its tag references straight into
	 * out.
	 */
	protected static void getPossibleTags(BehaviorSim b, Set<Tag> out) {
		Consumer<Tag> addFunc = out::add;
		for (IGoal g : b.deepFlatten(IGoal.class)) {
			g.getTagRefs(addFunc);
		}
	}
	
	/**
	 * Returns the first non-predefined tag, in KB order, that the agent carries but the list
	 * lacks, or null when there is none.
	 */
	protected static Tag getUnexpectedTag(KB kb, OccAgent a, List<Tag> tags) {
		for (Tag t : kb.getTags())
			if (!t.isPredefined() && t.isTagged(a) && !tags.contains(t))
				return t;
		
		return null;
	}
}
