/*
 * Writes, once per frame, the density, velocity, count and optionally seek velocity of each
 * measurement region, each value passed through formatDouble with two places. consolidate regroups
 * these frames into a map from region name to measure name, and from there to a map of time to
 * value. Seek velocity is included only when the measurement_region_seekspeed parameter is set.
 */
package inferno.sim.output.json;

import inferno.data2.MeasurementRegion;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;

public class MeasurementRegionWriterJson extends AJsonInfoWriter {
	
	public static boolean isWriterEnabled(KB kb) {
		// Enabled only when the KB has at least one density region.
		return !kb.getDensityRegions().isEmpty();
	}
	
	public MeasurementRegionWriterJson(KB kb) {
		super(kb, true);
	}
	
	@Override
	public void open(double time, Param param) throws IOException {
		getWriter().open(time, new File(param.out_measurement_regions_json));
	}

	@Override
	public void writeFrame(double time) {
		LinkedHashMap<String, Object> entryMap = new LinkedHashMap<String, Object>();
		
		entryMap.put(Keys.TIME.getName(), formatDouble(time, 2));
		
		// Keeps only keys that have a data getter. NAME and REGIONS carry a null getter and would
		// fail in applyAsDouble, and TIME is written at the top level. SEEKVEL is dropped unless
		// the seek-speed parameter is set. The list follows enum declaration order and is rebuilt
		// on every frame.
		List<Keys> valueMatrix = Stream.of(Keys.values())
				.filter(k -> k != Keys.TIME 
					&& k != Keys.NAME 
					&& k != Keys.REGIONS
					&& (getKb().getParams().measurement_region_seekspeed || k != Keys.SEEKVEL))	
				.collect(Collectors.toList());
		
		List<LinkedHashMap<String, Object>> regions = new ArrayList<LinkedHashMap<String, Object>>();
					
		for (MeasurementRegion region : getKb().getDensityRegions()) {
			LinkedHashMap<String, Object> subMap = new LinkedHashMap<String, Object>();
			
			valueMatrix.stream().forEach(k -> {
				// Each remaining key reads its value from the region's data through that key's
				// getter.
				subMap.put(k.getName(), formatDouble(k.getData.applyAsDouble(region.data), 2));
			});
			
			subMap.put(Keys.NAME.getName(), region.name);
			regions.add(subMap);
		}
			
		entryMap.put(Keys.REGIONS.getName(), regions);

		getWriter().add(entryMap);
	}

	@Override
	public void consolidate() {
		LinkedHashMap<String, Object> regionMap = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> readTempJsonData = getWriter().readTempJsonData();

		for(Map<String, Object> frame : readTempJsonData) {
			// Values were stored as doubles in writeFrame and are cast back to doubles here.
			double time = (double) frame.get(Keys.TIME.getName());
			for(Map<String, Object> regionval : (ArrayList<Map<String,Object>>)frame.get(Keys.REGIONS.getName())) {
				String name = (String) regionval.get(Keys.NAME.getName());
				double density = (double) regionval.get(Keys.DENSITY.getName());
				double velocity = (double) regionval.get(Keys.VELOCITY.getName());
				// NaN only fills the variable when the parameter is off; in that case it is never
				// stored.
				double seekVelocity = getKb().getParams().measurement_region_seekspeed ? (double) regionval.get(Keys.SEEKVEL.getName()) : Double.NaN;
				// Count was written as a double; it is unboxed and then truncated, so 3.0 becomes
				// 3.
				int count = (int)(double) regionval.get(Keys.COUNT.getName());

				// A region's map is reused across frames, keyed by region name, so each measure
				// keeps growing its time series.
				LinkedHashMap<String, Object> subMap = regionMap.containsKey(name) ? (LinkedHashMap<String, Object>) regionMap.get(name) : new LinkedHashMap<String, Object>();
				LinkedHashMap<Double, Double> densityMap = subMap.containsKey(Keys.DENSITY.getName()) ? (LinkedHashMap<Double, Double>) subMap.get(Keys.DENSITY.getName()) : new LinkedHashMap<Double, Double>();
				LinkedHashMap<Double, Double> velocityMap = subMap.containsKey(Keys.VELOCITY.getName()) ? (LinkedHashMap<Double, Double>) subMap.get(Keys.VELOCITY.getName()) : new LinkedHashMap<Double, Double>();
				LinkedHashMap<Double, Double> seekVelocityMap = subMap.containsKey(Keys.SEEKVEL.getName()) ? (LinkedHashMap<Double, Double>) subMap.get(Keys.SEEKVEL.getName()) : new LinkedHashMap<Double, Double>();
				LinkedHashMap<Double, Integer> countMap = subMap.containsKey(Keys.COUNT.getName()) ? (LinkedHashMap<Double, Integer>) subMap.get(Keys.COUNT.getName()) : new LinkedHashMap<Double, Integer>();
				
				densityMap.put(time, density);
				velocityMap.put(time, velocity);
				if (getKb().getParams().measurement_region_seekspeed) {
					seekVelocityMap.put(time, seekVelocity);
				}
				countMap.put(time, count);
				
				subMap.put(Keys.DENSITY.getName(), densityMap);
				subMap.put(Keys.VELOCITY.getName(), velocityMap);
				// The seekVelocity map is stored even when the parameter is off, so each region
				// then carries an empty map under that key.
				subMap.put(Keys.SEEKVEL.getName(), seekVelocityMap);
				subMap.put(Keys.COUNT.getName(), countMap);

				regionMap.put(name, subMap);
			}
		}
		
		getWriter().add(regionMap);
	}

	/**
	 * Each key holds its JSON name, a unit string from Intl and a getter that reads the value from
	 * region data. NAME and REGIONS have neither a unit nor a getter.
	 */
	enum Keys{ 
		TIME("time", Intl.intl("s"), (MeasurementRegion.Data data) -> data.time ), 
		DENSITY("density", Intl.intl("pers/m2"), (MeasurementRegion.Data data) -> data.density),
		VELOCITY("velocity", Intl.intl("m/s"), (MeasurementRegion.Data data) -> data.velocity),
		SEEKVEL("seekVelocity", Intl.intl("m/s"), (MeasurementRegion.Data data) -> data.seekVelocity),
		COUNT("count", Intl.intl("pers"), (MeasurementRegion.Data data) -> data.count),
		NAME("name", null, null),
		REGIONS("regions", null, null);
		
		private final String d_name;
		private final String d_unit;
		public final ToDoubleFunction<MeasurementRegion.Data> getData;
		
		private Keys(String name, String unit, ToDoubleFunction<MeasurementRegion.Data> getData) {
			this.d_name = name;
			this.d_unit = unit;
			this.getData = getData;
		}
		
		@Override
		public String toString() {
			return d_name.toString();
		}
		
		public String getName(){return d_name;}
		
	}


}
