package inferno.sim;

import common.io.FileUtil;

import inferno.sim.path.PathGen.PathCleanup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.Util;

/**
 * General model settings and options.
 */
public class Param implements Serializable {

    /**
     * Changing this value makes previously serialized Param objects unreadable.
     */
    static final long serialVersionUID = 1L;

    public double max_time = 0;

    /**
     * Show interactive visualization
     */
    public boolean show_vis = false;

    /**
     * Base name of visualization files.
     */
    @IOFile @OutputFile
    public String out_occ_time_history = "vis.pfd";

    /**
     * Geometry history file.
     */
    @IOFile @OutputFile
    public String out_geom_time_history = "geomvis.pfg";

    /**
     * Computed statistics summary file.
     */
    @IOFile @OutputFile
    public String out_summary = "summary.txt";

    /**
     * JSON version of {@link #out_summary}.
     */
    @IOFile @OutputFile
    public String out_summary_json = "summary.json";

    /**
     * Run-time performance file.
     */
    @IOFile @OutputFile
    public String out_performance = "performance.txt";

    /**
     * Stuck occupant file.
     */
    @IOFile @OutputFile
    public String out_stuck = "stuck.txt";

    /**
     * Room usage file.
     */
    @IOFile @OutputFile
    public String out_room_usage = "rooms.csv";

    /**
     * Door usage file.
     */
    @IOFile @OutputFile
    public String out_door_usage = "doors.csv";

    @IOFile @OutputFile
    public String out_occ_cumulative = "occupants.csv";
    @IOFile @OutputFile
    public String out_occ_detailed = "occupants_detailed.csv";
    @IOFile @OutputFile
    public String out_occ_individual = "occupant_{id}.csv";
    @IOFile @OutputFile
    public String out_sd_transient = "sd_transient.csv";
    @IOFile @OutputFile
    public String out_sd_accumulated = "sd_accumulated.csv";
    @IOFile @OutputFile
    public String out_group_info = "groups.csv";
    @IOFile @OutputFile
    public String out_attractor_info = "triggers.csv";
    @IOFile @OutputFile
    public String out_occtargets_info = "occtargets.csv";
    @IOFile @OutputFile
    public String out_dt_info = "dt.csv";
    @IOFile @OutputFile
    public String out_occ_params = "occupant_params.csv";
    @IOFile @OutputFile
    public String out_clear_times = "clear.csv";

    /**
     * A base name without extension, not a complete file name.
     */
    @IOFile @OutputFile
    public String out_snapshot_base = "snapshot";

    @IOFile @OutputFile
    public String out_results = "results.pfr";

    @IOFile @OutputFile
    public String out_combined_json = "out.json";
    @IOFile @OutputFile
    public String out_doors_json = "doors.json";
    @IOFile @OutputFile
    public String out_measurement_regions_json = "meaurement_regions.json";
    @IOFile @OutputFile
    public String out_rooms_json = "rooms.json";
    /**
     * JSON file version of {@link #out_sd_transient}.
     */
    @IOFile @OutputFile
    public String out_sd_transient_json = "sd_transient.json";
    @IOFile @OutputFile
    public String out_sd_accumulated_json = "sd_accumulated.json";
    @IOFile @OutputFile
    public String out_occtargets_json = "occtargets.json";
    @IOFile @OutputFile
    public String out_attractors_json = "triggers.json";
    @IOFile @OutputFile
    public String out_occ_params_json = "occupant_params.json";
    /**
     * Detailed occupant JSON file.
     */
    @IOFile @OutputFile
    public String out_occ_detailed_json = "occupants_detailed.json";
    /**
     * JSON version of {@link #out_occ_cumulative}.
     */
    @IOFile @OutputFile
    public String out_occ_cummulative_json = "occupants.json";
    /**
     * Per-occupant JSON file name pattern.
     */
    @IOFile @OutputFile
    public String out_occ_individual_json = "occupant_{id}.json";
    /**
     * Group JSON file.
     */
    @IOFile @OutputFile
    public String out_groups_json = "groups.json";

    /**
     * Imported geometry file.
     */
    @IOFile
    public String imported_geom = "importedgeom.geom";

    @IOFile
    public String views = "views.json";

    /**
     * Input file name.
     */
    @IOFile
    public String input = "input.txt";

    /**
     * The scenario within the input file.
     */
    public String scenario = "<default>";

