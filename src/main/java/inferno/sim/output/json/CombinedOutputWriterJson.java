/*
 * Builds one combined JSON document from files the other writers have already produced.
 * consolidate calls each Keys entry in declaration order, each entry reads one file named in the
 * KB params, and the results go under keys such as triggers, doors and occupants in a single
 * compact object. writeFrame writes nothing, so the document exists only after consolidate, once
 * the source files are in place.
 */
package inferno.sim.output.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.theUtil;

public class CombinedOutputWriterJson extends AJsonInfoWriter {
	/**
	 * Each formatter maps the KB to the parsed contents of one output file, and a missing or
	 * unreadable file yields an empty object.
	 */
	enum Keys {
		TRIGGERS("triggers", (KB kb) -> CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_attractors_json)),
		DOORS("doors", (KB kb) -> CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_doors_json)),
		GROUPS("groups", (KB kb) -> CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_groups_json)),
		MEASUREMENT_REGIONS("measurementRegions", (KB kb) -> CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_measurement_regions_json)),
		/**
		 * Occupant data starts from the cumulative file. It then gains sub-objects under each
		 * occupant key (initialParams, detailed and socialDistancing), each added only when its
		 * writer reports enabled.
		 */
		@SuppressWarnings("unchecked")
		OCCUPANTS("occupants", (KB kb) -> {
			Map<String, Object> one = CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_occ_cummulative_json);
			// A null parse result, such as Gson returns for an empty file, leaves the whole
			// occupants entry empty.
			if (one == null) return new LinkedHashMap<>();
			if (OccParamsWriterJson.isWriterEnabled(kb)) {
				Map<String, Object> params = CombinedOutputWriterJson.orEmpty(CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_occ_params_json));
				for (Map.Entry<String, Object> param : params.entrySet()) {
					theUtil.mapPutSubObject(one, param.getKey(), "initialParams", param.getValue());
				}
			}
			
			if (AOccDataWriterJson.isWriterEnabled(kb)) {
				// Detailed data comes from one file when occ_csv_file_as_one is set; otherwise it
				// comes from every file OccDataWriterMultipleJson names. In both cases it is
				// merged under detailed.
				if (kb.getParams().occ_csv_file_as_one) {
					Map<String, Object> more = CombinedOutputWriterJson.orEmpty(CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_occ_detailed_json));
					for (Map.Entry<String, Object> param : more.entrySet()) {
						theUtil.mapPutSubObject(one, param.getKey(), "detailed", param.getValue());
					}
				}
				else {
					for (String stats : OccDataWriterMultipleJson.getAllFileNames(kb)) {
						Map<String, Object> statsInfo = CombinedOutputWriterJson.orEmpty(CombinedOutputWriterJson.getJsonFromFile(stats));
						for (Map.Entry<String, Object> param : statsInfo.entrySet()) {
							theUtil.mapPutSubObject(one, param.getKey(), "detailed", param.getValue());
						}
					}
				}
			}
			
			if (SocialDistanceAccumulatedWriterJson.isWriterEnabled(kb)) {
				Map<String, Object> sd_total = CombinedOutputWriterJson.orEmpty(CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_sd_accumulated_json));
				Map<String, Object> sd_transient = CombinedOutputWriterJson.orEmpty(CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_sd_transient_json));
				
				// Transient figures are nested into the accumulated map first, so each occupant's
				// socialDistancing holds its totals plus a transient sub-object.
				for (Map.Entry<String, Object> param : sd_transient.entrySet()) {
					theUtil.mapPutSubObject(sd_total, param.getKey(), "transient", param.getValue());
				}
				
				for (Map.Entry<String, Object> param : sd_total.entrySet()) {
					theUtil.mapPutSubObject(one, param.getKey(), "socialDistancing", param.getValue());
				}
			}
			return one;
		}),
		TARGETS("targets", (KB kb) -> CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_occtargets_json)),
		ROOMS("rooms", (KB kb) -> CombinedOutputWriterJson.getJsonFromFile(kb.getParams().out_rooms_json)),;

		final private String key;
		final private Function<KB, Map<String, Object>> formatter;

		Keys(String k, Function<KB, Map<String, Object>> format) {
			key = k;
			formatter = format;
		}

		public Object apply(KB kb) {
			return formatter.apply(kb);	
		}
		
		@Override
		public String toString() {
			return key;
		}
	}
	
	public static boolean isWriterEnabled(KB kb) {
		return true;
	}
	
	private static final Logger LOGGER = Logger.getLogger(CombinedOutputWriterJson.class.getName());
	public CombinedOutputWriterJson(KB kb) {
		super(kb, false);
	}
	
	@Override
	public void open(final double time, final Param param) throws IOException {
		getWriter().open(time, new File(param.out_combined_json));
	}
	
	@Override
	public void writeFrame(final double time) {
		return;
	}
	
	@Override
	public void consolidate() {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		
		for (Keys k : Keys.values()) {
			map.put(k.toString(), k.apply(getKb()));
		}
		
		getWriter().add(map);
	}
	
	static Map<String, Object> getJsonFromFile(final String jsonFilePath) {
		final Gson gson = new GsonBuilder()
				.setPrettyPrinting()
				.disableHtmlEscaping()
				.serializeSpecialFloatingPointValues()
				.create();

		// A missing file returns an empty map without logging, and any other failure is logged and
		// also returns an empty map. An empty file can still give null, which orEmpty or the
		// occupants null check handles.
		try (FileReader reader = new FileReader(jsonFilePath)) {
			return gson.fromJson(reader, LinkedHashMap.class);
		} catch (FileNotFoundException e) {
			return new LinkedHashMap<>();
		} catch (Exception e) {
			TeciLogging.log(LOGGER, e);
			return new LinkedHashMap<>();
		}
	}

	private static Map<String, Object> orEmpty(final Map<String, Object> map) {
		return map != null ? map : new LinkedHashMap<>();
	}
}
