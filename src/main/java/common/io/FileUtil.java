/*
 * Composes the paths of a saved project's output and companion files. Each getter joins a
 * directory with the save name plus one fixed suffix, so all files of one project share a stem.
 * Most result tables have both a CSV and a JSON suffix, and getSuffixFn takes any suffix. The
 * methods only build File objects; nothing is created, read or checked on disk.
 */
package common.io;

import java.io.File;

/** This class is for grouping together filename util functions used by common to save projects
 *  and automatic file names like doors based on the project save location.
 */
public class FileUtil
{
    /**
     * Suffixes are appended directly to the save name, so their leading underscore or dot is part
     * of the value: "run" + SUFFIX_DOORS gives "run_doors.csv".
     */
    public static final String SUFFIX_DOORS = "_doors.csv";
    public static final String SUFFIX_ROOMS = "_rooms.csv";
    public static final String SUFFIX_OCCUPANTS = "_occupants.csv";
    public static final String SUFFIX_OCCUPANTS_DETAILED = "_occupants_detailed.csv";
    public static final String SUFFIX_SD_TRANSIENT = "_sd_transient.csv";
    public static final String SUFFIX_SD_ACCUMULATED = "_sd_accumulated.csv";
    public static final String SUFFIX_GROUP_INFO = "_groups.csv";
    /**
     * The stem on disk is triggers, not attractors; SUFFIX_ATTRACTORS_JSON uses the same stem.
     */
    public static final String SUFFIX_ATTRACTORS = "_triggers.csv";
    public static final String SUFFIX_OCCTARGETS = "_occtargets.csv";
    public static final String SUFFIX_DT_INFO = "_dt.csv";
    public static final String SUFFIX_OCCUPANT_PARAMS = "_occupant_params.csv";
    /**
     * Hyphenated stem, which SUFFIX_MEASUREMENT_REGIONS_JSON repeats.
     */
    public static final String SUFFIX_REGIONS = "_measurement-regions.csv";
    /**
     * {id} stays literal in every name built from this suffix: getOccFn gives
     * "run_occupant_{id}.csv" for the save name "run".
     */
    public static final String SUFFIX_OCCUPANTS_INDIVIDUAL = "_occupant_{id}.csv";
    /**
     * The summary comes as plain text and as JSON under the same stem.
     */
    public static final String SUFFIX_SUMMARY = "_summary.txt";
    public static final String SUFFIX_SUMMARY_JSON = "_summary.json";
    public static final String SUFFIX_PERFORMANCE = "_performance.txt";
    public static final String SUFFIX_STUCK = "_stuck.txt";
    /**
     * Extension-only suffixes down to SUFFIX_GEOM have no separator, so the result is, for
     * example, run.pfr.
     */
    public static final String SUFFIX_RESULTS = ".pfr";
    public static final String SUFFIX_OCC_HISTORY = ".pfd";
    public static final String SUFFIX_GEOM_HISTORY = ".pfg";
    public static final String SUFFIX_GEOM = ".geom";
    public static final String SUFFIX_VIEWS = "_views.json";
    
    /**
     * JSON variants; most reuse the stem of a CSV suffix above, such as doors, rooms or
     * sd_transient.
     */
    public static final String SUFFIX_DOORS_JSON = "_doors.json";
    public static final String SUFFIX_MEASUREMENT_REGIONS_JSON = "_measurement-regions.json";
    public static final String SUFFIX_ROOMS_JSON = "_rooms.json"; 
    public static final String SUFFIX_SD_TRANSIENT_JSON = "_sd_transient.json"; 
    public static final String SUFFIX_SD_ACCUMULATED_JSON = "_sd_accumulated.json"; 
    public static final String SUFFIX_OCC_TARGETS_JSON = "_occtargets.json"; 
    public static final String SUFFIX_ATTRACTORS_JSON = "_triggers.json"; 
    public static final String SUFFIX_OCC_PARAMS_JSON = "_occupant_params.json";
    /**
     * Cumulative occupants file, the JSON twin of SUFFIX_OCCUPANTS; per-occupant output uses
     * SUFFIX_OCC_INDIVIDUAL_JSON.
     */
    public static final String SUFFIX_OCC_CUMMULATIVE_JSON = "_occupants.json"; 
    public static final String SUFFIX_OCC_INDIVIDUAL_JSON = "_occupant_{id}.json";
    public static final String SUFFIX_OCC_DETAILED_JSON = "_occupants_detailed.json"; 
    /**
     * The combined output has no CSV counterpart.
     */
    public static final String SUFFIX_COMBINED_JSON = "_out.json"; 
    public static final String SUFFIX_GROUPS_JSON = "_groups.json"; 
    
    /**
     * Only getter with an inline extension instead of a constant. With java.io.File, a null
     * directory yields a relative path of just the name, and a null saveName concatenates as the
     * text "null".
     */
    public static File getInputFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + ".txt");} 
    public static File getViewsFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_VIEWS);}
    
    
    /**
     * Named for nodes but uses the rooms suffix.
     */
    public static File getNodesFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_ROOMS);}
    public static File getDoorsFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_DOORS);}
    public static File getRegionsFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_REGIONS);}
    
    public static File getOccsFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCCUPANTS);}
    public static File getOccsDetailedFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCCUPANTS_DETAILED);}
    public static File getOccParamsFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCCUPANT_PARAMS);}
    /**
     * Returns the template path with {id} unreplaced.
     */
    public static File getOccFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCCUPANTS_INDIVIDUAL);}
    
    public static File getResultsFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_RESULTS);}
    /**
     * Bare stem without a suffix, for example dir/run; same as getSuffixFn with an empty suffix.
     */
    public static File getSnapshotBase(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName);}
    public static File getOccHistFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCC_HISTORY);} 
    public static File getGeomHistFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_GEOM_HISTORY);}
    public static File getSummaryFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_SUMMARY);}
    public static File getSummaryJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_SUMMARY_JSON);}
    public static File getPerformanceFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_PERFORMANCE);}
    /**
     * Named vis but builds the .geom file path.
     */
    public static File getVisFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_GEOM);}
    
    /**
     * Each JSON getter below uses its matching constant one to one.
     */
    public static File getCombinedJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_COMBINED_JSON);}
    public static File getDoorsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_DOORS_JSON);}
    public static File getMeasurementRegionsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_MEASUREMENT_REGIONS_JSON);}
    public static File getRoomsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_ROOMS_JSON);}
    public static File getSdTransientJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_SD_TRANSIENT_JSON);}
    public static File getOccTargetsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCC_TARGETS_JSON);}
    public static File getAttractorsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_ATTRACTORS_JSON);}
    public static File getOccParamsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCC_PARAMS_JSON);}
    public static File getOccDetailedJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_OCC_DETAILED_JSON);}
    public static File getGroupsJsonFn(File shortSaveDir, String saveName) {return new File(shortSaveDir, saveName + SUFFIX_GROUPS_JSON);}
    
        /**
         * General form of every getter above, and the only way here to reach suffixes without a
         * dedicated getter, such as SUFFIX_STUCK, SUFFIX_DT_INFO or SUFFIX_SD_ACCUMULATED_JSON.
         */
        public static File getSuffixFn(File shortSaveDir, String saveName, String suffix) {return new File(shortSaveDir, saveName + suffix);}

}