    /**
     * Output directory.
     */
    public String dir;

    /**
     * Initial time step [sec].
     */
    public double dt_init = 0.025;

    /**
     * Time step for visualization output [sec].
     */
    public double dt_vis = 0.250;

    /**
     * Time step for wall metadata updates [sec].
     */
    public double dt_wall_meta = 0.5;

    /**
     * Time step for CSV data output [sec].
     */
    public double dt_csv_data = 5;

    /**
     * How often to take a snapshot [sec].
     */
    public double dt_snapshot = 2.0*60;

    /**
     * Transient: these are not serialized, are restored by readObject, are skipped by toString and
     * cannot be set through set().
     */
    public transient PrintStream out = System.out;
    public transient PrintStream err = System.err;
    public transient InputStream in = System.in;

    /**
     * Path cleanup mode.
     */
    public PathCleanup path_cleanup = PathCleanup.IF_NECESSARY;

    public int slower = 0;

    /**
     * Handle occupant collisions?
     */
    public boolean handle_collisions = false;

    /**
     * Force separation between occupants?
     */
    public boolean force_separation = false;

    /**
     * Use reactive steering?
     */
    public boolean reactive_steering = true;

    /**
     * Use inertia?
     */
    public boolean inertia = true;

    /**
     * Compute walking speed from density?
     */
    public boolean vel_from_density = true;
    public double specific_flowrate_max = 1.32;

    /**
     * Compute door flow from density?
     */
    public boolean door_flow_from_density = true;
    public double door_flow_density_min = 1.9;		// [p/m^2]
    public double door_flow_density_max = 3.0;	// [p/m^2]

    /**
     * @deprecated
     */
    @Deprecated
    public boolean print_performance = false;

    /**
     * Maximum occupant density.
     */
    public double density_max = 3.55;	// [p/m^2] max density

    /**
     * Maximum error allowed when trimming occupants onto the mesh [m].
     */
    public double max_trim_error = Util.inchesToMeters(1.0);

    /**
     * Elevator call distance.
     */
    public double elevator_call_distance = 0.5;	// [m]

    /**
     * These two factors constrain the amount of time between path planning
     * runs.
     */
    public double min_repath_dt = 1;  // [sec] min time
    public double max_repath_dt = 4;  // [sec] max time

    public double local_tail_tol_frac = 0.1;

    /**
     * Time to average local speed.
     * 2 [sec]
     */
    public double local_speed_avg_time = 2;

    /**
     * Door queue update interval [sec].
     */
    public double door_queue_update_interval = 0.1;

    /**
     * Length of path speed history [sec].
     */
    public double max_pathspeed_history = 5.0;

    /**
     * Path speed history sampling rate.
     * 4 samples in 1 second
     */
    public double pathspeed_history_freq = 4.0;

    public double door_flowrate_f0 = 0.05;

    public double door_flowrate_Q = 0.5;

    /**
     * Run in soft real time?
     */
    public boolean realtime = false;

    /**
     * Boundary layer thickness [m].
     */
    public double boundary_layer = 0.15;

    /**
     * Stop the simulation when no occupants remain.
     */
    public boolean shutdown_empty = true;

    /**
     * Speed below which an occupant is considered stuck.
     * [m/sec]
     */
    public double low_speed_threshold = 0.25;

    /**
     * Averaging time for low speed.
     * 5 [sec]
     */
    public double low_speed_averaging_time = 5;

    /**
     * Write occupant CSV data as one file instead of one file per occupant?
     */
    public boolean occ_csv_file_as_one = false;

    /**
     * Write the occupant parameters file?
     */
    public boolean write_occ_params_file = true;

    /**
     * Write social distance CSV output?
     */
    public boolean social_distance_csv_output = false;

    /**
     * Social distance for the SD file [m].
     */
    public double social_distance_value = 2.0;

    /**
     * Use region or seek speed when occupants walk through
     * measurement regions?
     */
    public boolean measurement_region_seekspeed = false;

    /**
     * Enable SMV data?
     */
    public boolean smvDataEnable = false;

    /**
     * Path to SMV data file.
     */
    public String smvDataFilePath = null;

    /**
     * Last modified time of the SMV data file.
     */
    public long smvDataLastModified = 0;

    /**
     * O2 limit for hypoxia.
     */
    public double smvHypoxiaLimit = 0.195;

