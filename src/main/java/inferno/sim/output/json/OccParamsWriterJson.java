package inferno.sim.output.json;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;
import inferno.sim.OccProfileSim$PropOption;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Writes one entry per occupant with its parameters when written. consolidate keys the entries by
 * ID.
 */
public class OccParamsWriterJson extends AJsonInfoWriter {
	/**
	 * 
	 * @param kb
	 * @return Whether the occupant parameters file should be written.
	 */
	public static boolean isWriterEnabled(KB kb){
		return kb.getParams().write_occ_params_file; 
	}
	
	/**
	 * These are excluded from profileProps because Keys already writes maxVelocity and shape.
	 */
	public static final OccProfileSim$IOccProp<?>[] SKIP_PROPS = new OccProfileSim$IOccProp<?>[] {
		OccProfileSim.PROP_MAXVEL,
		OccProfileSim.PROP_SHAPE,
	};
	
	public static final List<OccProfileSim$IOccProp<?>> OUTPUT_PROPS;
	
	// Output every profile property except those skipped or handled by Keys.
	static {
		// A property is output unless it carries SKIP_PARAM or is listed in SKIP_PROPS.
		Predicate <OccProfileSim$IOccProp<?>> descConditions = Predicates.and(
				(p) -> !p.testOption(OccProfileSim$PropOption.SKIP_PARAM),
				Filters.reject(SKIP_PROPS)
		);

		OUTPUT_PROPS = new ArrayList<>(theUtil.filter(OccProfileSim.ALL_OCC_PROPS, descConditions));
	}
	
	/**
	 * Each formatter builds the JSON value for its key. Declaration order is the field order in
	 * each entry.
	 */
	enum Keys {
		id("id", null, (kb, occ) -> String.valueOf(occ.id)),
		name("name", null, (kb, occ) -> occ.name), 
		/**
		 * Start time comes from the KB's current sim time, not from the time argument of
		 * writeFrame.
		 */
		startTime("startTime", SI.SECOND, (kb, occ) -> formatDouble(kb.getCurrentSimTime(), 2)),
		profile("profile", null, (kb, occ) -> occ.parentProfile.getName()), 
		behavior("behavior", null, (kb, occ) -> occ.behavior.name), 
		/**
		 * maxVel is not passed through formatDouble, unlike the radii and height.
		 */
		maxVel("maxVelocity", OccProfileSim.SPEED_UNIT, (kb, occ) -> convertToMapWithUnits(OccProfileSim.SPEED_UNIT, occ.maxVel)),
		shapeType("shape", null, (kb, occ) -> occ.bodyShape.getName()),
		occupantRadius("occupantRadius", SI.METER, (kb, occ) -> convertToMapWithUnits(SI.METER, formatDouble(occ.bodyShape.getOccRadius(), 2))),
		geometryRadius("geometryRadius", SI.METER, (kb, occ) -> convertToMapWithUnits(SI.METER, formatDouble(occ.bodyShape.getGeomRadius(), 2))),
		height("height", SI.METER, (kb, occ) -> convertToMapWithUnits(SI.METER, formatDouble(occ.bodyShape.getHeight(), 2))),
		room("room", null, (kb, occ) -> occ.curNode.annotatedName),
		position("position", null, (kb, occ) -> {
				LinkedHashMap<String, Object> obj2 = new LinkedHashMap<>();
				obj2.put("unit", SI.METER.toString());
				obj2.put("x", formatDouble(occ.loc.x, 2));
				obj2.put("y", formatDouble(occ.loc.y, 2));
				obj2.put("z", formatDouble(occ.loc.z, 2));

				return obj2;
		});
		;
		
    	public final String val;
    	public final Unit unit;
    	public final BiFunction<KB, Occupant, Object> formatter;
    	
    	Keys(String val, Unit unit, BiFunction<KB, Occupant, Object> formatter) {
    		this.val = val;
    		this.unit = unit;
    		this.formatter = formatter;
    	}
    	
    	@Override
    	public String toString() {
    		return val;
    	}
    }
	
	public OccParamsWriterJson(KB kb) {
		super(kb, true);
	}
	
	// Call at the time of initialization.
	public void init(double time) {
		// An agent passed to both init and addOccs gets two entries. consolidate keeps the later
		// value for that ID.
		for(OccAgent agent : getKb().getActiveAgents()) {
			writeFrame(time, agent);
		}
	}
	
	public void addOccs(double time, Collection<OccAgent> agents) {
		// Also write out occs that entered the building in this timestep.
		for(OccAgent agent : agents) {
			writeFrame(time, agent);
		}
	}
	
	@Override
	public void open(double stime, Param params) throws IOException {
		getWriter().open(stime, new File(params.out_occ_params_json));
	}

	@Override
	public void writeFrame(double time) {
		// Do nothing because we have a custom method that is given the occs.
		
	}
	
	@SuppressWarnings("unchecked")
	private void writeFrame(double time, OccAgent agent) {
		final LinkedHashMap<String, Object> obj1 = new LinkedHashMap<>();
		final Occupant occ = agent.getOcc();
		
		// Collect all of the frequently used parameters of the occ.
		for(Keys key : Keys.values()) {
			final Object val = key.formatter.apply(getKb(), occ);
			
			obj1.put(key.toString(), val);
		}
		
		// Collect all of the occ property values.
		final LinkedHashMap<String, Object> obj2 = new LinkedHashMap<>();
		
		for(OccProfileSim$IOccProp<?> prop : OUTPUT_PROPS) {
			// Reduce model paths to the bare file name without extension.
			Object val = prop.getValue(getKb(), occ);
			
			// Only String values of the model property are shortened. Other values pass through
			// unchanged.
			if(prop == OccProfileSim.PROP_OCCMODEL && val instanceof String) {
				val = FilenameManager.splitFilename(new File(((String)val)).getName())[0];
			} else if(val instanceof UnitDouble && prop.getDisplayUnit() != null) {
				// Convert to preferred units.
				final UnitDouble valUnit = (UnitDouble)val;
				// UnitDouble values with a display unit become a unit map with 3 digits. Without a
				// display unit they are stored as returned.
				val = convertToMapWithUnits(prop.getDisplayUnit(), formatDouble(valUnit.getValueNoUnit(), 3));
			}
			
			// The key drops the "OccProfile." prefix and then applies camel case.
			obj2.put(theUtil.toCamelCase(prop.getName().replace("OccProfile.", "")), val);
		}
		
		// Store the occ property names with the rest of the values.
		obj1.put("profileProps", obj2);
		
		
		// Add data to the json file.
		getWriter().add(obj1);
	}

	@Override
	public void consolidate() {
		final ArrayList<Map<String, Object>> data = getWriter().readTempJsonData();
		final LinkedHashMap<String, Object> jsonData = new LinkedHashMap<String, Object>();
		
		// The cast holds because the id formatter returns a String. A repeated ID replaces the
		// earlier value but keeps its position.
		for(Map<String, Object> agentData : data) {
			// Use the agent's ID number as the key.
			jsonData.put((String)agentData.get(Keys.id.toString()), agentData);
		}
		
		getWriter().add(jsonData);
	}
}
