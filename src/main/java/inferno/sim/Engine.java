/*
 * Runs a time-stepped evacuation-style simulation of occupant agents held in a KB and writes its
 * results as CSV, JSON, visualisation history and optional snapshot files. The constructor builds
 * the output writers that the parameters enable. run() starts a background task that authorises a
 * license and calls runSingleThread. That method opens the writers and, on a fresh run, does
 * one-time setup and writes an initial frame. It then loops one step at a time: sources and
 * groups, queued ops and scripts, steering, movement, nodes, doors, AI, time advance, interval
 * output, snapshots and observer messages. Other threads steer the loop through
 * pause/resume/cancel/stop flags and an op queue that is drained only on the loop thread, and
 * MetaUpdator/StuckChecker build the progress messages posted to observers.
 */
package inferno.sim;

import common.Flags;
import common.PathfinderLM;
import common.io.pfr.PFRWriter;

import inferno.InfernoPrefs;
import inferno.data2.ANode;
import inferno.data2.MeasurementRegion;
import inferno.data2.NullProps;
import inferno.data2.Occupant;
import inferno.data2.Props;
import inferno.data2.ai.IProgressNote;
import inferno.io.CSVWriter;
import inferno.io.SnapshotWriter;
import inferno.io.SnapshotWriter$SnapshotWriterInitException;
import inferno.sim.occsource.OccSource;
import inferno.sim.output.AttractorWriter;
import inferno.sim.output.DoorUsageWriter;
import inferno.sim.output.DtWriter;
import inferno.sim.output.GeomVisWriter;
import inferno.sim.output.GroupInfoWriter;
import inferno.sim.output.IOccDataWriter;
import inferno.sim.output.MeasurementRegionWriter;
import inferno.sim.output.OccDataCumulativeWriter;
import inferno.sim.output.OccDataWriterMultiple;
import inferno.sim.output.OccDataWriterSingle;
import inferno.sim.output.OccParamsWriter;
import inferno.sim.output.OccTargetsWriter;
import inferno.sim.output.OccVisWriter;
import inferno.sim.output.RoomUsageWriter;
import inferno.sim.output.SocialDistanceAccumulatedWriter;
import inferno.sim.output.SocialDistanceTransientWriter;
import inferno.sim.output.StuckWriter;
import inferno.sim.output.SummaryWriter;
import inferno.sim.output.json.AOccDataWriterJson;
import inferno.sim.output.json.AttractorWriterJson;
import inferno.sim.output.json.CombinedOutputWriterJson;
import inferno.sim.output.json.DoorUsageWriterJson;
import inferno.sim.output.json.GroupInfoWriterJson;
import inferno.sim.output.json.MeasurementRegionWriterJson;
import inferno.sim.output.json.OccDataCumulativeWriterJson;
import inferno.sim.output.json.OccDataWriterMultipleJson;
import inferno.sim.output.json.OccDataWriterSingleJson;
import inferno.sim.output.json.OccParamsWriterJson;
import inferno.sim.output.json.OccTargetsWriterJson;
import inferno.sim.output.json.RoomUsageWriterJson;
import inferno.sim.output.json.SocialDistanceAccumulatedWriterJson;
import inferno.sim.output.json.SocialDistanceTransientWriterJson;
import inferno.sim.profiling.TimeAccum;
import inferno.sim.scripting.ScriptHandler;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.SystemProps;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.mtproc.MTProcessor;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Observable lets postMessage push meta property sets to registered observers. Serializable lets
 * checkSnapshot hand the whole engine to SnapshotWriter, and readObject rebuilds the transient
 * members after loading.
 */
public class Engine extends Observable implements Serializable {
	static final long serialVersionUID = 1L;

	static final Logger LOGGER = Logger.getLogger(Engine.class.getName());

	/**
	 * Shared by every Engine in the JVM. run() sets it from its background task, and isExecThread
	 * compares the calling thread with it; it stays 0 until a run starts.
	 */
	private static long execThreadId = 0;

	/** update ts and time */
	public static final IPropertySet.Prop<Long> META_TIME_TS = new IPropertySet.Prop<>("ts", 0L);

	/** time in the simulation */
	public static final IPropertySet.Prop<Double> META_TIME_SIM = new IPropertySet.Prop<>("simulation_time", 0.0);

	/** actual real time */
	public static final IPropertySet.Prop<Double> META_TIME_WALL = new IPropertySet.Prop<>("wall_clock_time", 0.0);

	/** time delta between current timestep and the previous */
	public static final IPropertySet.Prop<Double> META_TIME_DT = new IPropertySet.Prop<>("dt", 0.0);

	/** number of occupants remaining */
	public static final IPropertySet.Prop<Integer> META_OCCS_REM = new IPropertySet.Prop<>("occupants_remaining", 0);

	/** number of occupants total */
	public static final IPropertySet.Prop<Integer> META_OCCS_TOTAL = new IPropertySet.Prop<>("occupants_total", 0);

	/** max distance to goal */
	public static final IPropertySet.Prop<Double> META_DTG_MAX = new IPropertySet.Prop<>("distance_to_goal_max", 0.0);

	/** avg distance to goal */
	public static final IPropertySet.Prop<Double> META_DTG_AVG = new IPropertySet.Prop<>("distance_to_goal_avg", 0.0);

	/** min distance to goal */
	public static final IPropertySet.Prop<Double> META_DTG_MIN = new IPropertySet.Prop<>("distance_to_goal_min", 0.0);

	/** true if the simulation is stuck */
	public static final IPropertySet.Prop<Boolean> META_STUCK_STATUS = new IPropertySet.Prop<>("stuck_status", false);

	/**
	 * mkMetaMap fills this with FINISHED when finished, else PAUSED when paused, else RUNNING.
	 */
	public static final IPropertySet.Prop<State> META_STATE = new IPropertySet.Prop<State>("state", State.RUNNING);

	/**
	 * Read once when the class loads; any value of the "dev" system property counts, including an
	 * empty one.
	 */
	private static final boolean isDev = System.getProperty("dev") != null;
	public static boolean isDev() {
		return isDev;
	}

	final KB d_kb;
	final List<OccAgent> d_occAgents;
	private final List<CameraAgent> d_camAgents;
	/**
	 * Also changed at run time: the visualisation code switches show_vis on and off.
	 */
	final Param d_param;

	/**
	 * Profiling accumulator; each begin(label) must be paired with end(label), and the constructor
	 * also publishes it through the static TIME_ACCUM.
	 */
	private final TimeAccum d_ticks;

	/** Time step counter */
	long d_ts;

	/** Timestep being used */
	BigDecimal d_dt;
	/**
	 * Wall-clock seconds taken by the last step; set only when realtime mode is on.
	 */
	private double d_wallDt;

	/** Current simulation time */
	private BigDecimal d_simTime;

	/** Occupancy state dump */
	private OccVisWriter d_occHistWriter;

	/** Geometry state dump */
	private GeomVisWriter d_geomHistWriter;

	/**
	 * Each JSON counterpart below stays null unless JSON output is enabled and its writer reports
	 * itself enabled for the KB.
	 */
	private RoomUsageWriter d_roomUsageWriter;
	private RoomUsageWriterJson d_roomUsageWriterJson;

	private DoorUsageWriter d_doorUsageWriter;
	private DoorUsageWriterJson d_doorUsageWriterJson;

	/**
	 * Either one combined file writer or a per-occupant writer, chosen from occ_csv_file_as_one.
	 */
	private IOccDataWriter d_occDataWriters;
	private AOccDataWriterJson d_occDataWriterJson;

	private OccDataCumulativeWriterJson d_occDataCumulativeWriterJson;

	private OccParamsWriter d_occParamsWriter;
	private OccParamsWriterJson d_occParamsWriterJson;

	private AttractorWriter d_attrWriter;
	private AttractorWriterJson d_attrWriterJson;

	private OccTargetsWriter d_occTargetsWriter;
	private OccTargetsWriterJson d_occTargetsWriterJson;

	/**
	 * Created for every run, unlike most writers, which are optional.
	 */
	private DtWriter d_dtWriter;

	/** agents added since last frame written to occ params file */
	private transient List<OccAgent> d_addedAgents;

	/**
	 * Null when the KB has no density regions; being non-null also makes runSingleThread collect
	 * the Voronoi nodes those regions need.
	 */
	private MeasurementRegionWriter d_densityWriter;
	private MeasurementRegionWriterJson d_densityWriterJson;

	/**
	 * Null when construction failed; checkSnapshot then drops snapshot requests without writing
	 * anything.
	 */
	private SnapshotWriter d_snapshotWriter;

	private SocialDistanceTransientWriter d_sdTransWriter;
	private SocialDistanceTransientWriterJson d_sdTransWriterJson;
	private SocialDistanceAccumulatedWriter d_sdAccumWriter;
	private SocialDistanceAccumulatedWriterJson d_sdAccumWriterJson;

	private GroupInfoWriter d_groupInfoWriter;
	private GroupInfoWriterJson d_groupInfoWriterJson;

	private CombinedOutputWriterJson d_combinedOutputWriterJson;

	/**
	 * Makes sure the stuck report is printed once per stuck episode; the resume callback clears it
	 * so a later episode can print again.
	 */
	private AtomicBoolean d_stuckWritten;

	/**
	 * Timed callback
	 */
	private transient Runnable d_timedCallback;
	/**
	 * Interval in simulation seconds as measured by t(); positive infinity disables the callback.
	 */
	private transient double d_timedCallbackInterval;
	/**
	 * Simulation time of the last run of the callback, or of the last setTimedCallback call.
	 */
	private transient double d_timedCallbackLastInvoked;
	/**
	 * Pending-run flag. It is set by an elapsed interval, by scheduleCallbackNotification or by
	 * forceCallback, and cleared only after the callback has actually run.
	 */
	private transient AtomicBoolean d_notifyCallback;

	private transient PathfinderLM d_license;

	/** visualization window */
	transient GLWindow d_glView;