    /**
     * Minimum flow rate factor.
     */
    public double min_flowrate_factor = 0.1;

    /**
     * Default trigger idle time [sec].
     */
    public double attr_default_idle_time = 15.0*60.0;

    /**
     * Time to resolve occupant target conflicts [sec].
     */
    public double occtarget_conflict_resolve_time = 5.0;

    /**
     * Enable JSON output?
     */
    public boolean enable_json_output = false;

    /**
     * Time step for dynamic target search.
     */
    public double dynamictarget_search_dt = 0.25;	// [sec]

    /**
     * Builds parameters for one input and scenario. Output paths are derived from dir and the
     * stripped input name.
     */
    public Param(String input, String scenario, String dir) {
        // Strips the extension before output names are derived, so "run.txt" yields names built
        // from "run". this.input keeps the stripped name, not the file name. input must not be
        // null.
        input = input.replaceAll(".txt", "");
        this.input = input;
        this.scenario = scenario;
        this.dir = dir;

        // Output file names are derived from the directory and input name.
        File dir_file = new File(dir);
        // dir must not be null, because new File(null) throws NullPointerException. Each
        // assignment below replaces the field's default with a path inside dir.
        out_room_usage = FileUtil.getNodesFn(dir_file, input).getPath();
        out_door_usage = FileUtil.getDoorsFn(dir_file, input).getPath();
        out_occ_cumulative = FileUtil.getOccsFn(dir_file, input).getPath();
        out_occ_detailed = FileUtil.getOccsDetailedFn(dir_file, input).getPath();
        out_occ_params = FileUtil.getOccParamsFn(dir_file, input).getPath();
        out_occ_individual = FileUtil.getOccFn(dir_file, input).getPath();
        out_sd_transient = FileUtil.getSuffixFn(dir_file, input, "_sd_transient.csv").getPath();
        out_sd_accumulated = FileUtil.getSuffixFn(dir_file, input, "_sd_accumulated.csv").getPath();
        out_group_info = FileUtil.getSuffixFn(dir_file, input, "_groups.csv").getPath();
        out_attractor_info = FileUtil.getSuffixFn(dir_file, input, "_triggers.csv").getPath();
        out_occtargets_info = FileUtil.getSuffixFn(dir_file, input, "_occtargets.csv").getPath();
        out_dt_info = FileUtil.getSuffixFn(dir_file, input, "_dt.csv").getPath();

        out_combined_json = FileUtil.getCombinedJsonFn(dir_file, input).getPath();
        out_doors_json = FileUtil.getDoorsJsonFn(dir_file, input).getPath();
        out_rooms_json = FileUtil.getRoomsJsonFn(dir_file, input).getPath();
        out_attractors_json = FileUtil.getAttractorsJsonFn(dir_file, input).getPath();
        out_summary_json = FileUtil.getSummaryJsonFn(dir_file, input).getPath();
        out_occ_cummulative_json = FileUtil.getSuffixFn(dir_file, input, "_occupants.json").getPath();
        // The literal {id} token stays in the path.
        out_occ_individual_json = FileUtil.getSuffixFn(dir_file, input, "_occupant_{id}.json").getPath();
        out_occ_detailed_json = FileUtil.getOccDetailedJsonFn(dir_file, input).getPath();
        out_measurement_regions_json = FileUtil.getMeasurementRegionsJsonFn(dir_file, input).getPath();
        out_sd_transient_json = FileUtil.getSdTransientJsonFn(dir_file, input).getPath();
        out_sd_accumulated_json = FileUtil.getSuffixFn(dir_file, input, "_sd_accumulated.json").getPath();
        out_occtargets_json = FileUtil.getOccTargetsJsonFn(dir_file, input).getPath();
        out_occ_params_json = FileUtil.getOccParamsJsonFn(dir_file, input).getPath();
        out_groups_json = FileUtil.getGroupsJsonFn(dir_file, input).getPath();

        out_summary = FileUtil.getSummaryFn(dir_file, input).getPath();
        out_performance = FileUtil.getPerformanceFn(dir_file, input).getPath();
        out_stuck = FileUtil.getSuffixFn(dir_file, input, "_stuck.txt").getPath();
        out_snapshot_base = FileUtil.getSnapshotBase(dir_file, input).getPath();
        out_occ_time_history = FileUtil.getOccHistFn(dir_file, input).getPath();
        out_geom_time_history = FileUtil.getGeomHistFn(dir_file, input).getPath();
        out_results = FileUtil.getResultsFn(dir_file, input).getPath();
    }

    /**
     * The transient streams are not serialized and come back null, so they are reset to the
     * process streams. defaultReadObject must run first.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.out = System.out;
        this.err = System.err;
        this.in = System.in;
    }

    public void set(String key, String val) {
        set(key, val, null);
    }

    /**
     * Sets a parameter by field name from its string value.
     * @param key the name of the public param field
     * @param val the value (as a string) to set the param.
     * @param base_dir directory against which {@link IOFile} values are resolved, or null
     */
    public void set(String key, String val, String base_dir) {
        // Accepts out_time_history, in any letter case, as another name for out_occ_time_history.
        if (key.equalsIgnoreCase("out_time_history")) key = "out_occ_time_history";
        try {
            // getField finds only public fields and matches names exactly. An unknown key throws
            // NoSuchFieldException, which surfaces as the RuntimeException below.
            Field field = this.getClass().getField(key);
            Class<?> c = field.getType();
            // Dispatch is on the simple type name, so only primitive double, int, boolean and
            // long, String and enum fields are settable. Boxed and other types, including the
            // transient streams, reach the error branch. Booleans are parsed as integers: "0" is
            // false, any other integer is true, and "true" throws NumberFormatException.
            if (c.getSimpleName().equals("double")) field.set(this, Double.parseDouble(val));
            else if (c.getSimpleName().equals("int")) field.set(this, Integer.parseInt(val));
            else if (c.getSimpleName().equals("boolean")) field.set(this, Integer.parseInt(val) != 0);
            else if (c.getSimpleName().equals("long")) field.set(this, Long.parseLong(val));
            else if (c.getSimpleName().equals("String")) {
                // Only @IOFile strings are resolved, and only when base_dir is given. For example,
                // base_dir "/runs" and "a.txt" give "/runs/a.txt". Other strings, such as scenario
                // and dir, are stored as given.
                if (null != base_dir && field.isAnnotationPresent(IOFile.class)) {
                    val = new File(base_dir, val).getAbsolutePath();
                }
                field.set(this, val);
            }
            else if (c.isEnum()) field.set(this, Enum.valueOf((Class<Enum>) c, val));
            else throw new Exception("Error setting param " + key);
        } catch (Exception e) {
            // Every failure, parse errors included, is printed and rethrown unchecked. Only the
            // cause's message is kept after the [0985] code.
            e.printStackTrace();
            throw new RuntimeException("[0985] " + e.getMessage());
        }
    }

    /**
     * Returns the boxed field value. Null means either an unknown key or a field holding null, and
     * no exception reaches the caller.
     */
    public Object get(String key) {
        try {
            Field field = this.getClass().getField(key);
            return field.get(this);
        } catch (Exception e) {
            System.err.println("[0986] " + e.getMessage());
            return null;
        }
    }

    public File[] getOuputFiles() {
        List<File> result = new ArrayList<File>();
        for (Field field : this.getClass().getFields()) {
            if (field.isAnnotationPresent(OutputFile.class)) {
                try {
                    Object obj = field.get(this);
                    if (obj != null) {
                        result.add(new File((String) obj));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result.toArray(new File[result.size()]);
    }

    @Override
    public String toString() {
        // A HashMap, so lines come out in no fixed order. Each line is "name=value" from
        // Map.Entry.toString().
        Map<String, Object> set = new HashMap<>();
        for (Field f : this.getClass().getFields()) {
            String name = f.getName();
            f.setAccessible(true);
            try {
                // Transient fields, the three streams, are left out, matching what serialization
                // keeps.
                if (!Modifier.isTransient(f.getModifiers())) set.put(name, f.get(this));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        StringBuilder ret = new StringBuilder();
        for (Map.Entry<String, Object> e : set.entrySet()) {
            ret.append(e.toString()).append("\n");
        }
        return ret.toString();
    }

    /**
     * Denotes a field that relates to an input or output file. Such values
     * are resolved against the base directory passed to
     * {@link Param#set(String, String, String)}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IOFile {

    }

    /**
     * Denotes a field that specifies an output file; such fields are listed
     * by {@link Param#getOuputFiles()}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OutputFile {

    }
}