	/** yes, simulation is paused */
	private transient int d_paused;
	/** yes, simulation has been paused */
	private transient boolean d_enginePaused;
	/** yes, simulation should halt */
	private transient AtomicBoolean d_cancel;
	/** yes, simulation should end after the current step, as if it had finished */
	private transient AtomicBoolean d_stop;
	/** yes, save snapshot as soon as possible */
	private transient AtomicBoolean d_writeSnapshot;
	/** true after simulation has finished */
	private transient AtomicBoolean d_finished;

	/** Used to store and throw up any exception encountered when running asynchronously from the caller */
	private Throwable d_caughtException[] = {null};

	/** Contains profiling info */
	public static TimeAccum TIME_ACCUM;

	/** Next simulation times for vis, CSV and snapshot output and for the cycle breaker */
	private double d_nextPlotTime;
	/**
	 * Next simulation time for CSV and JSON interval output; infinity disables it.
	 */
	private double d_nextCSVPlotTime;
	/**
	 * Next simulation time for an interval snapshot; infinity disables it.
	 */
	private double d_nextSnapshotTime;
	/**
	 * Next simulation time for a cycle breaker update; infinity disables it.
	 */
	private double d_nextCbTime;
	/**
	 * Interval taken from CycleBreaker for the agents and sources present at construction.
	 */
	private double d_cbUpdateInterval;

	/**
	 * Either a real handler or a null handler; the loop calls it the same way in both cases.
	 */
	private transient ScriptHandler d_scripting;

	/**
	 * Prepares everything but starts nothing; runSingleThread ends the STARTUP profile section
	 * begun here. When show_vis is set, the window is created and one pause is taken, so the loop
	 * halts at its first step until resume() is called.
	 */
	public Engine(KB kb, Param param, TimeAccum accum)
			throws FileNotFoundException {
		d_license = new PathfinderLM();
		d_kb = kb;
		d_param = param;

		// A caller-supplied accumulator lets profiling continue across engines; otherwise a fresh
		// one is used.
		d_ticks = accum != null ? accum : new TimeAccum();

		// Static, so the engine constructed or deserialised last owns the global profile.
		TIME_ACCUM = d_ticks;
		d_ticks.begin("STARTUP");

		d_occAgents = d_kb.getAgents();
		d_camAgents = d_kb.getCameraAgents();

		d_simTime = BigDecimal.ZERO;
		// BigDecimal.valueOf goes through the double's decimal string, so a step of 0.025 stays
		// exactly 0.025; forty additions in updateTime then give exactly 1.000 instead of a
		// drifting binary sum.
		d_dt = BigDecimal.valueOf(d_param.dt_init);

		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_stop = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);

		d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history, d_kb);
		d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
		d_roomUsageWriter = new RoomUsageWriter(d_kb);
		d_doorUsageWriter = new DoorUsageWriter(d_kb);
		d_groupInfoWriter = new GroupInfoWriter(d_kb);
		d_stuckWritten = new AtomicBoolean(false);
		// if social distancing is enabled, setup the csv writers and shrink the edges
		if(d_kb.getParams().social_distance_csv_output) {
			double social_distance_value = d_kb.getParams().social_distance_value;
			d_kb.getMesh().shrinkInternalEdgesFromBoundary(Arrays.asList(0.1));
			d_sdTransWriter = new SocialDistanceTransientWriter(d_kb, 3.0);
			d_sdAccumWriter = new SocialDistanceAccumulatedWriter(d_kb, social_distance_value);
		}

		// A snapshot writer that fails to start is logged and disabled, and the run goes ahead
		// without snapshots.
		try {
			d_snapshotWriter = new SnapshotWriter(d_param.out_snapshot_base +
					".snapshot");
		}
		catch(SnapshotWriter$SnapshotWriterInitException e) {
			LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e.getCause());
			d_snapshotWriter = null;
		}
		
		d_occDataWriters = d_kb.getParams().occ_csv_file_as_one ?
				new OccDataWriterSingle(d_kb) :
					new OccDataWriterMultiple(d_kb);
		
		// The params writer being non-null also makes agentAdded queue every added agent.
		d_occParamsWriter = kb.getParams().write_occ_params_file ?
				new OccParamsWriter(kb) : null;

		d_attrWriter = AttractorWriter.isEnabled(kb) ?
				new AttractorWriter(kb) : null;

		d_occTargetsWriter = OccTargetsWriter.isEnabled(kb) ?
				new OccTargetsWriter(kb) : null;

		d_dtWriter = new DtWriter(kb);

		d_densityWriter = !d_kb.getDensityRegions().isEmpty() ?
				new MeasurementRegionWriter(d_param) : null;

		// JSON writers exist only when enable_json_output is set, and the run loop checks that
		// flag again before each JSON call.
		if (d_param.enable_json_output) {
			d_attrWriterJson = AttractorWriterJson.isWriterEnabled(kb) ?
					new AttractorWriterJson(kb) : null;

			d_doorUsageWriterJson = DoorUsageWriterJson.isWriterEnabled(kb) ?
					new DoorUsageWriterJson(kb) : null;

			d_groupInfoWriterJson = GroupInfoWriterJson.isWriterEnabled(kb) ?
					new GroupInfoWriterJson(kb) : null;

			d_densityWriterJson = MeasurementRegionWriterJson.isWriterEnabled(kb) ?
					new MeasurementRegionWriterJson(kb) : null;

			d_roomUsageWriterJson = RoomUsageWriterJson.isWriterEnabled(kb) ?
					new RoomUsageWriterJson(kb) : null;

			d_occTargetsWriterJson = OccTargetsWriterJson.isWriterEnabled(kb) ?
					new OccTargetsWriterJson(kb) : null;

			d_occDataCumulativeWriterJson = OccDataCumulativeWriterJson.isWriterEnabled(kb) ?
					new OccDataCumulativeWriterJson(kb) : null;

			// Left null when the JSON occupant data writer is disabled, so every later use checks
			// for null.
			if (AOccDataWriterJson.isWriterEnabled(kb)) {
				d_occDataWriterJson = d_param.occ_csv_file_as_one ?
						new OccDataWriterSingleJson(kb, true) :
							new OccDataWriterMultipleJson(kb);
			}

			d_occParamsWriterJson = OccParamsWriterJson.isWriterEnabled(kb) ?
					new OccParamsWriterJson(kb) : null;

			d_sdAccumWriterJson = SocialDistanceAccumulatedWriterJson.isWriterEnabled(kb) ?
					new SocialDistanceAccumulatedWriterJson(kb, d_param.social_distance_value) : null;

			d_sdTransWriterJson = SocialDistanceTransientWriterJson.isWriterEnabled(kb) ?
					new SocialDistanceTransientWriterJson(kb) : null;

			d_combinedOutputWriterJson = CombinedOutputWriterJson.isWriterEnabled(kb) ?
					new CombinedOutputWriterJson(kb) : null;
		}

		d_addedAgents = new ArrayList<>();
		// A non-positive interval becomes positive infinity, and since t() >= infinity is never
		// true that output never fires on its own schedule.
		d_nextPlotTime = d_param.dt_vis > 0 ? d_param.dt_vis : Double.POSITIVE_INFINITY;
		d_nextCSVPlotTime = d_param.dt_csv_data > 0 ? d_param.dt_csv_data : Double.POSITIVE_INFINITY;
		d_nextSnapshotTime = d_param.dt_snapshot > 0 ? d_param.dt_snapshot : Double.POSITIVE_INFINITY;

		d_cbUpdateInterval = CycleBreaker.getUpdateInterval(
				d_occAgents, d_kb.getOccSources());
		// The same rule applies here: an interval of zero or less never triggers the cycle
		// breaker.
		d_nextCbTime = d_cbUpdateInterval > 0 ? d_cbUpdateInterval : Double.POSITIVE_INFINITY;

		if(d_param.show_vis) {
			createVis();
			pause();
		}

		// Installs no callback with an infinite interval, which also records the current time as
		// the last invocation.
		setTimedCallback(Double.POSITIVE_INFINITY, null);
		d_notifyCallback = new AtomicBoolean(false);

		// A synchronized list; processOpQueue also locks it for the whole drain, so an add from
		// another thread waits until a running drain ends.
		d_opQueue = Collections.synchronizedList(new ArrayList<EngineOp>());

		d_ts = 0;

		// Scripts are optional; the null handler lets the loop invoke callbacks without checking.
		if(!d_kb.getScripts().isEmpty()) {
			d_scripting = new ScriptHandler(this, d_kb);
		} else {
			// no scripts, use a null script handler
			d_scripting = ScriptHandler.createNullHandler();
		}
	}

	/**
	 * Writes the results index files from the parameter paths; an IOException is logged and the
	 * simulation continues.
	 */
	private void writeResultsFile() {
		try {
			Param p = d_kb.getParams();
			PFRWriter.createResultsFiles(
				p.dir, p.input, p.out_results,
				p.out_occ_time_history, p.out_geom_time_history,
				p.imported_geom, p.views);
		}
		catch(IOException ex) {
			LOGGER.log(Level.SEVERE, ex.toString(), ex);
		}
	}

	/**
	 * Rebuilds transient state after loading a snapshot. Unlike the constructor it does not pause
	 * when vis is shown, and it always builds a full ScriptHandler. The timed callback is not
	 * restored, so none runs until setTimedCallback is called again.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		d_license = new PathfinderLM();

		d_paused = 0;
		d_enginePaused = false;
		d_cancel = new AtomicBoolean(false);
		d_stop = new AtomicBoolean(false);
		d_writeSnapshot = new AtomicBoolean(false);
		d_finished = new AtomicBoolean(false);

		if(d_param.show_vis) {
			createVis();
		}
		d_notifyCallback = new AtomicBoolean(false);
		d_addedAgents = new ArrayList<>();
		d_scripting = new ScriptHandler(this, d_kb);
		TIME_ACCUM = d_ticks;
	}

	/**
	 * Queues an agent for the output writers if it records a time history or if a params file is
	 * being written. The list is handed to the writers and cleared at the end of the current step.
	 */
	public void agentAdded(OccAgent agent) {
		if(0 < agent.getOcc().outputTimeHistory) {
			d_addedAgents.add(agent);
		} else if(d_occParamsWriter != null) {
			d_addedAgents.add(agent);
		}
	}

	/**
	 * Density fields are needed when the smooth_voronoi system property is set or when either
	 * density writer exists.
	 */
	public boolean hasDensityFields() {
		return (null != System.getProperty("smooth_voronoi"))
				|| d_densityWriter != null
				|| d_densityWriterJson != null;
	}

	/**
	 * Resets the last-invoked time to now, so the first run comes one full interval later; for
	 * example, interval 5 set at t=12 first fires at t>=17.
	 */
	public void setTimedCallback(double interval, Runnable cb) {
		d_timedCallback = cb;
		d_timedCallbackInterval = interval;
		d_timedCallbackLastInvoked = t();
	}

	/**
	 * Compares simulation time, not wall time, against the interval.
	 */
	private void checkTimedCallback() {
		if(t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
			d_notifyCallback.set(true);
			notifyTimedCallback();
		}
	}

	/**
	 * Runs only when a callback exists and a run is pending. With no callback installed the
	 * pending flag stays set.
	 */
	private void notifyTimedCallback() {
		if(d_timedCallback != null && d_notifyCallback.get()) {
			d_timedCallback.run();
			d_timedCallbackLastInvoked = t();
			d_notifyCallback.set(false);
		}
	}

	/**
	 * Runs the callback now, whatever the interval; used at pause, resume and the end of a run.
	 */
	private void forceCallback() {
		d_notifyCallback.set(true);
		notifyTimedCallback();
	}

	/**
	 * Only requests a snapshot; it is written at the next checkSnapshot, which runs at the end of
	 * a step when INCLUDE_SNAPSHOT is on, or on cancel.
	 */
	public void scheduleSnapshot() {
		d_writeSnapshot.set(true);
	}

	public GLWindow getGLView() {
		return d_glView;
	}

	/**
	 * Puts real node props on the KB so nodes can record values for display. On window close it
	 * queues an op so that NullProps are restored on the loop thread rather than on the event
	 * thread. It finishes by marking vis as shown and rendering once.
	 */
	private void createVis() {
		// visualization is enabled, add a nodes props
		d_kb.setProps(new Props());
		d_glView = new GLWindow("Debug", this);
		d_glView.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Uses the same monitor as the render consumer in updateVis, so a render never
				// sees the window half cleared.
				synchronized(Engine.this) {
					d_glView = null;
					d_param.show_vis = false;
				}
				pushOp(new EngineOp() {
					private static final long serialVersionUID = 1061188394302413939L;

					@Override
					public void run(Engine engine) {
						// remove the node props again
						d_kb.setProps(new NullProps());
					}
				});
			}
		});
		d_param.show_vis = true;
		updateVis();
	}

	/**
	 * Does nothing when vis is already shown; otherwise it builds the window and makes it visible.
	 */
	public synchronized void showVis() {
		if(d_param.show_vis) {
			return;
		}
		createVis();
		d_glView.setVisible(true);
	}

	public Param getParam() {
		return d_param;
	}

	/**
	 * Counts the KB's occupants, not the agent list the loop iterates.
	 */
	public int getAgentCount() {
		return d_kb.getOccs().size();
	}

	/**
	 * The resume lets a paused loop leave checkPause; checkCancel then writes any pending snapshot
	 * and throws CanceledException.
	 */
	public void cancel() {
		d_cancel.set(true);
		resume(); // resume so that we can quit the simulation
	}

	/**
	 * Ends the simulation after the current step; the outputs are finished as on a normal end.
	 */
	public void stop() {
		// Takes effect after the current step, when the loop ORs it into its shutdown test; the
		// normal end-of-run output still follows.
		d_stop.set(true);
		// Undoes one pause so a paused loop reaches the end of its step.
		if(isPaused())
			resume();
	}

	public boolean wasCanceled() {
		return d_cancel.get();
	}

	/**
	 * A pending snapshot is written before the exception, so a snapshot requested just before
	 * cancel is not lost.
	 */
	public void checkCancel() throws CanceledException {
		if(d_cancel.get()) {
			checkSnapshot();
			throw new CanceledException(this);
		}
	}

	public void pause() {
		pause(false);
	}

	/**
	 * Adds one to the pause counter. With wait set, the caller blocks on this monitor until
	 * checkPause's notifyAll reports that the loop has stopped; if the loop is already paused it
	 * returns at once. An interrupt is printed and the call returns.
	 */
	public synchronized void pause(boolean wait) {
		d_paused++;
		if(wait && d_paused > 0 && !d_enginePaused) {
			try {
				wait();
			}
			catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only lowers the counter. The paused loop polls with wait(100), so it notices within about
	 * 100 ms.
	 */
	public synchronized void resume() {
		d_paused--;
	}

	public synchronized boolean isPaused() {
		return d_paused > 0;
	}

	public void scheduleCallbackNotification() {
		d_notifyCallback.set(true);
	}

	/**
	 * Runs on the loop thread. While paused it keeps draining queued ops and pending callbacks;
	 * wait(100) releases the monitor so pause and resume calls from other threads can get in. The
	 * SIMULATION profile section is closed for the pause and reopened on resume, so paused time is
	 * not profiled.
	 */
	private synchronized void checkPause(Runnable pauseCb, Runnable resumeCb) {
		if(d_paused <= 0) {
			return;
		}
		LOGGER.info("paused");
		d_ticks.end("SIMULATION");
		d_enginePaused = true;

		pauseCb.run();
		notifyAll();

		while(d_paused > 0) {
			processOpQueue();
			notifyTimedCallback();
			try {
				wait(100);
			}
			catch(InterruptedException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}
		d_enginePaused = false;
		d_ticks.begin("SIMULATION");
		LOGGER.info("resume");
		resumeCb.run();
	}
	
	private List<EngineOp> d_opQueue;
	
	/**
	 * Path estimate workers are paused so their queues are not resized while ops change the KB.
	 * Ops run in insertion order, each under the queue lock, and each op is notified afterwards to
	 * release a pushOp(op, true) caller.
	 */
	private void processOpQueue() {
		/* prevent the path estimates queues from being resized while running operations from the op queue */
		getKB().getPathEstimates().pauseWorkers();
		synchronized (d_opQueue) {
			for(EngineOp op : d_opQueue) {
				op.run(this);
				synchronized(op) {
					op.notifyAll();
				}
			}
			d_opQueue.clear();
		}
		getKB().getPathEstimates().resumeWorkers();
	}
	
	public void pushOp(EngineOp op) {
		pushOp(op, false);
	}
	
	/**
	 * With wait set, the caller holds the op's monitor from before the add until wait() releases
	 * it, so the notifyAll in processOpQueue cannot happen first and be missed. Because only the
	 * loop thread drains the queue, calling this with wait set on that thread would block it. An
	 * interrupt returns early without waiting for the op.
	 */
	public void pushOp(final EngineOp op, boolean wait) {
		if (!wait) {
			d_opQueue.add(op);
			return;
		}
		synchronized(op) {
			d_opQueue.add(op);
			try {
				op.wait();
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * The inclusive headMap takes every event at or before now. Clearing the view removes those
	 * entries from the KB's map, so each event is queued once; with events at 1.0 and 2.0 and
	 * t=1.5, only the 1.0 event moves.
	 */
	private void processTimeBasedEvents() {
		NavigableMap<Double, EngineOp> nm = d_kb.getEvents().headMap(t(), true);
		d_opQueue.addAll(nm.values());
		nm.clear();
	}

	public boolean hasFutureTimeBasedEvents() {
		return !d_kb.getEvents().isEmpty();
	}

	/**
	 * Returns true on the first successful start and false after numRetries failures. A randomised
	 * sleep follows every failure, including the last.
	 */
	private boolean startLicenseServerWithRetry(final TeciProps props, int numRetries) {
		for (int i = 0; i < numRetries; ++i) {
			if (PathfinderLM.startFromPrefs(d_license, props)) {
				return true;
			}

			try {
				// Generate a random sleep time between 51ms and 150ms
				TimeUnit.MILLISECONDS.sleep(150 - new Random().nextInt(100));
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Records the calling thread as the engine thread for every engine in the JVM.
	 */
	public static synchronized void updateExecThreadId() {
		execThreadId = Thread.currentThread().getId();
	}

	public static synchronized boolean isExecThread() {
		return Thread.currentThread().getId() == execThreadId;
	}

	/**
	 * Returns at once; the work runs asynchronously. A CanceledException or RuntimeException,
	 * including license failures, is only logged. The cause of an ExecutionException, or any other
	 * Throwable such as a writer's IOException, is kept for throwCaughtExceptionIfPresent.
	 * finished is set before the final callback and meta post, so that last message reports
	 * FINISHED.
	 */
	public void run(final TeciProps prefsProps) {

		theUtil.runAsync(() -> {

			updateExecThreadId();

			// Clear any exceptions that may have been caught from a previous run.
			synchronized(d_caughtException){d_caughtException[0] = null;}

			final MetaUpdator metaUpdator = new MetaUpdator();
			try {
				final boolean ok = startLicenseServerWithRetry(prefsProps, 3);

				LOGGER.config(d_license.getDescription());

				if(!ok) {
					LOGGER.log(Level.WARNING, d_license.getLastError());
					throw new RuntimeException("Unable to start license manager.");
				}
				if(!d_license.isAuthorized()) {
					throw new RuntimeException("Unable to authorize license manager.");
				}

				runSingleThread(metaUpdator);
			}
			catch(CanceledException ex) {
					LOGGER.log(Level.SEVERE, "canceled");
					LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
			catch(ExecutionException ex) {
				synchronized(d_caughtException){d_caughtException[0] = ex.getCause();}
			}
			catch(RuntimeException ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
			catch(Throwable t) {
				synchronized(d_caughtException){d_caughtException[0] = t;}
			}
			finally {
				d_finished.set(true);
				try {
					forceCallback();
					metaUpdator.post(this);
				}
				catch(Throwable t) {
					LOGGER.log(Level.SEVERE, t.toString(), t);
				}
				d_license.closeLM();
			}
		});
	}

	/**
	 * Lets the shared density update blocks below throw the checked ExecutionException that the
	 * multi-threaded processing calls declare.
	 */
	interface ThrowingRunnable<T extends Exception> {
		void run() throws T;
	}

	public KB getKB() {
		return d_kb;
	}

	public boolean isFinished() {
		return d_finished.get();
	}

	/**
	 * Polls the finished flag at the given period, then rethrows any failure kept by run().
	 */
	public void waitUntilFinished(long millis)
			throws ExecutionException, FileNotFoundException {
		while(!isFinished()) try {
			Thread.sleep(millis);
		}
		catch(InterruptedException ex) {
			LOGGER.log(Level.SEVERE, ex.toString(), ex);
		}

		throwCaughtExceptionIfPresent();
	}

	/**
	 * A FileNotFoundException or ExecutionException is rethrown as it is, and anything else is
	 * wrapped in an ExecutionException. The stored failure is not cleared, so it is rethrown on
	 * every call until the next run() clears it.
	 */
	public void throwCaughtExceptionIfPresent() throws ExecutionException, FileNotFoundException {
		synchronized(d_caughtException) {
			Throwable t = d_caughtException[0];

			// Unwrap FileNotFoundExceptions
			if(t instanceof FileNotFoundException) {
				throw (FileNotFoundException)d_caughtException[0];
			}
			else if(t instanceof ExecutionException) {
				throw (ExecutionException)t;
			}
			else if(t!=null) {
				throw new ExecutionException(t);
			}

		}
	}

	/**
	 * Observable ignores notifyObservers unless setChanged was called first; observers are then
	 * called on this thread, normally the loop thread.
	 */
	final void postMessage(IPropertySet m) {
		setChanged();
		notifyObservers(m);
	}

	/**
	 * Synchronized so readers on other threads see the time written by updateTime.
	 */
	public synchronized double t() {
		return d_simTime.doubleValue();
	}

	/**
	 * Also copies the new time into the KB, so code that reads time from the KB sees the same
	 * value.
	 */
	private synchronized void updateTime(BigDecimal dt) {
		d_simTime = d_simTime.add(dt);
		d_kb.setCurrentSimTime(d_simTime.doubleValue());
	}

	public long getCurrentTimeStep() {
		return d_ts;
	}

	/**
	 * Reads the KB's dt, which the loop keeps in step with d_dt through setDt.
	 */
	public double getCurrentDt() {
		return d_kb.getDt();
	}

	public double getPreviousWallDt() {
		return d_wallDt;
	}

	/**
	 * A thread-count flag that is missing or 0 means using every available processor.
	 */
	public static int getNumProcThreads() {
		Integer numProcThreads = (Integer) Flags.NTHREADS.getValue();
		if (numProcThreads == null || numProcThreads == 0) {
			numProcThreads = Runtime.getRuntime().availableProcessors();
		}
		return numProcThreads;
	}

	/**
	 * Runs one full simulation on the calling thread. It opens the writers, then does first-step
	 * setup and writes headers if d_ts is 0, then loops until shutdown, then writes the final
	 * outputs and summaries. Writers are always closed and the KB always cleaned up in the finally
	 * block, even after cancel or abort.
	 */
	private void runSingleThread(MetaUpdator metaUpdator)
			throws CanceledException, ExecutionException, IOException {
		if (!d_license.isAuthorized()) {
			throw new RuntimeException("no license");
		}

		assert d_kb.isValid();

		// dt goes back to dt_init at the start of every run, so a run resumed from a snapshot does
		// not keep a realtime-adjusted step.
		d_dt = BigDecimal.valueOf(d_param.dt_init);
		d_kb.setDt(d_dt.doubleValue());

		final theTimer timer = new theTimer();
		double lastWall = 0.0;
		// Simulation time when this run started; realtime mode measures simulated time elapsed
		// since this point.
		final double t_step = t();
		// Simulated seconds credited when realtime mode has to stretch a step; added to simTime so
		// the lag is not carried forward.
		double lastGoodUpdate = 0.0;

		// Negative infinity makes the first step refresh the door queues.
		double nextDoorCacheUpdate = Double.NEGATIVE_INFINITY;

		// Measured in wall seconds, unlike the output times, which are simulation times.
		double nextMetaTime = d_param.dt_wall_meta;

		// A max_time of 0 means no limit.
		final double MAX_TIME = (d_param.max_time == 0) ? Double.POSITIVE_INFINITY : d_param.max_time;

		// Holds every opened writer for closing. If an open fails, those opened so far are closed
		// and the IOException is rethrown; otherwise the finally block at the end closes them.
		final List<Closeable> writers = new ArrayList<>();
		try {
			writers.add(d_occHistWriter);
			writers.add(d_geomHistWriter);

			d_roomUsageWriter.open(d_param);
			writers.add(d_roomUsageWriter);
			d_doorUsageWriter.open(d_param);
			writers.add(d_doorUsageWriter);
			d_occDataWriters.open(d_param);
			writers.add(d_occDataWriters);
			d_groupInfoWriter.open(d_param);
			writers.add(d_groupInfoWriter);
			if(d_sdTransWriter != null){
				d_sdTransWriter.open(d_param);
				writers.add(d_sdTransWriter);
			}
			if(d_sdAccumWriter != null){
				d_sdAccumWriter.open(d_param);
				writers.add(d_sdAccumWriter);
			}
			if(d_occParamsWriter != null) {
				d_occParamsWriter.open(d_param);
				writers.add(d_occParamsWriter);
			}
			
			if(d_attrWriter != null){
				d_attrWriter.open(d_param);
				writers.add(d_attrWriter);
			}

			if(d_occTargetsWriter != null){
				d_occTargetsWriter.open(d_param);
				writers.add(d_occTargetsWriter);
			}

			d_dtWriter.open(d_param);
			writers.add(d_dtWriter);

			if(d_densityWriter != null){
				d_densityWriter.open();
				writers.add(d_densityWriter);
			}

			// JSON writers are opened with the simulation time at which this run starts.
			if (d_param.enable_json_output) {
				if(d_attrWriterJson != null) {
					d_attrWriterJson.open(t_step, d_param);
					writers.add(d_attrWriterJson);
				}

				if(d_doorUsageWriterJson != null) {
					d_doorUsageWriterJson.open(t_step, d_param);
					writers.add(d_doorUsageWriterJson);
				}

				if(d_groupInfoWriterJson != null) {
					d_groupInfoWriterJson.open(t_step, d_param);
					writers.add(d_groupInfoWriterJson);
				}

				if(d_densityWriterJson != null) {
					d_densityWriterJson.open(t_step, d_param);
					writers.add(d_densityWriterJson);
				}

				if(d_roomUsageWriterJson != null) {
					d_roomUsageWriterJson.open(t_step, d_param);
					writers.add(d_roomUsageWriterJson);
				}

				if(d_occTargetsWriterJson != null) {
					d_occTargetsWriterJson.open(t_step, d_param);
					writers.add(d_occTargetsWriterJson);
				}

				if(d_occDataCumulativeWriterJson != null) {
					d_occDataCumulativeWriterJson.open(t_step, d_param);
					writers.add(d_occDataCumulativeWriterJson);
				}

				if(d_occDataWriterJson != null) {
					d_occDataWriterJson.open(t_step, d_param);
					writers.add(d_occDataWriterJson);
				}

				if(d_occParamsWriterJson != null) {
					d_occParamsWriterJson.open(t_step, d_param);
					writers.add(d_occParamsWriterJson);
				}

				if (d_sdAccumWriterJson != null) {
					d_sdAccumWriterJson.open(t_step, d_param);
					writers.add(d_sdAccumWriterJson);
				}
				
				if (d_sdTransWriterJson != null) {
					d_sdTransWriterJson.open(t_step, d_param);
					writers.add(d_sdTransWriterJson);
				}
				
				if (d_combinedOutputWriterJson != null) {
					d_combinedOutputWriterJson.open(t_step, d_param);
					writers.add(d_combinedOutputWriterJson);
				}
			}

		} catch (IOException e) {
			for (final Closeable c : writers) {
				Output.close(c);
			}
			throw e;
		}

		// Removes any stuck report left by an earlier run before this one starts.
		StuckWriter.deleteStuck(d_kb);

		final MTProcessor mt = new MTProcessor(getNumProcThreads(), MTProcessor.Schedule.GUIDED, d_kb.getThreadPool());
		LOGGER.info(String.format("using %s threads", getNumProcThreads()));

		// Agents that report done are skipped by every per-agent pass that uses this predicate.
		Predicate<OccAgent> updatePred = (a) -> !a.isDone();

		// Filled only when the density CSV writer exists. The field update uses every node when
		// smooth_voronoi is set and only these nodes otherwise.
		List<ANode> densityNodes = new ArrayList<>();
		// Enables the extra assisted-evacuation pre-move pass when the KB has at least one team.
		boolean useAssistedEvac = d_kb.getAssistedEvacTeams() != null && !d_kb.getAssistedEvacTeams().isEmpty();
		boolean smoothVoronoi = null != System.getProperty("smooth_voronoi");

		try{
			//region Shared runnables
			final ThrowingRunnable<ExecutionException> updateFields = () -> {
				d_ticks.begin("UPDATE DENSITY FIELD");
				if (smoothVoronoi) {
					mt.process(MTProcessor.Schedule.DYNAMIC, d_kb.getNodes(), (n) -> n.updateDensityField(d_kb));
				} else {
					mt.process(MTProcessor.Schedule.DYNAMIC, densityNodes, (n) -> n.updateDensityField(d_kb));
				}
				d_ticks.end("UPDATE DENSITY FIELD");
			};
			final ThrowingRunnable<ExecutionException> updateRegions = () -> {
				d_ticks.begin("UPDATE DENSITY REGIONS");
				mt.process(MTProcessor.Schedule.DYNAMIC, d_kb.getDensityRegions(), (r) -> r.update(d_kb));
				d_ticks.end("UPDATE DENSITY REGIONS");
			};
			//endregion

			d_ticks.end("STARTUP");
			d_ticks.begin("SIMULATION");

			// The identity set drops a node shared by several regions while keeping the order in
			// which nodes were first found.
			if (d_densityWriter != null) {
				//Need to know which voronoi cells need to have values calculated for measurement regions
				LinkedIdentityHashSet<ANode> nodesSet = new LinkedIdentityHashSet<>();
				for (MeasurementRegion mr : d_kb.getDensityRegions()) {
					mr.getNodes(d_kb, nodesSet::add);
				}

				densityNodes.addAll(nodesSet);
			}

			// A fresh run has d_ts of 0. An engine loaded from a snapshot has already stepped, so
			// it skips setup, headers and the initial frame and goes straight to the loop.
			if(d_ts == 0) {

				timer.reset();

				// if we are not starting from a loaded snapshot then do some 
				// initial setup
				boolean isError = false;
				// Any queueing door with a positive area aborts the run before setup; the finally
				// block still closes writers and cleans up the KB.
				if (d_kb.hasQueueingDoors()) {
					List<ANode> thickDoors = new ArrayList<>();
					for (final ANode dn : d_kb.getQueuingDoors()) {
						if (0.0 < dn.getArea()) {
							thickDoors.add(dn);
							isError = true;
						}
					}
					if (!thickDoors.isEmpty()) {
						LOGGER.log(Level.WARNING, "Fatal Error - Thick Doors");
						for (ANode n : thickDoors) {
							LOGGER.log(Level.FINER, n.name);
						}
						isError = true;
					}
				}
				if (isError) {
					LOGGER.log(Level.WARNING, "Simulation Aborted");
					return;
				}

				// Meshes are trimmed first. Events due at t=0 and queued ops run next, then
				// scripts are initialised, and only then are trimmed meshes updated and path
				// estimates initialised.
				d_ticks.begin("SHRINK INTERNAL EDGES");
				d_kb.trimMeshes(d_param.max_trim_error);
				d_ticks.end("SHRINK INTERNAL EDGES");
				d_ticks.begin("SCRIPT");
				processTimeBasedEvents();
				processOpQueue();
				for(String path : d_kb.getScripts()) {
					d_scripting.init(path);
				}
				d_ticks.end("SCRIPT");

				d_ticks.begin("UPDATE TRIMMED EDGES");
				d_kb.updateTrimmedMeshes();
				d_ticks.end("UPDATE TRIMMED EDGES");

				d_ticks.begin("INIT");
				d_kb.getPathEstimates().init();

				for(OccGroup g : d_kb.getOccupantGroups()) {
					g.update(d_kb);
				}

				// Path estimate workers are paused during agent initialisation, as they are around
				// the other multi-threaded agent passes.
				d_kb.getPathEstimates().pauseWorkers();
				// Synchronized because agent initialisation runs on many threads; agents that fail
				// to initialise are removed together afterwards.
				final Set<OccAgent> invalidAgents = Collections.synchronizedSet(new LinkedHashSet<OccAgent>());
				mt.process(MTProcessor.Schedule.DYNAMIC, d_kb.getAgents(), updatePred, (a) -> {
					if(!a.init(d_kb, d_kb.getParams())) {
						invalidAgents.add(a);
					}
				});
				d_kb.getPathEstimates().resumeWorkers();
				
				// Done under the engine monitor, the same lock used by t(), pause and the vis
				// code.
				synchronized(this) {
					d_kb.invalidateAgents(invalidAgents);
				}

				for(CameraAgent ca : d_camAgents) {
					ca.init(d_kb, d_param);
				}

				// Overlap checks run only with both collision handling and reactive steering.
				// Occupants already reported as overlapping boundaries are removed from the second
				// list so none is reported twice.
				if (d_param.handle_collisions && d_param.reactive_steering) {
					List<Occupant> b = d_kb.getInvalidOccs(d_kb.getOccs(), true, false);
					if(0 < b.size()) {
						LOGGER.warning(String.format("%d Occupants overlap boundaries%n", b.size()));

						List<String> l = new ArrayList<>();
						for(Occupant o : b) {
							l.add(o.name);
							// Names are logged in batches: a batch is flushed once it holds 8
							// names. For 10 names that gives one line of 8 names and a final line
							// of 2.
							if(7 < l.size()) {
								LOGGER.log(Level.FINER, l.toString());
								l.clear();
							}
						}
						LOGGER.log(Level.FINER, l.toString());
					}
					List<Occupant> o = d_kb.getInvalidOccs(d_kb.getOccs(), false, true);
					o.removeAll(b);
					if(0 < o.size()) {
						LOGGER.warning(String.format("%d Overlapping Occupants%n", o.size()));

						List<String> l = new ArrayList<>();
						for(Occupant p : o) {
							l.add(p.name);
							if(7 < l.size()) {
								LOGGER.log(Level.FINER, l.toString());
								l.clear();
							}
						}
						LOGGER.log(Level.FINER, l.toString());
					}
				}

				// Update node props
				d_ticks.end("INIT");
				d_ticks.begin("UPDATE NODES");
				// Node occupant counts must be current before the initial frame is written.
				mt.process(d_kb.getNodes(), (n) -> n.updateOccupantCounts(d_kb));
				d_ticks.end("UPDATE NODES");

				// print write headers and print initial state
				d_nextPlotTime = 0;
				writeResultsFile();
				// Density fields and regions are updated before the initial frame so the density
				// output at time 0 has values.
				updateFields.run();
				updateRegions.run();

				d_ticks.begin("WRITE OUTPUT");
				
				d_occHistWriter.writeHeader(d_kb);
				d_geomHistWriter.writeHeader(d_kb);
				d_roomUsageWriter.writeHeader();
				d_doorUsageWriter.writeHeader();
				d_occDataWriters.writeHeader();
				d_groupInfoWriter.writeHeader();

				if(d_sdTransWriter != null) {
					d_sdTransWriter.writeHeader();
				}

				if(d_sdAccumWriter != null) {
					d_sdAccumWriter.writeHeader();
				}
				if(d_occParamsWriter != null) {
					d_occParamsWriter.writeHeader();
				}
				if(d_attrWriter != null) {
					d_attrWriter.writeHeader(d_kb);
				}
				if(d_occTargetsWriter != null) {
					d_occTargetsWriter.writeHeader(d_kb);
				}
				d_dtWriter.writeHeader(d_kb);
				if(d_densityWriter != null){
					d_densityWriter.writeHeader(d_kb);
				}

				// The initial frames record the state at the starting time, before any step runs.
				d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
				d_geomHistWriter.writeFrame(d_kb, t());
				d_roomUsageWriter.writeFrame(t());
				if(d_sdTransWriter != null) {
					d_sdTransWriter.writeFrame(t());
				}
				d_doorUsageWriter.writeFrame(t());
				d_occDataWriters.writeFrame(t(), false);
				d_groupInfoWriter.writeFrame(t());
				if(d_occParamsWriter != null) {
					d_occParamsWriter.init(t());
				}

				if(d_densityWriter != null){
					d_densityWriter.writeFrame(d_kb, t());
				}

				d_kb.getOccEnvData().update(d_kb, t());

				if (d_param.enable_json_output) {
					if(d_attrWriterJson != null) {
						d_attrWriterJson.writeFrame(t());
					}

					if(d_doorUsageWriterJson != null) {
						d_doorUsageWriterJson.writeFrame(t());
					}

					if(d_groupInfoWriterJson != null) {
						d_groupInfoWriterJson.writeFrame(t());
					}

					if(d_densityWriterJson != null) {
						d_densityWriterJson.writeFrame(t());
					}

					if(d_roomUsageWriterJson != null) {
						d_roomUsageWriterJson.writeFrame(t());
					}

					if(d_occDataWriterJson != null) {
						d_occDataWriterJson.writeFrame(t(), false);
					}

					if(d_occParamsWriterJson != null) {
						d_occParamsWriterJson.init(t());
					}

					if (d_sdTransWriterJson != null) {
						d_sdTransWriterJson.writeFrame(t());
					}
				}

				d_ticks.end("WRITE OUTPUT");

				// Setup wall time counts toward the meta wall time, but realtime mode subtracts it
				// so setup is not treated as lag.
				lastWall = timer.curr();
				metaUpdator.addWallTime(lastWall);
			}
			d_kb.setCurrentSimTime(t());

			// show visualization
			if(d_param.show_vis) {
				d_glView.setVisible(true);
			}
			updateVis();

			// Tells a fresh start apart from a run resumed from a snapshot.
			final String msg = d_ts == 0 ?
					"SIMULATION BEGIN" :
					String.format("SIMULATION RESUME from t=%g", t());
			LOGGER.log(Level.FINE, msg);

			d_ticks.begin("CALLBACK");
			checkTimedCallback();
			d_ticks.end("CALLBACK");

			// On resume, the callback runs and a meta message is posted. Unless a cancel is
			// pending, the stuck report is removed and the flag reset so it can be printed again.
			final Runnable resumeCb = () -> {
				forceCallback();
				metaUpdator.post(this);

				if(!d_cancel.get()) {
					StuckWriter.deleteStuck(d_kb);
					d_stuckWritten.set(false);
				}

			};

			// On pause, observers and the callback get an up-to-date state right away.
			final Runnable pauseCb = () -> {
				forceCallback();
				metaUpdator.post(this);
			};

			if (System.getProperty("ex_print_occupant_params") != null)
			{
				pushOp(new EngineOp$DumpAgentsTsv());
			}
			
			
			// && binds before ||, so the run ends before its first step when there are no agents
			// and all sources are finished, or when the start time is already past MAX_TIME.
			// Unlike the check inside the loop, this one ignores shutdown_empty.
			boolean shutdown = d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished() || t() > MAX_TIME;

			while(!shutdown) {
				// The step counter goes up before the pause and cancel checks, so a step
				// interrupted by cancel is still counted.
				d_ts++;
				checkPause(pauseCb, resumeCb);
				checkCancel();

				// An optional fixed delay per step, in milliseconds, for slowing the run down.
				if(d_param.slower > 0) {
					try {
						Thread.sleep(d_param.slower);
					}
					catch(Throwable ex) {
						LOGGER.log(Level.SEVERE, ex.toString(), ex);
					}
				}

				timer.reset();

				// Per-step caches are cleared before anything reads them in this step.
				d_kb.clearPerTimeStepCaches();

				// Read once per step; a dt changed by realtime mode at the end of the step applies
				// from the next step on.
				double dt = d_kb.getDt();

				d_ticks.begin("UPDATE OCC SOURCES");
				for(OccSource source : d_kb.getOccSources()){
					source.update(this, dt);
				}
				d_ticks.end("UPDATE OCC SOURCES");
				d_ticks.begin("UPDATE OCC GROUPS");
				for(OccGroupType t : d_kb.getOccupantGroupTypes()) {
					t.update(d_kb);
				}
				for(OccGroup g : d_kb.getOccupantGroups()) {
					g.update(d_kb);
				}
				d_ticks.end("UPDATE OCC GROUPS");

				// Due events and queued ops run before the onUpdate script callbacks, so scripts
				// see their effects in the same step.
				d_ticks.begin("SCRIPT");
				processTimeBasedEvents();
				processOpQueue();
				d_scripting.invokeCallbacks("onUpdate");
				d_ticks.end("SCRIPT");

				d_ticks.begin("UPDATE TRIMMED EDGES");
				d_kb.updateTrimmedMeshes();
				d_ticks.end("UPDATE TRIMMED EDGES");

				d_ticks.begin("UPDATE AE TEAMS");
				mt.process(MTProcessor.Schedule.DYNAMIC, d_kb.getAssistedEvacTeams(), team -> team.update(d_kb));
				d_ticks.end("UPDATE AE TEAMS");

				d_ticks.begin("UPDATE OCCTARGET RESERVATIONS");
				d_kb.getOccTargets().resolveReservations(d_kb);
				d_ticks.end("UPDATE OCCTARGET RESERVATIONS");

				if(d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					d_kb.updateOccFinder(dt);
					d_ticks.end("UPDATE OCC FINDER");
				}

				// Refreshes when the scheduled time is at or before now, within 1e-6 tolerance,
				// then schedules the next refresh one door_queue_update_interval later.
				if (theUtil.le(nextDoorCacheUpdate, t(), 1.0e-6)) {
					d_kb.getPathEstimates().updateDoorQueues();
					nextDoorCacheUpdate = t() + d_param.door_queue_update_interval;
				}

				/* agent collection is mutated by agentAdded() OccSource callbacks*/
				int size0 = d_addedAgents.size();
				// Agents added since the last step are appended to the params file before they
				// move.
				if(!d_addedAgents.isEmpty() && d_occParamsWriter != null) {
					d_ticks.begin("WRITE OUTPUT");
					d_occParamsWriter.addOccs(t(), d_addedAgents);
					if (d_param.enable_json_output &&  d_occParamsWriterJson != null) {
						d_occParamsWriterJson.addOccs(t(), d_addedAgents);
					}

					d_ticks.end("WRITE OUTPUT");
				}

				d_ticks.begin("STEERING CALC");
				// Workers stay paused through the whole pre-move stage, including the
				// assisted-evacuation pass.
				d_kb.getPathEstimates().pauseWorkers();
				mt.process(MTProcessor.Schedule.DYNAMIC, d_kb.getAgents(), updatePred, (a) ->
				{
					a.preMove(d_kb, d_kb.getParams(), d_kb.getDt());
				});

				// Called in its own separate operation, after a pre-move has been called on all agents.
				if (useAssistedEvac) {
					mt.process(MTProcessor.Schedule.DYNAMIC, d_kb.getAgents(), updatePred, (a) ->
					{
						a.getAssistedEvacClientModule().ifPresent((c) -> c.preMoveAssistedEvacClients(d_kb));
					});
				}
				d_kb.getPathEstimates().resumeWorkers();

				for(CameraAgent ca : d_camAgents) {
					ca.preMove(d_kb, d_param, dt);
				}
				d_ticks.end("STEERING CALC");

				d_ticks.begin("UPDATE LOCATION");

				// Movement runs only after every agent has finished its pre-move, so steering
				// decisions are based on positions from before this step.
				mt.process(d_kb.getAgents(), updatePred, (a) ->
				{
					a.update(d_kb, d_kb.getParams(), d_kb.getDt());
				});
				for(CameraAgent ca : d_camAgents) {
					ca.update(d_kb, d_param, dt);
				}
				d_ticks.end("UPDATE LOCATION");

				d_ticks.begin("UPDATE NODES");
				mt.process(d_kb.getNodes(), (n) -> n.updateOccupantCounts(d_kb));
				d_ticks.end("UPDATE NODES");

				d_ticks.begin("UPDATE DOORS");
				d_kb.updateDoors(dt);
				d_ticks.end("UPDATE DOORS");

				d_ticks.begin("UPDATE ELEVATORS");
				d_kb.getElevatorModel().update(d_kb);
				d_ticks.end("UPDATE ELEVATORS");

				d_ticks.begin("UPDATE SUBUNITS");
				d_kb.updateBaseQueues(dt);
				d_ticks.end("UPDATE SUBUNITS");

				// Advances by one interval per update. With interval 2, updates fall at t>=2, 4,
				// 6, and a jump past several marks catches up one update per step.
				if(d_nextCbTime <= t()) {
					d_ticks.begin("CYCLE BREAKER");
					d_kb.getCycleBreaker().update(d_kb, dt, d_occAgents);
					d_ticks.end("CYCLE BREAKER");
					d_nextCbTime += d_cbUpdateInterval;
				}

				d_ticks.begin("UPDATE AI");
				mt.process(d_kb.getAgents(), updatePred, (a) -> a.getAiCore().update(this, d_kb, a));
				d_ticks.end("UPDATE AI");

				d_ticks.begin("UPDATE ATTRACTORS");
				d_kb.updateDynamicAttractors();
				d_ticks.end("UPDATE ATTRACTORS");
				
				// Time advances by the engine's d_dt, which matches the dt the KB gave the agents
				// because setDt always follows a change to d_dt.
				updateTime(d_dt);
				// Shutdown becomes true when empty shutdown is enabled and nothing is left, when
				// time passes MAX_TIME, or when stop() was called; the rest of this step,
				// including its output, still runs.
				shutdown |= d_param.shutdown_empty && d_occAgents.isEmpty() && d_kb.checkOccSourcesFinished();
				shutdown |= MAX_TIME < t();
				shutdown |= d_stop.get();

				d_ticks.begin("CALLBACK");
				checkTimedCallback();
				d_ticks.end("CALLBACK");

				d_kb.getOccEnvData().update(d_kb, t());

				// Finished agents leave the collision finder so later steps do not collide with
				// them.
				if(d_param.handle_collisions) {
					d_ticks.begin("UPDATE OCC FINDER");
					for(OccAgent a : d_occAgents) {
						if(a.isDone()) {
							d_kb.getOccFinder().remove(a);
						}
					}
					d_ticks.end("UPDATE OCC FINDER");
				}

				// With smooth_voronoi, fields update every step; otherwise fields and regions
				// update only on steps that write CSV output.
				if(smoothVoronoi || t() >= d_nextCSVPlotTime){
					updateFields.run();
				}
				if(t() >= d_nextCSVPlotTime) {
					updateRegions.run();
				}

				// update vis
				updateVis();
				d_ticks.begin("WRITE OUTPUT");
				// The accumulated social distance data is updated every step, but written only at
				// the end of the run.
				if(d_sdAccumWriter != null){
					d_sdAccumWriter.update(false);
				}
				if(d_sdAccumWriterJson != null && d_param.enable_json_output) {
					d_sdAccumWriterJson.update(false);
				}
				// write current state to file
				if(t() >= d_nextPlotTime || shutdown) {
					d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
					d_nextPlotTime += d_param.dt_vis;
					{
						// Finished agents are pruned only on visualisation steps, after their last
						// frame has been written.
						synchronized(this) {
							// Remove finished agents from partitioning structures
							d_kb.pruneFinishedAgents();
						}
					}
					d_geomHistWriter.writeFrame(d_kb, t());
				}

				if(t() >= d_nextCSVPlotTime) {
					d_roomUsageWriter.writeFrame(t());
					d_doorUsageWriter.writeFrame(t());
					if(d_sdTransWriter != null){
						d_sdTransWriter.writeFrame(t());
					}
					d_occDataWriters.writeFrame(t(), true);
					d_groupInfoWriter.writeFrame(t());
					if(d_densityWriter != null){
						d_densityWriter.writeFrame(d_kb, t());
					}
					if(d_attrWriter != null){
						d_attrWriter.writeFrame(d_kb, t());
					}
					if(d_occTargetsWriter != null) {
						d_occTargetsWriter.writeFrame(d_kb, t());
					}
					d_dtWriter.writeFrame(d_kb, t());

					// Like the vis time, this moves by a single interval per write.
					d_nextCSVPlotTime += d_param.dt_csv_data;

					if (d_param.enable_json_output) {
						if(d_attrWriterJson != null) {
							d_attrWriterJson.writeFrame(t());
						}

						if(d_doorUsageWriterJson != null) {
							d_doorUsageWriterJson.writeFrame(t());
						}

						if(d_groupInfoWriterJson != null) {
							d_groupInfoWriterJson.writeFrame(t());
						}

						if(d_densityWriterJson != null) {
							d_densityWriterJson.writeFrame(t());
						}

						if(d_roomUsageWriterJson != null) {
							d_roomUsageWriterJson.writeFrame(t());
						}

						if(d_occTargetsWriterJson != null) {
							d_occTargetsWriterJson.writeFrame(t());
						}

						if(d_occDataWriterJson != null) {
							d_occDataWriterJson.writeFrame(t(), true);
						}
						if (d_sdTransWriterJson != null) {
							d_sdTransWriterJson.writeFrame(t());
						}
					}
				}

				// Every step passes the newly added agents to the occupant data writers, even when
				// no CSV frame was written.
				if (d_param.enable_json_output && d_occDataWriterJson != null) {
					d_occDataWriterJson.addAgents(t(), d_addedAgents);
				}
				d_occDataWriters.addAgents(t(), d_addedAgents);

				// If a writer added agents during output, they have missed the params file; this
				// is reported before the list is cleared.
				int size1 = d_addedAgents.size();
				assert size1 == size0;
				if(size1 != size0) {
					LOGGER.log(Level.WARNING, () -> String.format("%d agents were added after recording parameters and will be missing from params file.", size1 - size0));
				}

				d_addedAgents.clear();

				d_ticks.end("WRITE OUTPUT");

				// write SNAPSHOT
				if(SystemProps.get(InfernoPrefs.INCLUDE_SNAPSHOT)) {
					d_ticks.begin("WRITE SNAPSHOT");
					if(t() >= d_nextSnapshotTime) {
						d_writeSnapshot.set(true);
						do {
							d_nextSnapshotTime += d_param.dt_snapshot;
						} while(d_nextSnapshotTime < t());
					}
					checkSnapshot();
					d_ticks.end("WRITE SNAPSHOT");
				}

				// Total wall time so far, including this step. Meta messages go out every
				// dt_wall_meta wall seconds and on the final step, and the stuck report is printed
				// only on the first message that reports stuck.
				final double tt = metaUpdator.totTime[0] + timer.curr();
				if(tt >= nextMetaTime || shutdown) {
					final IPropertySet meta = metaUpdator.mkMetaMap(this, timer.curr());
					if((Boolean) meta.get(META_STUCK_STATUS) && !d_stuckWritten.getAndSet(true)) {
						d_ticks.begin("WRITE STUCK");
						StuckWriter.printStuck(d_kb);
						d_ticks.end("WRITE STUCK");
					}
					postMessage(meta);
					nextMetaTime = tt + d_param.dt_wall_meta;
				}

				// Keeps simulated time in step with wall time. If the run is ahead of wall time,
				// it sleeps the difference and uses max(dt_init, step wall time) as the next dt.
				// If it is behind, the next dt becomes min(0.2, step wall time), and any overrun
				// beyond the old dt is added to lastGoodUpdate. For example, a 0.3 s step with dt
				// 0.025 gives dt 0.2 and a credit of 0.275. A difference within 1e-6 leaves dt
				// unchanged.
				if(d_param.realtime) {
					final double simTime = (t() - t_step) + lastGoodUpdate;
					final double realTime = timer.curr();
					d_wallDt = realTime;
					final double totalWallTime = metaUpdator.totTime[0] - lastWall + realTime;
					int c = theUtil.compare(totalWallTime, simTime, 1.0e-6);

					if (c < 0) // simTime > wallTime -> wait (slow down)
					{
						// Only reached when simTime exceeds totalWallTime, so the wait passed to
						// split is positive.
						final WaitTime w = split(simTime - totalWallTime);

						d_ticks.begin("REALTIME CORRECTION");
						synchronized(this) {
							try{
								wait(w.millis, w.nanos);
							}
							catch(InterruptedException ex) {
								LOGGER.log(Level.SEVERE, ex.toString(), ex);
							}
						}
						d_ticks.end("REALTIME CORRECTION");

						d_dt = BigDecimal.valueOf(Math.max(d_param.dt_init, realTime)); // as slow as possible but if realTime > slower than that, follow realtime
					}
					else if (c > 0) // wallTime > simTime -> catch up
					{
						double nextDt = Math.min(0.2, realTime);
						if (realTime > d_dt.doubleValue()) {
							lastGoodUpdate += realTime - d_dt.doubleValue();
						}
						d_dt = BigDecimal.valueOf(nextDt); // as fast as possible
					}
					d_kb.setDt(d_dt.doubleValue());
				}
				// Adds this step's wall time to the meta total, which the next step's realtime
				// comparison uses.
				metaUpdator.addWallTime(timer.curr());
			}
			LOGGER.fine("SIMULATION END");

			d_ticks.begin("SCRIPT");
			d_scripting.invokeCallbacks("onExit");
			d_ticks.end("SCRIPT");

			// Regions are updated once more so the final density output reflects the last state.
			updateRegions.run();

			d_ticks.begin("WRITE OUTPUT");
			// Final frames are written whatever the interval schedule, so every output ends at the
			// last simulated time.
			d_roomUsageWriter.writeFrame(t());
			d_doorUsageWriter.writeFrame(t());
			d_groupInfoWriter.writeFrame(t());
			if(d_sdTransWriter != null){
				d_sdTransWriter.writeFrame(t());
			}
			if(d_sdAccumWriter != null){
				d_sdAccumWriter.update(true);
				d_sdAccumWriter.writeOuptut();
			}
			if(d_attrWriter != null){
				d_attrWriter.writeFrame(d_kb, t());
			}
			if(d_occTargetsWriter != null) {
				d_occTargetsWriter.writeFrame(d_kb, t());
			}
			d_dtWriter.writeFrame(d_kb, t());
			d_occDataWriters.writeFrame(t(), false);
			if(d_densityWriter != null){
				d_densityWriter.writeFrame(d_kb, t());
			}

			// The summary outputs are collected rather than thrown one by one, so each is
			// attempted even if an earlier one fails. All failures but the last are logged, and
			// the last is rethrown.
			List<Exception> writeErrors = new ArrayList<Exception>();

			if (d_param.enable_json_output) {
				if(d_attrWriterJson != null) {
					d_attrWriterJson.writeFrame(t());
				}
				// Consolidation of JSON output is skipped if a cancel was requested by the time
				// this part runs.
				if (d_attrWriterJson != null && !d_cancel.get()) {
					d_attrWriterJson.consolidate();
				}

				if(d_doorUsageWriterJson != null) {
					d_doorUsageWriterJson.writeFrame(t());
				}
				if (d_doorUsageWriterJson != null && !d_cancel.get()) {
					d_doorUsageWriterJson.consolidate();
				}

				if(d_groupInfoWriterJson != null) {
					d_groupInfoWriterJson.writeFrame(t());
				}
				if (d_groupInfoWriterJson != null && !d_cancel.get()) {
					d_groupInfoWriterJson.consolidate();
				}

				if(d_densityWriterJson != null) {
					d_densityWriterJson.writeFrame(t());
				}
				if (d_densityWriterJson != null && !d_cancel.get()) {
					d_densityWriterJson.consolidate();
				}

				if(d_roomUsageWriterJson != null) {
					d_roomUsageWriterJson.writeFrame(t());
				}
				if (d_roomUsageWriterJson != null && !d_cancel.get()) {
					d_roomUsageWriterJson.consolidate();
				}

				if(d_occTargetsWriterJson != null) {
					d_occTargetsWriterJson.writeFrame(t());
				}
				if (d_occTargetsWriterJson != null && !d_cancel.get()) {
					d_occTargetsWriterJson.consolidate();
				}

				if(d_occDataCumulativeWriterJson != null) {
					d_occDataCumulativeWriterJson.writeFrame(t());
				}

				if(d_occDataWriterJson != null) {
					d_occDataWriterJson.writeFrame(t(), false);
				}
				if (d_occDataWriterJson != null && !d_cancel.get()) {
					d_occDataWriterJson.consolidate();
				}

				if (d_occParamsWriterJson != null && !d_cancel.get()) {
					d_occParamsWriterJson.consolidate();
				}

				if (d_sdAccumWriterJson != null) {
					d_sdAccumWriterJson.update(true);
					d_sdAccumWriterJson.writeFrame(t());
				}

				if (d_sdTransWriterJson != null) {
					d_sdTransWriterJson.writeFrame(t());
				}

				if (d_sdTransWriterJson != null && !d_cancel.get()) {
					d_sdTransWriterJson.consolidate();
				}

				if (d_combinedOutputWriterJson != null) {
					d_combinedOutputWriterJson.consolidate();
				}
			}

			try {
				SummaryWriter.printSummary(d_kb, d_ticks);
			} catch (FileNotFoundException ex) {
				writeErrors.add(ex);
			}

			try {
				SummaryWriter.logSummary(LOGGER, d_kb, d_ticks);
			} catch (FileNotFoundException ex) {
				writeErrors.add(ex);
			}

			try {
				SummaryWriter.printSummaryJson(d_kb, d_ticks);
			} catch (FileNotFoundException ex) {
				writeErrors.add(ex);
			}


			try (CSVWriter writer = OccDataCumulativeWriter.open(d_param)) {
				OccDataCumulativeWriter.write(writer, d_kb, d_kb.getOccStats());
			} catch (FileNotFoundException ex) {
				writeErrors.add(ex);
			}

			d_ticks.end("WRITE OUTPUT");
			d_ticks.end("SIMULATION");

			if (SystemProps.get(InfernoPrefs.INCLUDE_POUT)) {
				try (PrintStream out = Output.openTxtStream(d_param.out_performance)) {
					printPerformance(out);
				} catch (FileNotFoundException ex) {
					writeErrors.add(ex);
				}
			}

			// The stuck check here may re-evaluate progress; if the run is not stuck at the end,
			// the stuck report is removed.
			if(!metaUpdator.stuckChecker.isStuck(this)) {
				StuckWriter.deleteStuck(d_kb);
			}

			if (!writeErrors.isEmpty()) {
				d_param.out.flush();
				for (int i = 0; i < writeErrors.size() - 1; ++i) {
					final Exception e = writeErrors.get(i);
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
				throw (FileNotFoundException) writeErrors.get(writeErrors.size() - 1);
			}
		}

		catch(CanceledException ex) {
			throw ex;
		}

		catch(IOException ex) {
			// IOExceptions raised in the body are logged here rather than passed up to run().
			LOGGER.log(Level.SEVERE, ex.toString(), ex);
		}
		finally {
			// Every writer opened at the start is closed and the KB cleaned up, whether the run
			// ended normally, was aborted, canceled or failed.
			for (final Closeable c : writers) {
				Output.close(c);
			}

			writers.clear();

			d_kb.cleanup();
		}
	}

	/**
	 * Matches the arguments of Object.wait(long, int), which needs nanos between 0 and 999999.
	 */
	static class WaitTime {
		public final long millis;
		public final int nanos;

		public WaitTime(long m, int n) {
			millis = m;
			nanos = n;
		}
	}

	/**
	 * Converts seconds into whole milliseconds plus leftover nanoseconds: 0.0025 s is 2,500,000
	 * ns, which gives 2 ms and 500,000 ns. Anything under 1 ms gives 0 ms and just the
	 * nanoseconds.
	 */
	private WaitTime split(double time) {
		long nanos = (long)(time * 1e9);
		if(nanos > 999999) { // 1 millisecond in nanoseconds
			long millis = nanos / 1000000;
			return new WaitTime(millis, (int)(nanos - (millis * 1000000)));
		}
		else {
			return new WaitTime(0, (int)nanos);
		}
	}

	/**
	 * Prints the profile collected under the SIMULATION section.
	 */
	private void printPerformance(PrintStream out) {
		d_ticks.printSummary(out, "SIMULATION");
	}

	/**
	 * getAndSet clears the request whether or not a write happens, so a request made with no
	 * snapshot writer is dropped. A write failure is reported and logged but does not stop the
	 * simulation.
	 */
	private void checkSnapshot() {
		if(!d_writeSnapshot.getAndSet(false)) {
			return;
		}
		if(d_snapshotWriter == null) {
			return;
		}

		final Param p = d_kb.getParams();
		final String snapshotFpath = d_snapshotWriter.getFilename();

		p.out.printf("Writing snapshot, %s...%n",
				new File(snapshotFpath).getName());

		try {
			d_snapshotWriter.write(this);
			p.out.println("Snapshot written.");
		}
		catch(IOException ex) {
			p.err.println(String.format("Error writing snapshot: %s->%s%n",
					ex, ex.getLocalizedMessage()));
			LOGGER.log(Level.SEVERE, ex.toString(), ex);
		}
	}

	@Override
	public synchronized void addObserver(Observer obj) {
		super.addObserver(obj);
	}

	/**
	 * Update vis
	 *
	 */
	private void updateVis() {
		// Collects every renderable object on the calling thread, then renders on the event
		// dispatch thread. invokeAndWait blocks the loop until the frame is drawn.
		d_ticks.begin("RENDERER");
		if(d_param.show_vis) {
			List r = new ArrayList<>();
			r.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
			r.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
			r.addAll(Arrays.asList(d_kb.getMesh().getTris()));
			r.addAll(d_kb.getAllAttractors((a) -> a.type.isPlaced));
			r.addAll(d_kb.getAllOccTargets());
			r.addAll(d_kb.getNodes());
			r.addAll(d_kb.getOccSources());
			r.addAll(d_occAgents);
			// Each node's density field is rendered as well as the node itself.
			for(ANode node : d_kb.getNodes()) {
				r.add(node.getDensityField());
			}
			try {
				final Consumer<GLWindow> consumer = (window) -> {
					synchronized(this) {
						if(d_glView != null) {
							// d_glView is not null under lock
							d_glView.render(r);
						}
					}
				};
				// invokeAndWait cannot be called from the dispatch thread itself, so in that case
				// the consumer runs directly.
				if(!EventQueue.isDispatchThread()) {
					EventQueue.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							// must be invoked on event dispatch thread
							consumer.accept(d_glView);
						}
					});
				}
				else {
					consumer.accept(d_glView);
				}
			}
			catch(InvocationTargetException ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
			catch(InterruptedException ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
		}
		d_ticks.end("RENDERER");
	}

	public enum State {
		RUNNING, PAUSED, FINISHED
	}

	/**
	 * Carries the engine whose cancel flag was set.
	 */
	static class CanceledException extends Exception {
		private static final long serialVersionUID = -7950819412021714212L;
		final Engine engine;

		CanceledException(Engine engine) {
			super();
			this.engine = engine;
		}
	}

	/**
	 * Built once per run() call; it holds that run's total wall time and the stuck state used in
	 * each message.
	 */
	static class MetaUpdator {
		/**
		 * A one-element array, so lambdas and other code can add wall time to it in place.
		 */
		final double[] totTime = { 0.0 };
		final StuckChecker stuckChecker = new StuckChecker();

		public void post(Engine engine) {
			post(engine, 0.0);
		}

		public void post(Engine engine, double dt) {
			engine.postMessage(mkMetaMap(engine, dt));
		}

		/**
		 * Each value is set through safeSet, so one value that fails to compute is logged and left
		 * out without losing the rest. Computing the stuck status also moves the stuck checker's
		 * window forward.
		 */
		public IPropertySet mkMetaMap(Engine engine, double dt) {
			final IPropertySet s = new PropertySet();

			safeSet(s, META_STATE, () -> {
				if(engine.isFinished()) return State.FINISHED;
				else if(engine.isPaused()) return State.PAUSED;
				else return State.RUNNING;
			});

			s.set(META_TIME_TS, engine.d_ts);

			safeSet(s, META_TIME_SIM, engine::t);
			// Wall time is the run's total so far plus the given part of the current step.
			s.set(META_TIME_WALL, totTime[0] + dt);
			safeSet(s, META_TIME_DT, () -> engine.d_dt.doubleValue());
			safeSet(s, META_OCCS_REM, () -> engine.d_kb.getActiveAgents().size());
			safeSet(s, META_OCCS_TOTAL, () -> engine.d_kb.getAllAgentsEver().size());

			try {
				// The three results are stored in min, max, average order.
				final double[] t = getAllDTGs(engine.d_occAgents);
				s.set(META_DTG_MIN, t[0]);
				s.set(META_DTG_MAX, t[1]);
				s.set(META_DTG_AVG, t[2]);
			}
			catch(Throwable ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}

			safeSet(s, META_STUCK_STATUS, () -> stuckChecker.isStuck(engine));
			return s;
		}

		private static <T> void safeSet(IPropertySet s, IPropertySet.Prop<T> k, Supplier<T> sup) {
			try {
				s.set(k, sup.get());
			}
			catch(Throwable ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
		}

		public void addWallTime(double dt) {
			totTime[0] += dt;
		}

		/**
		 * Agents without a path follower are skipped. Non-finite distances are counted but not
		 * added to the total, so distances 4, 6 and infinity give min 4, max 6 and an average of
		 * 10/3.
		 */
		private static double[] getAllDTGs(List<OccAgent> agents)
		{
			if(agents.isEmpty()) {
				return new double[]{0.0, 0.0, 0.0};
			}

			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double total = 0;
			int count = 0;

			for(OccAgent fa : agents)
			{
				if (fa.getPathFollow() == null) continue;

				double dtg = fa.getRemainingDistance();
				count++;
				if(!Double.isFinite(dtg)) continue;
				min = Math.min(dtg, min);
				max = Math.max(dtg, max);

				total += dtg;
			}

			if (count == 0)
				return new double[]{0.0, 0.0, 0.0};
			else
				return new double[]{min, max, total / count};
		}
	}

	/**
	 * Decides whether the simulation has stopped making progress by comparing the progress notes
	 * of active agents and sources at least 10 simulated seconds apart.
	 */
	static class StuckChecker {
		private static final double T_STUCK_CHECK = 10; // 10 second window for determining if anything has changed in the simulation

		/**
		 * Baseline progress notes, taken on the first update and replaced after each comparison.
		 */
		private Map<Object, IProgressNote> d_progress = null;
		/**
		 * NaN means no check time has been recorded yet.
		 */
		private double d_lastCheckTime = Double.NaN;

		private boolean d_stuck = false;

		/**
		 * Compares only once more than T_STUCK_CHECK seconds have passed since the last check.
		 * From a first call at t=3, a call at t=13 does nothing because 10 is not greater than 10,
		 * while a call at t=13.5 compares and resets the baseline.
		 */
		private void update(Engine engine) {
			if(d_progress == null) {
				d_progress = getCurrentProgress(engine.getKB());
			}
			final double time = engine.t();
			if(Double.isNaN(d_lastCheckTime)) {
				d_lastCheckTime = time;
			}
			if(time - d_lastCheckTime > T_STUCK_CHECK) {
				final Map<Object, IProgressNote> curr = getCurrentProgress(engine.getKB());
				d_stuck = checkStuck(engine, time, curr);
				d_lastCheckTime = time;
				d_progress = curr;
			}
		}

		@SuppressWarnings("unchecked")
		private Map<Object, IProgressNote> getCurrentProgress(KB kb) {
			final Map<Object, IProgressNote> curr = new IdentityHashMap<>();
			for(OccAgent a : kb.getActiveAgents()) {
				curr.put(a, a.getProgress(kb));
			}
			for(OccSource s : kb.getActiveOccSources()) {
				curr.put(s, s.getProgress(kb));
			}
			return curr;
		}

		/**
		 * Reports not stuck when nothing is active, when the number of active objects changed,
		 * when any object is missing from the baseline, or when any object is making progress.
		 * Otherwise it reports stuck once at least one object has been compared.
		 */
		private boolean checkStuck(Engine engine,
				double time, Map<Object, IProgressNote> curr)
		{
			// not stuck when nothing is trying to move and there is nowhere to go
			if(0 == curr.size()) {
				return false;
			}
			// not stuck at start of simulation
			else if(d_progress.size() != curr.size()) {
				return false;
			}
			boolean unstuck = true; // optimistic action
			final Set<Object> all = new HashSet<>(curr.keySet());
			all.addAll(d_progress.keySet());
			for(Object o : all) {
				final IProgressNote p = d_progress.get(o);
				final IProgressNote c = curr.get(o);
				// not stuck at start of simulation for all agents
				if(p == null) {
					return false;
				}
				else if(c == null) {
					continue;
				}
				// if a meaningful difference still exists, not stuck
				if(c.isMakingProgress(engine.getKB(), o, p)) {
					return false;
				}
				unstuck = false;
			}
			return !unstuck;
		}

		/**
		 * Updates the window first, so each call may start a new comparison; between comparisons
		 * it returns the last result.
		 */
		public boolean isStuck(Engine engine) {
			update(engine);
			return d_stuck;
		}
	}
}
