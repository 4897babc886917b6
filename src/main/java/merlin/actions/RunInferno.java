/*
 * Runs the simulation action from start to finish. It lets the user pick scenarios and checks the
 * model, first quickly and then thoroughly per scenario, with destination reachability computed on
 * a thread pool. It then prepares an output directory, parameters, a knowledge base and an input
 * file for each scenario. Finally it runs the engines one after another on a background thread.
 * prepareEngines must finish before run, which returns a Responder that shares the pending queue
 * with the run loop so the dialog can skip, cancel or stop runs. The static COUNT, raised while a
 * run thread is alive, makes checkInProgress refuse a second launch.
 */
package merlin.actions;

import static merlin.Intl.intl;
import static merlin.data.scenario.ScenarioUtil.SCENARIO_SORTER;
import static merlin.data.scenario.ScenarioUtil.forEachScenarioActivated;
import static thunderheadeng.util.Predicates.alwaysTrue;
import static thunderheadeng.util.theUtil.filter;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.InvalidPathException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.vecmath.Point3d;

import merlin.ErrorAnalysis;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ActionProperties;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.ScenarioSimError;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.IDestination;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.IUnreachable;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;
import merlin.gui.RunSimDlg;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SmvParseUtil;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/** Launch action for running a simulation. <br><br>
 *
 * Key features:
 * <ul>
 * <li>Launches {@link RunSimDlg}.
 * <li>Validates model before starting simulation. 
 * </ul>
 *
 */
public class RunInferno extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/run16.png");
	/**
	 * The run hook and the debug hook share one action class and differ only in the flag passed to
	 * prepareEngines; only the run hook has an icon.
	 */
	public static final UIHook UI_HOOK_RUN = new UIHook(new RunInferno(false), Intl.intl("&Run Simulation...,-,Run Simulation"), ICON);
	public static final UIHook UI_HOOK_DEBUG = new UIHook(new RunInferno(true), Intl.intl("&Debug Simulation...,-,Debug Simulation"), null);
	/**
	 * Messages logged here during preparation and runs reach the run dialog through the handler
	 * that run(MerlinApp, MerlinData) installs on the root logger.
	 */
	static final Logger LOGGER = Logger.getLogger(RunInferno.class.getName());

	/**
	 * Incremented when a simulation thread starts and decremented in its finally block, so it
	 * stays above zero only while a queue of runs is being processed.
	 */
	public static final AtomicInteger COUNT = new AtomicInteger(0);
	/**
	 * Forwarded to prepareEngines and from there into each scenario's engine parameters.
	 */
	private final boolean d_debug;

	public RunInferno(boolean debug) {
		d_debug = debug;
	}

	// ---- impl of AMerlinOp

	@Override
	public void run(MerlinApp app, MerlinData merlinData) {
		// Flow: choose scenarios, remember the choice, prepare all engines (which may show dialogs
		// and throw CancelledException), then start the runs and hand their control to the dialog.
		final JFrame frame = app.getActiveFrame();
		// Sorting with SCENARIO_SORTER keeps the chooser list and the run order stable between
		// invocations.
		List<Scenario> scenarios = new ArrayList<>(merlinData.scenarios.flatten(Scenario.class));
		scenarios.sort(SCENARIO_SORTER);

		/* Get the previous selected scenarios */
		ActionProps ap = (ActionProps)merlinData.actionProperties.getActionProps(RunInferno.ActionProps.KIND);
		// With no stored properties yet, every scenario starts out selected.
		if (ap == null) {
			ap = new RunInferno.ActionProps();
			ap.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(scenarios));
		}

		/* Prepare possible selected scenarios */
		final Set<Scenario> ini_selected = ap.get(ActionProps.PROP_SCENARIOS).stream().filter(s -> scenarios.contains(s)).collect(Collectors.toSet());
		
		/* Select scenarios, if multiple */
		List<Scenario> selected_scenarios = scenarios;
		// With a single scenario the chooser is skipped and that scenario runs. doModal returning
		// 1 accepts the selection; any other result ends the action before anything is stored or
		// prepared.
		if (scenarios.size() > 1) {
			final ScenarioChooserDialog dlg = new ScenarioChooserDialog(frame, intl("Run Scenarios"), intl("Scenarios"), intl("Select the Scenarios to run:"));
			dlg.setAvailObjs(scenarios);
			dlg.setObjectSelectionState(ini_selected, Collections.emptySet());
			switch (dlg.doModal()) {
			case 1 -> {
				// The chosen scenarios are sorted again so they run in the same order they were
				// listed.
				selected_scenarios = dlg.getSelectedObjs(Scenario.class).stream().sorted(SCENARIO_SORTER).toList();
			}
			default -> {
				return;
			}
			}
		}
		
		/* Save selected scenarios */
		try (MerlinData.WriteLock wl = merlinData.lockWrite()) {
			// Storing the selection under the write lock lets the next invocation preselect the
			// same scenarios, after dropping any that no longer exist.
			ap.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(selected_scenarios));
			merlinData.actionProperties.setActionProps(RunInferno.ActionProps.KIND, ap);
		}
		
		RunSimDlg dlg = new RunSimDlg(frame);
		// The wait cursor is ended in the finally block below, whether preparation succeeds,
		// returns early or is cancelled.
		dlg.beginWaitCursor();

		/* Shows the run dialog once the user has confirmed the run */
		Runnable dlgRunnable = new Runnable() {
			@Override
			public void run() {
				dlg.setVisible(true);
			}
		};

		// The handler sits on the root logger at INFO, so every INFO or higher record from any
		// logger shows in the dialog while runs go on. It is removed both when the dialog closes
		// and when the run thread ends.
		Handler logHandler = dlg.createLogHandler();
		logHandler.setLevel(Level.INFO);
		Logger.getLogger("").addHandler(logHandler);
		Runnable rmLogHandler = () -> Logger.getLogger("").removeHandler(logHandler);

		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent we) {
				rmLogHandler.run();
			}
		});
		
		List<InfernoData> infernoDataList;
		try {
			/* Run checks -- result of preparation or, <code>null</code>, in case of
			 * validation error, which will be communicated with the user interface. */
			checkInProgress(app);
			// An empty list or any null entry ends the action quietly, since prepareEngines
			// reports its own problems to the user.
			infernoDataList = prepareEngines(app, merlinData, selected_scenarios, dlgRunnable, d_debug);
			if (infernoDataList.isEmpty()) return;
			if (infernoDataList.stream().anyMatch(x -> x == null)) return;
		} catch (CancelledException e) {
			// A cancellation at any step (a check, a save, an overwrite prompt, the error dialogs)
			// hides the dialog that may already have been shown.
			dlg.setVisible(false);
			return;
		} finally {
			dlg.endWaitCursor();
		}
		
		// The simulation thread starts inside this call, so the queue is already running when the
		// dialog is connected below.
		final RunInferno.IRunApi run = run(dlg, dlg.prepareRunCallback(), app.getPrefs(), infernoDataList);

		// The output directories are captured now, because the picker callback may run after the
		// model data has changed.
		final List<ScenarioUtil.ScenarioOutputDir> scenarioOutputDirs = infernoDataList.stream().map(id -> id.outputDir).toList();
		// The callback rebuilds the name-to-scenario map from the current model each time it runs,
		// so output directories are matched to scenarios by name. Renamed or deleted scenarios
		// drop out, and on duplicate names the later directory wins.
		dlg.connect(run, false, () -> {
			Map<String,Scenario> namesToScenarios = new HashMap<>();
			merlinData.scenarios.flatten(Scenario.class).forEach(s -> namesToScenarios.put(s.getName(), s));
			var scenariosToOutputDirs = scenarioOutputDirs.stream()
					.filter(osd -> namesToScenarios.containsKey(osd.scenarioName))
					.collect(Collectors.toMap(osd -> namesToScenarios.get(osd.scenarioName), osd -> osd, (a, b) -> b, LinkedIdentityHashMap::new));
			// If no run matches a current scenario, the picker is not opened.
			if (scenariosToOutputDirs.isEmpty()) return; // no scenarios -> no scenario picker needed
			
			// The picker opens on the first scenario still in progress, else on the first
			// completed one, else on the last entry. For example, with runs A (completed), B (in
			// progress) and C (not started), it opens on B.
			Scenario initialScenario = scenariosToOutputDirs.entrySet().stream()
					.filter(kv -> run.getStatus(kv.getValue()) == RunInferno.ScenarioStatus.IN_PROGRESS).findFirst()
					.orElseGet(() -> scenariosToOutputDirs.entrySet().stream()
							.filter(kv -> run.getStatus(kv.getValue()) == RunInferno.ScenarioStatus.COMPLETED).findFirst()
							.orElseGet(() -> { 
								Map.Entry<Scenario,ScenarioOutputDir> last = null; 
								for (var e : scenariosToOutputDirs.entrySet()) { last = e; }
								return last;
							}))
					.getKey();			
			// Each label pairs the scenario name with its status text, for example "Lobby
			// [Completed]".
			Function<Scenario,String> scenarioLabeler = scenario -> String.format(intl("%1$s [%2$s]"), scenario.getName(), run.getStatus(scenariosToOutputDirs.get(scenario)).desc);
			Behemoth.runScenarioPicker(dlg, scenariosToOutputDirs.keySet(), scenarioLabeler, scenariosToOutputDirs::get, initialScenario);
		});
		// join(0) waits until the run thread ends with no time limit, so this helper thread
		// removes the log handler even if the dialog stays open afterwards.
		Thread joinThread = new Thread(() -> {
			run.join(0);
			rmLogHandler.run();
		});
		joinThread.start();
	}

	/** Passes each {@link Face} of <tt>occupiable</tt> that lies within <tt>aabox</tt> to <tt>onFace</tt>. */
	private static void getRoomFaces(final AABox aabox, final IEgressOccupiable occupiable, final Consumer<Face> onFace) {
		// The box faces are tagged with this group id so they can be told apart from the room's
		// own geometry. The predicate accepts every group except this id.
		final int BOX_GROUP_ID = 10463731;
		final int[] nmtGroups = { BOX_GROUP_ID };
		final IntPredicate groupTest = x -> x != nmtGroups[0];
		try {
			// The box faces are added to the model returned by clone(), not to the room's model
			// object itself.
			final Model nmt = occupiable.getModel().clone();
			
			boolean success = true;
			
			// Each box face becomes a planar polygon face in the model. If any face has no plane
			// or cannot be added, the whole search gives up and reports nothing.
			for (Point3d[] pts : aabox.getFaces()) {
				final Plane3d pl = Util3D.simplePolygonPlane(Arrays.asList(pts), true);
				if (pl == null) {
					success = false;
					break;
				}
				// Collections.nCopies(4, ...) gives one group array for each of the four edges of
				// a rectangular box face.
				final boolean ok = nmt.addPolygonFace(pl, new Point3d[][] { pts }, nmtGroups, Collections.nCopies(4, nmtGroups), List.of());
				if (!ok) {
					success = false;
					break;
				}
			}
			
			if (!success) return;
			
			// A face can be reached through several box edges; the identity set makes each face go
			// through the tests only once.
			Set<Face> hasFaceFnd = new IdentityHashSet<>();
			nmt.getEdges(nmtGroups[0]).forEach(e -> e.faces.forEach(f -> {
				if (!hasFaceFnd.add(f)) return;
				// Only faces passing the group test against the box's id are considered, and their
				// inner point must lie inside the box within 1e-06.
				if (!NmtUtil.testGroups(f.groups, groupTest)) return;
				Point3d pt = nmt.findPointInFace(f);
				if (pt == null) return;
				if (!aabox.contains(pt, 1e-06)) return;
				onFace.accept(f);
			}));
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Passes each {@link Edge} where <tt>aabox</tt> cuts the model of <tt>occupiable</tt> to <tt>onLineSeg</tt>.
	 */
	private static void getRoomLineSegs(AABox aabox, IEgressOccupiable occupiable, Consumer<Edge> onLineSeg) {
		// Uses the same box-group tagging as getRoomFaces, but reports the edges where box faces
		// meet the room's geometry rather than whole faces.
		final int BOX_GROUP_ID = 10463731;
		final int[] nmtGroups = { BOX_GROUP_ID };
		try {
			boolean success = false;
			Model nmt = occupiable.getModel().clone();
			
			for (Point3d[] pts : aabox.getFaces()) {
				final Plane3d pl = Util3D.simplePolygonPlane(Arrays.asList(pts), true);
				// Unlike getRoomFaces, the search goes on if at least one box face could be added;
				// faces that fail are skipped.
				success |= pl != null && nmt.addPolygonFace(pl, new Point3d[][] { pts }, nmtGroups, Collections.nCopies(4, nmtGroups), List.of());
			}
			
			if (!success) return;
			

			final IntPredicate groupTest = x -> x != nmtGroups[0];
			// Edges carrying the box's group are walked, and those that pass the group test
			// against it are reported as cut lines.
			for (Edge edge : nmt.getEdges(nmtGroups[0])) {
				if (!NmtUtil.testGroups(edge.groups, groupTest)) continue;
				onLineSeg.accept(edge);
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when both width and depth are nonzero within 1e-06. For example, a 2 x 3 box is an
	 * area, while a 2 x 0 box is a line and gets the edge-intersection test.
	 */
	private static boolean isArea(AABox box) {
		return !theUtil.eq0(box.getWidth(), 1e-06) && !theUtil.eq0(box.getDepth(), 1e-06);
	}

	private static boolean testAABoxPartiallyContainsRoom(AABox box, IEgressOccupiable occupiable) {
		// A one-element array lets the lambda set the flag. The lambda then throws
		// CancellationException at the first face, which getRoomFaces passes on and which is
		// caught here, so the search stops early.
		final boolean[] contains = { false };
		try {
			getRoomFaces(box, occupiable, face -> {
				contains[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {}
		return contains[0];
	}

	private static boolean testAABoxIntersectsRoom(AABox box, IEgressOccupiable occupiable) {
		// Same early-exit pattern as testAABoxPartiallyContainsRoom, applied to the first cut
		// edge.
		final boolean[] intersects = { false };
		try {
			getRoomLineSegs(box, occupiable, edge -> {
				intersects[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {}
		return intersects[0];
	}

	/**
	 * Validates that a model has at least one open exit. If there is none, every
	 * behavior that goes to any exit is reported.
	 */
	private static void validateExits(MerlinData globalData, Consumer<SimError> onError, ITaskProgress task) {
		// Exits that are AEgressComp count only when enabled; exits of any other type always
		// count.
		final Collection<IEgressConnector> exits = filter(globalData.getAllExits(), exit -> !(exit instanceof AEgressComp) || ((AEgressComp)exit).isEnabled());
		task.setMessage(intl("Validating exits"));
		// Errors are raised only when the model has no usable exit at all; otherwise this check
		// passes quietly.
		if (exits.isEmpty()) {
			// Each behavior is examined once across agents and sources. Repeats and behaviors
			// without a go-to-any-exit action yield null, which the error consumer in validate
			// discards.
			final IdentityHashSet<Behavior> visited_behaviors = new IdentityHashSet<>();
			final Function<Behavior, SimError> getError = x -> {
				if (!visited_behaviors.add(x)) return null;
				Optional<GotoExits> ot = x.deepFlatten(GotoExits.class).stream().filter(GotoExits::isGotoAny).findFirst();
				if (ot.isPresent()) return new SimError(SimError.Level.CRITICAL, intl("Simulation requires at least one exit door."), intl("Create at least one exit door."), ot.get());
				return null;
			};
			
			for (EgressAgent ea : globalData.agents.flatten(EgressAgent.class)) {
				task.check();
				onError.accept(getError.apply(ea.getBehavior()));
			}
			
			for (OccSourceObj arr : globalData.occSources.flatten(OccSourceObj.class)) {
				task.check();
				// The behavior distribution of a source is read as its list of distinct behaviors.
				for (Behavior x : (List<Behavior>)arr.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class)) {
					task.check();
					onError.accept(getError.apply(x));
				}
			}
		}
	}

	/**
	 * Reports occupants that use social distancing while forced separation is enabled.
	 */
	private static void validateSocialDistance(final MerlinData globalData, final Consumer<SimError> onError, final Param params, final ITaskProgress task) {
		// Without forced separation, social distancing is no conflict and nothing is checked.
		if (!params.force_separation) return;
		task.setMessage(intl("Validating social distance"));
		final Set<IMerlinObj> remove_social_dist = new LinkedIdentityHashSet<>();

		final Consumer<EgressAgent> checkSocialDist = (ea) -> {
			final OccProfile prof = ea.getProfile();
			final ObjsFilter filt = prof.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER);
			// A filter mode of NONE means the agent does not use social distancing.
			if (filt.mode == ObjsFilter.Mode.NONE) return;

			// The conflict is charged to the agent if its profile sets the filter locally,
			// otherwise to the parent profile it inherits from. All affected objects go into one
			// MODERATE error.
			if (prof.isDefinedLocally(OccProfile.PROP_SOCIAL_DIST_FILTER)) {
				remove_social_dist.add(ea);
			} else {
				remove_social_dist.add(prof.getProfParent());
			}

		};
		
		for (EgressAgent ea : globalData.agents.flatten(EgressAgent.class)) {
			task.check();
			checkSocialDist.accept(ea);
		}
		if (!remove_social_dist.isEmpty()) {
			onError.accept(new SimError(SimError.Level.MODERATE, 
					intl("Both Forced Separation and Social Distancing are enabled."), 
					intl("Disable Forced Separation in the Simulation Parameters, or disable Social Distancing on affected Occupants."), 
					remove_social_dist));
		}
	}

	private static void validateQueues(final MerlinData globalData, final Consumer<SimError> onError, final ITaskProgress task) throws CancellationException {
		task.setMessage(intl("Validating queues"));
		// Gathering GotoQueue actions from enabled agents and the behaviors of enabled sources
		// into a set means an action shared by several of them is validated once.
		Set<GotoQueue> hashsetqueues = new HashSet<>();
		for (EgressAgent ea : MerlinUtil.getEnabledMembers(globalData, globalData.agents, EgressAgent.class, true)) {
			task.check();
			hashsetqueues.addAll(ea.getBehavior().deepFlatten(GotoQueue.class));
		}
		for (OccSourceObj os : MerlinUtil.getEnabledMembers(globalData, globalData.occSources, OccSourceObj.class, true)) {
			task.check();
			for (Behavior b : os.getAllBehaviors()) {
				task.check();
				hashsetqueues.addAll(b.deepFlatten(GotoQueue.class));
			}
		}
		for (GotoQueue gv : hashsetqueues) {
			task.check();
			final Collection<QueueObject> queues = gv.getQueues();
			// An action with no queues is critical. Each listed queue also checks itself,
			// reporting at CRITICAL level.
			if (queues.isEmpty()) {
				onError.accept(new SimError(SimError.Level.CRITICAL, intl("No queues are selected."), intl("Specify queues to go to."), gv));
			}
			for (QueueObject qo : queues) {
				task.check();
				qo.validate(globalData, SimError.Level.CRITICAL, onError);
			}
		}
	}

	@SuppressWarnings("unlikely-arg-type")
	private static void validateDestinations(MerlinApp app, final MerlinData globalData, final Consumer<SimError> onError, final ITaskProgress task) throws CancellationException {
		task.setMessage(intl("Validating destinations"));
		// These agents are checked twice below: for their room reaching the first destination, and
		// for errors already shown in the GUI.
		final Collection<EgressAgent> allEnbEA = globalData.agents.getDeepMembers(EgressAgent.class);
		
		// Reachability checks run in parallel on a pool sized to the engine's thread count. The
		// pool is shut down in the finally block even if a task check throws.
		final ExecutorService pool = Executors.newFixedThreadPool(Engine.getNumProcThreads());
		try {
			/* cache */
			final Map<Pair<IEgressComp,IDestination>,Future<IUnreachable>> getUnreachable = new HashMap<>();
			final List<Pair<IMerlinObj,Future<IUnreachable>>> results = new ArrayList<>();

			final Function<Pair<IEgressComp,IDestination>,Future<IUnreachable>> computeUnreachable = (Pair<IEgressComp,IDestination> pecomp_nxtd) -> {
				return pool.submit(() -> {
					return pecomp_nxtd.v2.getUnreachable(pecomp_nxtd.v1);
				});
			};

			final Consumer<Tuple3<IMerlinObj,IEgressComp,IDestination>> accumOnUnreachable = (Tuple3<IMerlinObj,IEgressComp,IDestination> tup) -> {
				// computeIfAbsent submits the pool task only for a pair not seen before.
				final Future<IUnreachable> fut = getUnreachable.computeIfAbsent(new Pair<>(tup.v2, tup.v3), computeUnreachable);
				results.add(new Pair<>(tup.v1, fut));
			};

			Map<Behavior,List<Pair<IDestinationAction,IDestination>>> bhv_all_nxt_dests = new LinkedIdentityHashMap<>();
			
			/* Validate destinations in behaviors */
			for (Behavior bhv : Dependencies.getObjReferences(globalData, MerlinDepSnapshot.ACTIVE_SCENARIO, Behavior.class, alwaysTrue())) {
				task.check();
				List<Pair<IDestinationAction,IDestination>> bhv_nxt_dests = new ArrayList<>();
				for (IDestinationAction x : bhv.getMembers(IDestinationAction.class)) {
					bhv_nxt_dests.add(new Pair<>(x, x.getDestination()));
				}
				/* find unreachable */
				for (int i=0; i<bhv_nxt_dests.size()-1; i++) {
					task.check();
					final Pair<IDestinationAction,IDestination> x_dest = bhv_nxt_dests.get(i);
					final Collection<? extends IEgressComp> exitComponents;
					try {
						// If the exit components of a destination cannot be determined, the
						// remaining pairs of that behavior are not checked.
						exitComponents = x_dest.v2.getExitComponents();
					} catch (Exception ex) {
						break;
					}
					// A destination without exit components is reported as critical and its pair
					// is not checked further.
					if (exitComponents.isEmpty()) {
						onError.accept(new SimError(SimError.Level.CRITICAL, intl("Invalid destination."), "", bhv));
					} else {
						final Pair<IDestinationAction,IDestination> y_dest = bhv_nxt_dests.get(i + 1);
						for (IEgressComp egcomp : exitComponents) {
							// The error is attributed to the action itself when it is a model
							// object, otherwise to the behavior that holds it.
							IMerlinObj src = x_dest.v1 instanceof IMerlinObj ? (IMerlinObj)x_dest.v1 : bhv;
							accumOnUnreachable.accept(new Tuple3<>(src, egcomp, y_dest.v2));
						}
					}
				}
				// Kept so agents and sources can look up the first destination of their behavior
				// without recomputing it.
				bhv_all_nxt_dests.put(bhv, bhv_nxt_dests);
			}

			/* Validate destinations in agents */
			for (EgressAgent ea : allEnbEA) {
				task.check();
				if (!ea.isEnabled()) continue;
				final IEgressOccupiable room = ea.getRoom();
				final List<Pair<IDestinationAction,IDestination>> nxt_dests = bhv_all_nxt_dests.get(ea.getBehavior());
				// Agents whose behavior has no destination actions are skipped; otherwise the
				// agent's room must reach the first destination.
				if (nxt_dests.isEmpty()) continue;
				final IDestination nxt_dest = nxt_dests.get(0).v2;
				accumOnUnreachable.accept(new Tuple3<>(ea, room, nxt_dest));
			}

			/* Validate destinations in sources */
			TriConsumer<IMerlinObj, IEgressComp, List<Behavior>> onSrcBehavior = (src, egcomp, bhvs) -> {
				for (Behavior bhv : bhvs) {
					task.check();
					final List<Pair<IDestinationAction,IDestination>> nxt_dests = bhv_all_nxt_dests.get(bhv);
					if (nxt_dests.isEmpty()) continue;
					final IDestination nxt_dest = nxt_dests.get(0).v2;
					accumOnUnreachable.accept(new Tuple3<>(src, egcomp, nxt_dest));
				}
			};
			
			for (OccSourceObj occ_src : globalData.occSources.flatten(OccSourceObj.class)) {
				task.check();
				if (!occ_src.isEnabled()) continue;
				final IEgressComp room = occ_src.getComponent();
				final List<Behavior> bhvs = occ_src.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);
				// A source tied to a component uses it directly. Otherwise every occupiable room
				// with occupants allowed that its bounding box touches is checked.
				if (room != null) {
					onSrcBehavior.accept(occ_src, room, bhvs);
				} else {
					// search for rooms in this AABB
					final AABox aabox = occ_src.getGeom().getBoundingBox(new AABox());
					IResult onHit = (geom_src, x) -> {
						task.check();
						if (!(geom_src instanceof IEgressOccupiable)) return;
						final IEgressOccupiable occupiable = (IEgressOccupiable)geom_src;
						if (!occupiable.getOccupantsAllowed()) return;
						// An area box must hold some room face. A line or point box only needs to
						// cut a room edge.
						final boolean partial_test = isArea(aabox);
						if (partial_test && testAABoxPartiallyContainsRoom(aabox, occupiable) || 
								!(partial_test) && testAABoxIntersectsRoom(aabox, occupiable)) {
							onSrcBehavior.accept(occ_src, occupiable, bhvs);
						}
					};
					globalData.geomLocation.getLocator().find(new AABoxTest(aabox, 1e-06), onHit, 0x1);
				}
			}

			/* Check results */
			for (Pair<IMerlinObj, Future<IUnreachable>> p : results) {
				task.check();
				try {
					final IUnreachable unreach = p.v2.get();
					if (unreach != null) {
						onError.accept(unreach.getError(p.v1));
					}
				} catch (ExecutionException e) {
					throw new RuntimeException(e.getCause());
				} catch (InterruptedException e) {
					// ignore
				}
			}
			
			/* Check GUI errors too */
			for (EgressAgent ea : allEnbEA) {
				task.check();
				for (SimError e : app.getErrors().getErrors(ea)) {
					onError.accept(e);
				}
			}
		} finally {
			try {
				// shutdownNow also tries to stop tasks still queued or running when validation
				// ended early.
				pool.shutdownNow();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Validates all enabled behaviors against enabled objects:
	 * <ul>
	 * <li> All enabled <tt>GotoExits</tt> exist in the model.
	 * <li> All enabled <tt>EgressAgent</tt>s have valid <tt>Behavior</tt><sup>1</sup>s.
	 * </ul>
	 * <br><br>
	 *
	 * <sup>1</sup> TODO check all behavioral rules
	 */
	private static void validateBehaviors(final MerlinData globalData, final Consumer<SimError> onStatus, final ITaskProgress task) {
		task.setMessage(intl("Validating behaviors"));
		// Uses the same enabled-exit rule as validateExits. A GotoExits action naming any exit
		// outside this set is critical.
		Set<IEgressConnector> modelExits = filter(globalData.getAllExits(), exit -> !(exit instanceof AEgressComp) || ((AEgressComp)exit).isEnabled());

		for (GotoExits invalExit : MerlinUtil.getEnabledMembers(globalData, globalData.behaviors.flatten(), GotoExits.class)) {
			task.check();
			final Collection<? extends IEgressConnector> reqExits = invalExit.get(GotoExits.PROP_EXITS);
			if (!modelExits.containsAll(reqExits)) {
				SimError err = new SimError(SimError.Level.CRITICAL, intl("Invalid behavior detected in the model."), intl("Check behavior's exits"), invalExit);
				onStatus.accept(err);
			}
		}

		for (EgressAgent ea : MerlinUtil.getEnabledMembers(globalData, globalData.agents.flatten(), EgressAgent.class)) {
			task.check();
			Behavior b = ea.getBehavior();
			// A behavior without a domain is treated as invalid for every enabled agent that uses
			// it.
			if (b.getDomain() == null) {
				onStatus.accept(new SimError(SimError.Level.CRITICAL, intl("Invalid behavior detected in the model."), intl("Reassign agent's behavior."), ea));
			}
		}
	}

	/**
	 * @param parent  			Parent window
	 * @param app    			MerlinApp
	 * @param globalData		MerlinData
	 * @param scenarioParams	Map of scenarios to params
	 * @return a list of {@link ScenarioSimError}
	 * @throws CancellationException
	 */
	private static List<ScenarioSimError> validate(final Window parent, final MerlinApp app, final MerlinData globalData, final Map<Scenario,Param> scenarioParams) throws CancellationException {
		final TaskProgress task = new TaskProgress();
		// Runs in a long-task window. Each scenario is activated in turn and gets an equal share
		// of progress, split into five steps, one per check, all under a read lock.
		return MerlinUtil.execLongTaskNoThrow(parent, intl("Validating Model"), task, () -> {
			ArrayList<ScenarioSimError> scErrs = new ArrayList<>();
			try (var progress = task.split(scenarioParams.size())) {
				ScenarioUtil.forEachScenarioActivated(globalData, scenarioParams.keySet(), true, (sc, i, n, active_) -> {				
					// Null errors from the checks are dropped here. Every other error is tagged
					// with the scenario being validated.
					final Consumer<SimError> onError = e -> {
						if (e == null) return;
						scErrs.add(new ScenarioSimError(sc, e));
					};
					
					try (MerlinData.ReadLock partialLock = globalData.lockRead()) {
						try (var progress_i = progress.split(5)) {
							// i is zero-based, so the second of three scenarios shows "Validating
							// scenario 2/3".
							progress_i.setParentMessage((j,totalScenarios) -> String.format(intl("Validating scenario %1$d/%2$d"), i + 1, n));
							progress.check();
							validateExits(globalData, onError, progress_i);
							progress_i.incrementParent();
							validateSocialDistance(globalData, onError, scenarioParams.get(sc), progress_i);
							progress_i.incrementParent();
							validateDestinations(app, globalData, onError, progress_i);
							progress_i.incrementParent();
							validateQueues(globalData, onError, progress_i);		
							progress_i.incrementParent();
							validateBehaviors(globalData, onError, progress_i);			
							progress_i.incrementParent();
						}
					}
					progress.incrementParent();
					return true;
				});
			}
			
			// An empty list means every selected scenario passed all five checks.
			return scErrs;
		});
	}

	/**
	 * Quick check for errors (not full diagnostics).
	 * 
	 * @param activeScenarios The scenarios to examine.
	 * @throws CancelledException
	 */
	public static void quickCheckForErrors(MerlinApp app, final MerlinData globalData, final Collection<Scenario> activeScenarios) throws CancelledException {
		// Checks run for every scenario first. Problems are then reported in a fixed order:
		// critical errors, warnings, missing SMV files, invalid SMV results, invalid SMV paths.
		// Each failure shows a dialog and throws CancelledException. Declining to ignore warnings
		// also cancels.
		final List<Scenario> criticalErrorScens = new ArrayList<>();
		final List<Scenario> nonCriticalErrorScens = new ArrayList<>();
		// TreeSets keep the reported paths unique and sorted when several scenarios share one SMV
		// file.
		final Set<String> smvResultMissing = new TreeSet<>();
		final Set<String> smvFileMissing = new TreeSet<>();
		final Set<String> smvInvalidFilePath = new TreeSet<>();

		forEachScenarioActivated(globalData, activeScenarios, true, (sc, i, n, active) -> {
			// The active scenario reuses the application's error analysis; other scenarios get a
			// fresh ErrorAnalysis of the model while activated.
			final ErrorAnalysis ea = active ? app.getErrors() : new ErrorAnalysis(globalData, false);

			// A scenario with any critical error counts only as critical, and one with other
			// errors only as a warning.
			if (ea.streamDeepErrors(globalData).anyMatch(e -> e.level == SimError.Level.CRITICAL)) {
				criticalErrorScens.add(sc);
			} else if (ea.streamDeepErrors(globalData).findAny().isPresent()) {
				nonCriticalErrorScens.add(sc);
			}

			boolean smv = globalData.simParams.get(SimParams.SMV_DATA_ENABLE);
			if (smv) {
				final String smvFilePath = globalData.simParams.get(SimParams.SMV_DATA_FILE_NAME);
				// check for existence of file referenced by smv
				// throw errors if missing, but don't error out completely
				try {
					// The configured path is resolved through MerlinUtil.resolveFile; a path that
					// cannot be parsed lands in the invalid-path set.
					File sfile = MerlinUtil.resolveFile(globalData, smvFilePath).toFile();
					if (!sfile.exists() || !sfile.canRead()) {
						// A missing or unreadable file is first looked for beside the model. A
						// successful guess rewrites the setting and counts as found.
						boolean recheckOk = retryCheckingForResultsFiles(sfile, globalData.filename, globalData);
						if (!recheckOk) {
							smvFileMissing.add(smvFilePath);
						}
					} else if (!SmvParseUtil.isSmvValid(sfile)) {
						smvResultMissing.add(smvFilePath);
					}
				} catch (InvalidPathException ip) {
					smvInvalidFilePath.add(smvFilePath);
				}
			}

			return true;
		});

		String msg;

		// Critical errors abort outright. Warnings abort only if the user answers anything but
		// Yes.
		if (!criticalErrorScens.isEmpty()) {
			msg = criticalErrorScens.stream().map(Scenario::getName).collect(Collectors.joining(", "));
			msg = String.format(intl("The model contains errors in scenarios: %s. "
					+ "Activate the scenarios and expand the tree on the left to identify the errors."), msg);
			JOptionPane.showMessageDialog(app.getActiveFrame(), 
					msg,
					intl("Model Errors"), JOptionPane.ERROR_MESSAGE);
			throw new CancelledException();
		} else if (!nonCriticalErrorScens.isEmpty()) {
			msg = nonCriticalErrorScens.stream().map(Scenario::getName).collect(Collectors.joining(", "));
			msg = String.format(intl("The model contains warnings in scenarios: %s. "
					+ "Activate the scenarios and expand the tree on the left to identify the warnings.\n"
					+ "Would you like to ignore the warnings and continue?"), msg);
			int r = JOptionPane.showConfirmDialog(app.getActiveFrame(), 
					msg,
					intl("Model Problems"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (r != JOptionPane.YES_OPTION) {
				throw new CancelledException();
			}
		}

		java.util.function.Consumer<String> onErr = m ->
			JOptionPane.showMessageDialog(app.getActiveFrame(), 
					m,
					intl("Model Error"), JOptionPane.ERROR_MESSAGE);


		if (!smvFileMissing.isEmpty()) {            
			onErr.accept(String.format(
					intl("FDS integration is enabled, but FDS output data not found:\n"
							+ "%s\n\nDisable FDS integration to continue."), String.join("\n", smvFileMissing)));

			throw new CancelledException();
		}

		if (!smvResultMissing.isEmpty()) {
			onErr.accept(String.format(
					intl("FDS integration is enabled, but FDS results files are missing:\n"
							+ "%s\n\nDisable FDS integration to continue."), String.join("\n", smvResultMissing)));

			throw new CancelledException();
		}

		if (!smvInvalidFilePath.isEmpty()) {
			onErr.accept(String.format(
					intl("FDS integration is enabled, but SMV paths are invalid:\n"
							+ "%s\n\nDisable FDS integration or fix paths to continue."), String.join("\n", smvInvalidFilePath)));


			throw new CancelledException();
		}
	}

	/**
	 * Try to find a previous scenario run .smv file. Update the scenario's .smv
	 * file path if found. <p>
	 * TODO: Give user feedback when selected smv file is no longer accurate.
	 * 
	 * @param inputSMVFile
	 * @param dataFileName
	 * @param simData
	 * @return true if found, else false.
	 */
	private static boolean retryCheckingForResultsFiles(final File inputSMVFile,
			final String dataFileName, MerlinData simData) {
		// Guesses the file at model directory / model file name up to its first period with spaces
		// turned into underscores / SMV file name. For example, "/work/My Model.ext" with
		// "run.smv" gives "/work/My_Model/run.smv".
		final File merlFile = new File(dataFileName);

		// the model's directory must exist
		if (!merlFile.getParentFile().exists()) {
			return false;
		}

		String outputFileName = merlFile.getName().replace(" ", "_");
		int firstPeriodInd = outputFileName.indexOf(".");
		// A model file name without a period gives no folder name to guess.
		if (firstPeriodInd == -1) {
			return false;
		}
		String outputFolder = outputFileName.substring(0, firstPeriodInd);
		String guessedSMVFilePathStr = 
				merlFile.getParent() + 
				File.separator + outputFolder + File.separator + inputSMVFile.getName();

		System.out.println("smv path guess: " + guessedSMVFilePathStr);

		File guessedSMVFilePath = new File(guessedSMVFilePathStr);
		// The guess is accepted only if it parses as valid SMV data; it then replaces the stored
		// path, with a warning logged.
		if (SmvParseUtil.isSmvValid(guessedSMVFilePath)) {
			LOGGER.warning(String.format("Original SMV file path invalid, replacing with %s", guessedSMVFilePathStr));
			simData.simParams.set(SimParams.SMV_DATA_FILE_NAME, guessedSMVFilePathStr);
			return true;
		} else {
			return false;
		}
	}

	public static void thoroughCheckForErrors(final Window parent, final MerlinApp app, final MerlinData globalData, final Map<Scenario,Param> scenarioParams) throws CancelledException {
		// An empty error list returns at once. Otherwise the error dialog decides, and a cancelled
		// validation becomes a CancelledException.
		try {
			final List<ScenarioSimError> errors = validate(parent, app, globalData, scenarioParams);
			if (errors.isEmpty()) {
				return;
			}
			validateErrors(app, globalData, errors);
		} catch (CancellationException e) {
			throw new CancelledException(e);
		}
	}
	/**
	 * @throws CancelledException If the user cancels the validation
	 */
	private static void validateErrors(final MerlinApp app, MerlinData globalData, final Collection<? extends ScenarioSimError> errs) throws CancelledException {
		// Only critical errors are listed when any exist; otherwise only moderate ones.
		if (errs.isEmpty()) return;
		Collection<? extends ScenarioSimError> crit_errs = filter(errs, e -> e.error.level == SimError.Level.CRITICAL);
		Collection<? extends ScenarioSimError> mod_errs = filter(errs, e -> e.error.level == SimError.Level.MODERATE);

		final Collection<? extends ScenarioSimError> msg_errs = !crit_errs.isEmpty() ? crit_errs : mod_errs;
		
		int td_colWidths[] = new int[] { 3, 0, 1, 2 };
		String td_colHeaders[] = new String[] { intl("Scenario"), intl("Message"), intl("How to Fix"), intl("Components") };
		WarningReport td = new WarningReport(ScenarioSimError.class, td_colWidths, td_colHeaders, 0);

		for (ScenarioSimError e : msg_errs) {
			td.addWarning(e);
		}

		/* dialog button ids */
		final int YES_RESULT = 1;
		final int NO_RESULT = 2;
		final int CANCEL_RESULT = 8;
		final int HELP_RESULT = 0x10;

		int buttons = NO_RESULT | HELP_RESULT;
		if (crit_errs.isEmpty()) {
			buttons |= YES_RESULT | CANCEL_RESULT;
		}

		WarningDlg<ScenarioSimError> dl = new WarningDlg<>(
				app.getActiveFrame(),
				!crit_errs.isEmpty() ? intl("Model Errors") : intl("Model Warnings"),
						!crit_errs.isEmpty() ? intl("The following errors must be fixed before continuing.") : intl("The following issues might cause problems with the simulation. What would you like to do?"),
								td, 
								buttons, 
								!crit_errs.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING);
		
		
		// Hidden until Investigate is chosen. It then selects the objects behind the chosen rows
		// and resets the view to them.
		final JButton showObjs = new JButton(intl("Show Selected Objects"));
		showObjs.setToolTipText(intl("Reset the view to the objects that may have caused the problems."));
		final java.util.function.Consumer<List<? extends IMerlinObj>> runShowObjs = objs -> {
			UIHook.run(showObjs, "Select Warning Objects", new SelObj(objs), 0);
		};
		showObjs.addActionListener(ev -> {
			var scErrs = dl.getSelectedWarnings();
			if (scErrs.isEmpty()) {
				JOptionPane.showMessageDialog(dl, intl("Select at least one row first."), intl("Select a Row"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			var allCause = scErrs.stream().flatMap(x -> x.error.causeObjs.stream()).collect(Collectors.toList());
			if (allCause.isEmpty()) {
				JOptionPane.showMessageDialog(dl, intl("There are no objects associated with the selected rows."), intl("No Objects"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			runShowObjs.accept(allCause);
			app.getModelView().getResetViewToSelOp().run(UIHook.getComponent(ev));
		});
		dl.getActionPanel().add(showObjs, 0);
		showObjs.setVisible(false);

		// Clearing the preferred size lets the button resize to its new text; a button missing
		// from the mask is skipped.
		final BiConsumer<Integer,String> setBtnText = (modalResult, btnText) -> {
			JButton b = dl.getButton(modalResult);
			if (b == null) return;
			b.setPreferredSize(null);
			b.setText(btnText);
		};
		
		final BiConsumer<Integer,Boolean> setBtnVis = (modalResult, vis) -> {
			JButton b = dl.getButton(modalResult);
			if (b == null) return;
			b.setVisible(vis);
		};
		
		// Help stays hidden until the dialog switches to investigation.
		setBtnVis.accept(HELP_RESULT, false);

		if (crit_errs.isEmpty()) {
			dl.getButton(YES_RESULT).setText(intl("Ignore"));
			dl.getButton(YES_RESULT).setToolTipText(intl("Ignore the errors and continue with the simulation."));
			dl.getButton(CANCEL_RESULT).setToolTipText(intl("Cancel the simulation."));
		}
		setBtnText.accept(NO_RESULT, intl("Investigate"));
		dl.getButton(NO_RESULT).setToolTipText(intl("Cancel the simulation and investigate errors."));

		// While the dialog is open, rows whose cause objects are removed from the model drop out
		// of the list. The observer is removed when the dialog closes.
		final IEventObserver obs = (ev) -> {
			IEventRecord rec = ev.getEvents(IMerlinObj.class);			
			if (rec.hasRemovedObjs()) {
				final Set<IMerlinObj> rm = rec.getRemovedObjs();
				dl.removeIf(err -> err.error.causeObjs.stream().anyMatch(rm::contains));
			}
		};
		globalData.getEvents().addObserver(obs);
		
		// The dialog is modeless, so the user can work on the model. The secondary loop blocks
		// this method until exit is called, while still dispatching events.
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		final boolean[] clickedNo = { false };
		// Investigate, after a confirmation that is asked only when there are no critical errors,
		// switches the dialog to investigation. It shows Help and the objects button, hides the
		// decision buttons, and makes row selection select cause objects. It then releases the
		// loop, so the method throws while the dialog stays open.
		dl.getButton(NO_RESULT).addActionListener(ev -> {
			if (crit_errs.isEmpty() && 
					JOptionPane.showConfirmDialog(dl, 
							intl("Are you sure you want to cancel the simulation and investigate errors?"), 
							intl("Cancel Simulation?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) { 
				
				return; 
			}

			/* Enable objs button */
			showObjs.setVisible(true);
			setBtnVis.accept(HELP_RESULT, true);

			/* Hide the decision buttons and set warning dialog message */
			setBtnVis.accept(NO_RESULT, false);
			setBtnVis.accept(CANCEL_RESULT, false);
			setBtnVis.accept(YES_RESULT, false);
			dl.setMessage(intl("Investigate the following errors:"));

			dl.getTable().getSelectionModel().addListSelectionListener(lsev -> {
				if (lsev.getValueIsAdjusting()) return;
				var allCause = dl.getSelectedWarnings().stream()
						.flatMap(x -> x.error.causeObjs.stream())
						.collect(Collectors.toList());
				if (allCause.isEmpty()) return;
				runShowObjs.accept(allCause);
			});

			clickedNo[0] = true;
			loop.exit();
		});
				
		// Closing the dialog also releases the loop, covering the Ignore and Cancel buttons and
		// the window's close box.
		dl.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				globalData.getEvents().removeObserver(obs);
				loop.exit();
			}
		});
		dl.doModeless();
		loop.enter();
		final int result = dl.getStatus();
		// Only Ignore, with no critical errors and no earlier Investigate, lets the run go on;
		// every other outcome cancels.
		if (!(clickedNo[0]) && result == YES_RESULT && crit_errs.isEmpty()) return;
		throw new CancelledException();
	}

	// ---- impl

	public static void checkInProgress(MerlinApp app) throws CancelledException {
		// A modal notice is shown before throwing, so the caller only has to stop.
		if (COUNT.get() > 0) {
			guiDialog dlg = new guiDialog(app.getMainFrame(), intl("Simulation In Progress"), 1);
			guiLabel icon = new guiLabel(UIManager.getIcon("OptionPane.errorIcon"));
			guiPanel p = new guiPanel(new MigLayout());
			p.add(icon);
			p.add(new guiLabel("A Pathfinder simulation is already in progress."));
			dlg.add(p);
			dlg.doModal();
			throw new CancelledException();
		}
	}

	/**
	 * @param app
	 * @param data
	 *            MerlinData
	 * @param selected
	 *            Set of scenarios to prepare
	 * @param rcb
	 *            Run after the user confirmed overwriting outputs, before validation; may be <code>null</code>
	 * @param debug
	 *            Debug flag passed to the Inferno parameters
	 * @return a list of {@link InfernoData}
	 * @throws CancelledException
	 *             The user cancelled the action
	 */
	public static List<InfernoData> prepareEngines(final MerlinApp app, final MerlinData data, Collection<Scenario> selected, Runnable rcb, final boolean debug)
			throws CancelledException {
		// Model events are paused for the whole preparation. Steps: quick check, save if never
		// saved, resolve and create output directories, build parameters, confirm overwrites,
		// callback, thorough check, build KBs and input files, then wrap each scenario in an
		// engine factory.
		try (Events.EventPause ep = data.getEvents().openPause(false)) {
			theTimer timer = new theTimer();
			Consumer<String> msgAndStart = m -> { LOGGER.info(m); timer.reset(); };
			Runnable eomsg = () -> { LOGGER.info(String.format("Done (%.2f s)", timer.curr())); timer.reset(); };

			/* quick check */
			msgAndStart.accept(intl("Checking errors..."));
			quickCheckForErrors(app, data, selected);
			eomsg.run();
			
			/* save model */
			if (data.filename == null) {
				msgAndStart.accept(intl("Saving model..."));
				if (!Save.saveToFile(app, data, false)) {
					throw new CancelledException();
				}
				eomsg.run();
			}

			// The count of all scenarios, not just the selected ones, is passed when deriving each
			// output directory.
			final int numScenarios = data.scenarios.flatten(Scenario.class).size();

			Map<Scenario,ScenarioOutputDir> scenarioOuptutPaths = new IdentityHashMap<>();
			// If any path cannot be determined, the user is told and asked to save the model
			// elsewhere, and every path is determined again. Refusing to save cancels.
			do {

				// determine the output directory of each selected scenario
				try {
					for (Scenario sc :  selected) {
						scenarioOuptutPaths.put(sc, ScenarioUtil.getOutputDir(data.filename, sc.getName(), numScenarios));
					}
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(app.getActiveFrame(), 
							intl("Could not determine output file path. Try saving the model in a different location."),
							intl("Error Creating Outputs"), 
							JOptionPane.ERROR_MESSAGE);
					scenarioOuptutPaths.clear();
					msgAndStart.accept(intl("Saving model..."));
					if (!Save.saveToFile(app, data, true)) {
						throw new CancelledException();
					}
					eomsg.run();
				}
			} while (scenarioOuptutPaths.isEmpty());

			msgAndStart.accept(intl("Creating scenario output directories..."));
			for (ScenarioOutputDir scenarioDir : scenarioOuptutPaths.values()) {
				File dir = scenarioDir.outputDirPath.toFile();
				// A regular file sitting where the directory or its parent should be cancels
				// preparation, as does a directory that cannot be created.
				if (dir.getParentFile().isFile() || dir.isFile()) {
					throw new CancelledException();
				}
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new CancelledException();
				}
			}
			eomsg.run();
			
			Map<Scenario,Param> scenariosToParams = new LinkedIdentityHashMap<>();
			// Parameters are built with each scenario activated in turn, in selection order, and
			// keyed to the scenario's output directory and base name.
			ScenarioUtil.forEachScenarioActivated(data, selected, false, (sc, i_, n_, active) -> {
				Param pm = InfernoUtil.mkInfernoParam(app, data, scenarioOuptutPaths.get(sc).outputDirPath.toFile(), scenarioOuptutPaths.get(sc).baseName.toString(), debug);
				scenariosToParams.put(sc, pm);
				return true;
			});
			
			/* Check if output files exist & warn user */
			{
				// The output files of all scenarios are checked together, so the user answers one
				// overwrite prompt at most.
				final List<File> existingFiles = getExistingFiles(scenariosToParams.values().stream().flatMap(x -> Arrays.stream(x.getOuputFiles())).toList());
				if (!existingFiles.isEmpty()) {
					String exMsg = intl("Existing output files will be overwritten.\nWould you like to continue?");
					if (JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), exMsg, intl("Overwrite Files?"),	JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
						throw new CancelledException();
					}
				}
			}
			
			if (rcb != null) rcb.run();

			/* check errors */
			msgAndStart.accept(intl("Validating model..."));
			// Thorough validation runs only after the overwrite prompt, so the callback's dialog
			// is visible during it.
			thoroughCheckForErrors(app.getActiveFrame(), app, data, scenariosToParams);
			eomsg.run();

			msgAndStart.accept(intl("Creating simulation data"));
			
			// KB errors are collected across all scenarios and shown together after the long task.
			// Only the last input-file write error is kept.
			ArrayList<ScenarioSimError> errs = new ArrayList<>();
			AtomicReference<IOException> writeError = new AtomicReference<>();
			final Map<Scenario,Supplier<KB>> kbs = new LinkedIdentityHashMap<>();
			TaskProgress task = new TaskProgress();
			try {
				MerlinUtil.execLongTaskNoThrow(app.getActiveFrame(), intl("Preparing Simulator"), task, () -> {
					try (SplitProgress progress = task.split(selected.size())) {
						ScenarioUtil.forEachScenarioActivated(data, selected, true, (sc, i, n, active) -> {
							try (MerlinData.ReadLock partialLock = data.lockRead()) {
								// Each scenario gets two progress steps: building its KB, then
								// writing its input file.
								try (SplitProgress subprogress = progress.split(2)) {
									subprogress.setParentMessage((i0, n0) -> String.format(intl("Preparing scenario %1$d/%2$d"), i+1, n));
									progress.check();
									final List<SimError> kb_errs = new ArrayList<>();
									InfernoUtil.KBInfo kb_info = InfernoUtil.mkInfernoKB(data, scenariosToParams.get(sc), kb_errs, subprogress);
									final KB kb = kb_info.kb;
									
									errs.addAll(kb_errs.stream().map(e -> new ScenarioSimError(sc, e)).toList());
									subprogress.incrementParent();
									
									// A single scenario keeps its KB in memory. With several, each
									// KB is serialized to the scenario's KB path and read back,
									// then the file is deleted, when its engine is created. If
									// serializing fails, the KB stays in memory instead. A failed
									// read yields null, and that scenario is skipped.
									if (selected.size() <= 1) {
										kbs.put(sc, () -> kb);
									} else {
										// with several scenarios, keep the KB in a file until its run starts
										final File tmp = scenarioOuptutPaths.get(sc).getKBPath().toFile();
										try (FileOutputStream fo = new FileOutputStream(tmp);
												ObjectOutputStream oo = new ObjectOutputStream(fo)) {
											oo.writeObject(kb);
											kbs.put(sc, () -> {
												KB r;
												try (FileInputStream li = new FileInputStream(tmp);
														ObjectInputStream lo = new ObjectInputStream(li)) {
													r = (KB)lo.readObject();
												} catch (Exception e) {
													return null;
												}
												try {
													tmp.delete();
												} catch (Exception e) {
												}
												return r;
											});
										} catch (IOException e) {
											kbs.put(sc, () -> kb);
										}
									}
									
									try {
										// A null KB is treated like a write failure, so the input
										// file is not written.
										if (kb == null) throw new IOException();
										WriteMesh.writeInputFile(
												data, 
												scenarioOuptutPaths.get(sc).outputDirPath.toFile(), 
												scenarioOuptutPaths.get(sc).baseName.toString(), 
												kb_info, scenariosToParams.get(sc),
												subprogress);
									} catch (IOException e) {
										writeError.set(e);
									}
									
									subprogress.incrementParent();
								}
							}
							progress.incrementParent();
							return true;
						});
					}
					return null;
				});
			} catch (CancellationException e) {
				throw new CancelledException(e);
			}          
			eomsg.run();
			
			// validate warnings
			validateErrors(app, data, errs);

			// A write failure is reported but does not stop the runs.
			if (writeError.get() != null) {
				guiUtil.showError(app, intl("File Error"), intl("Could not write input file."), writeError.get().getCause());
			}

			// Engines are created lazily, one per scenario, when the run thread reaches it.
			// Creation always happens on the event dispatch thread: directly if already there,
			// otherwise through invokeAndWait, whose failure is logged and yields null.
			return selected.stream().map(sc -> new InfernoData(scenarioOuptutPaths.get(sc), win ->  {
				Supplier<Engine> sc2e = () -> finalizeEngine(win, kbs.get(sc));
				if (SwingUtilities.isEventDispatchThread()) {
					return sc2e.get();
				}
				AtomicReference<Engine> engine = new AtomicReference<>();
				try {
					SwingUtilities.invokeAndWait(() -> {
						engine.set(sc2e.get());
					});
				} catch (Throwable th) {
					TeciLogging.log(LOGGER, th);
					return null;
				} 
				return engine.get();
			})).toList();
		}
	}

	/**
	 * Keeps the given files that exist on disk, in input order.
	 */
	private static List<File> getExistingFiles(Collection<File> paths) {
		List<File> pass = new ArrayList<>();
		for (File p : paths) {
			if (p.exists()) {
				pass.add(p);
			}
		}
		return pass;
	}

	/** Loads the supplied KB into a new engine; returns <code>null</code> on failure. */
	private static Engine finalizeEngine(Window window, Supplier<KB> kbSupplier) {
		// Calling the supplier may read and delete a serialized KB, so each supplier is meant to
		// be used once.
		KB simulator = kbSupplier.get();
		if (simulator == null) {
			LOGGER.severe(intl("Error: Could not load cached simulation state. Skipping this scenario."));
			return null;
		}
		try {
			TaskProgress task = new TaskProgress();
			// Two progress steps: initializing the KB, then wrapping it in an Engine with its own
			// parameters. Execution failures and cancellation both return null, which the run loop
			// treats as a skipped scenario.
			Engine result = MerlinUtil.execLongTask(window, intl("Finalizing simulator"), task, () -> {
				try (SplitProgress progress = task.split(2)) {
					simulator.init(progress);
					progress.incrementParent();
					Engine engine = new Engine(simulator, simulator.getParams(), null);
					progress.incrementParent();
					return engine;
				}
			});
			return result;
		} catch (ExecutionException e) {
			LOGGER.severe(intl("Error: Could not write results files."));
			return null;
		} catch (CancellationException e) {
			return null;
		}
	}

	/**
	 * Starts an Inferno run.
	 * 
	 * @param rcb    the callback
	 * @param props  the Inferno run properties
	 * @param infernoPaths KBs and output paths
	 */
	public static RunInferno.IRunApi run(Window parent, RunInferno.IRunCallback rcb,
			final TeciProps props, final Collection<? extends InfernoData> infernoPaths) {
		// The queue is shared with the Responder, so cancel, stop and clearQueue drop the runs
		// that have not started yet.
		final ArrayDeque<InfernoData> simQueue = new ArrayDeque<>(infernoPaths);
		RunInferno.Responder r = new RunInferno.Responder(simQueue);

		// launch sim
		Thread simThread = new Thread(() -> {
			COUNT.incrementAndGet();
			try {
				int numSims = simQueue.size();
				int simCount = 0;
	
				while (!simQueue.isEmpty()) {
					rcb.setScenariosRemaining(simQueue.size());
					InfernoData simData = simQueue.poll();
					
					r.setStatus(simData, ScenarioStatus.IN_PROGRESS);
					Engine simulator = simData.createEngine.apply(parent);
					
					// Skipped scenarios keep the IN_PROGRESS status set just above, since no other
					// status is recorded for them.
					if (simulator == null) {
						simCount++;
						r.setEngine(null);
						rcb.setState(RunState.SIM_NEXT);
						continue;
					}
	
					rcb.nextSim(simData.getOutputDir().getResultsFilePath().toString(), simCount, numSims, simulator);
					simCount++;
					rcb.setState(RunState.SIM_PRE);
					// Publishing the engine lets pause, resume, skip and stop reach the current
					// run. It is cleared again after each run.
					r.setEngine(simulator);
					simulator.addObserver(new RunInferno.RunCallbackUpdater(rcb));
					simulator.run(props);
					try {
						simulator.waitUntilFinished(100);
						if (!simulator.wasCanceled()) {
							rcb.completed();
							r.setStatus(simData, ScenarioStatus.COMPLETED);
						} else {
							r.setStatus(simData, ScenarioStatus.CANCELED);
						}
					} catch (FileNotFoundException e) {
						LOGGER.severe(intl("The simulation cannot continue:"));
						logExceptionChain(e);
						r.setStatus(simData, ScenarioStatus.ERROR);
					} catch (ExecutionException e) {
						rcb.report(e.getCause() != null ? e.getCause() : e);
						r.setStatus(simData, ScenarioStatus.ERROR);
					}
	
					r.setEngine(null);
					rcb.setState(RunState.SIM_NEXT);
				}
				rcb.finished();
				rcb.setState(RunState.SIM_FINISHED);
			} finally {
				COUNT.decrementAndGet();
			}		
		});
		r.setSimThread(simThread);
		// The thread is attached to the Responder before it starts, so join never misses it.
		simThread.start(); // !!! Must start after initialization
		return r;
	}

	/**
	 * Logs each exception in the cause chain on its own line, for example "[IOException] disk
	 * full" followed by its cause's line.
	 */
	public static void logExceptionChain(Throwable th) {
		if (th == null) return;
		final String msg = String.format("[%s] %s", th.getClass().getSimpleName(), th.getMessage());
		LOGGER.severe(msg);
		logExceptionChain(th.getCause());
	}

	// ---- XFace

	public interface IRunCallback {
		void nextSim(String outputDir, int simNum, int totalSims, Engine engine);
		
		void setScenariosRemaining(int scenariosRemaining);
		
		void setState(RunState mode);
		
		void report(Throwable err);
		
		void update(IPropertySet meta);
		
		void completed();
		
		void finished();
	}	

	/**
	 * Control surface handed to the run dialog. The Responder implements it, and each call acts on
	 * the engine currently running or on the pending queue.
	 */
	public interface IRunApi {
		void join(long millis);
		void skip();
		void cancel();
		void stop();
		void pause();
		void resume();
		void showDebugView(Window parent);
		void clearQueue();
		RunInferno.ScenarioStatus getStatus(ScenarioUtil.ScenarioOutputDir outForScen);
	}

	/**
	 * Pairs a scenario's output directory with a factory the run thread calls once, passing the
	 * parent window, to build that scenario's engine. The factory may return null.
	 */
	public static class InfernoData { 

		private final Function<Window,Engine> createEngine;
		private final ScenarioUtil.ScenarioOutputDir outputDir; 
		
		public InfernoData(final ScenarioUtil.ScenarioOutputDir outputDir, Function<Window,Engine> createEngine) {
			this.outputDir = outputDir;
			this.createEngine = createEngine;
		}

		public ScenarioUtil.ScenarioOutputDir getOutputDir() {
			return outputDir;
		}
	}

	/** Represents the state of a running Inferno engine */
	public static enum RunState {
		/** Before simulation */
		SIM_PRE, 
		/** After simulation */
		SIM_POST, 
		/** Inferno load/write results */
		SIM_TRANSITION, 
		/** Running next Inferno sim */
		SIM_NEXT, 
		/** Inferno engine state changed */
		SIM_CHANGED, 
		/** Simulation finished. */
		SIM_FINISHED,
		/** Inferno engine paused */
		SIM_PAUSED,
		/** Inferno engine running */
		SIM_RUNNING,
		;

		/**
		 * Every state except SIM_FINISHED counts as in progress, including paused.
		 */
		public boolean isInProgress() { return this != SIM_FINISHED; }
	}
	
	/**
	 * desc is the text shown in the scenario picker labels.
	 */
	public static enum ScenarioStatus {
		NOT_STARTED(intl("Not started")),IN_PROGRESS(intl("In progress")),
		COMPLETED(intl("Completed")),
		CANCELED(intl("Canceled")),
		ERROR(intl("Error")),
		;
		public final String desc; 
		private ScenarioStatus(String desc) {
			this.desc = desc;
		}
	}

	/**
	 * Shared between the run thread and the dialog. Each control method copies engine to a local
	 * before its null check, so a concurrent setEngine(null) cannot slip in between. Each run is
	 * kept in at most one of the four status sets.
	 */
	private static class Responder implements IRunApi {
		private Engine engine;
		private Thread simThread;
		private final ArrayDeque<InfernoData> simQueue;
		private final IdentityHashSet<InfernoData> inProgress = new IdentityHashSet<>();
		private final IdentityHashSet<InfernoData> completed = new IdentityHashSet<>();
		private final IdentityHashSet<InfernoData> canceled = new IdentityHashSet<>();
		private final IdentityHashSet<InfernoData> error = new IdentityHashSet<>();

		public Responder(ArrayDeque<InfernoData> simQueue) {
			this.simQueue = simQueue;
		}

		void setEngine(Engine simulator) {
			engine = simulator;
		}

		void setSimThread(Thread simThread) {
			this.simThread = simThread;
		}

		/**
		 * Removing the entry from every set before adding it keeps each run in one status only;
		 * NOT_STARTED leaves it in none.
		 */
		synchronized void setStatus(InfernoData id, ScenarioStatus status) {
			inProgress.remove(id);
			completed.remove(id);
			canceled.remove(id);
			error.remove(id);
			switch (status) {
			case IN_PROGRESS -> inProgress.add(id);
			case COMPLETED -> completed.add(id);
			case CANCELED -> canceled.add(id);
			case ERROR -> error.add(id);
			case NOT_STARTED -> {}
			}
		}

		@Override
		public void join(long millis) {
			if (simThread != null) {
				try {
					simThread.join(millis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		/**
		 * Cancels only the current engine. The loop records it as CANCELED and goes on with the
		 * next queued scenario.
		 */
		@Override
		public void skip() {
			final Engine e = engine;
			if (e != null) e.cancel();
		}

		/**
		 * Cancels the current engine and drops all queued scenarios, so the loop ends after this
		 * run.
		 */
		@Override
		public void cancel() {
			final Engine e = engine;
			if (e != null) e.cancel();
			simQueue.clear();
		}

		/**
		 * Stops the current engine and waits for it, ignoring failures, before dropping the queue.
		 */
		@Override
		public void stop() {
			final Engine e = engine;
			if (e != null) {
				e.stop();
				try {
					e.waitUntilFinished(100);
				} catch (ExecutionException | FileNotFoundException ex) {}
			}
			simQueue.clear();
		}

		@Override
		public void pause() {
			final Engine e = engine;
			if (e != null) e.pause();
		}

		@Override
		public void resume() {
			final Engine e = engine;
			if (e != null) e.resume();
		}

		@Override
		public void showDebugView(Window parent) {
			final Engine e = engine;
			if (e != null) e.showVis();
		}

		@Override
		public void clearQueue() {
			simQueue.clear();
		}

		/**
		 * Runs are matched by their output directory object, not by equality. If several sets held
		 * a match, IN_PROGRESS wins over COMPLETED, then ERROR, then CANCELED.
		 */
		@Override
		public synchronized ScenarioStatus getStatus(ScenarioOutputDir outdir) {
			/* Output dirs are matched by reference, not by equality. */
			var inprog = indexOf(inProgress, outdir) >= 0;
			var comp = indexOf(completed, outdir) >= 0;
			var canc = indexOf(canceled, outdir) >= 0;
			var err = indexOf(error, outdir) >= 0;
			if (inprog) return ScenarioStatus.IN_PROGRESS;
			if (comp) return ScenarioStatus.COMPLETED;
			if (err) return ScenarioStatus.ERROR;
			if (canc) return ScenarioStatus.CANCELED;
			return ScenarioStatus.NOT_STARTED;
		}
		
		/**
		 * Returns the position in iteration order or -1; callers use only the sign.
		 */
		private static int indexOf(Collection<InfernoData> dataColl, ScenarioOutputDir outdir) {
			int i = 0; 
			for (InfernoData d : dataColl) {
				if (d.outputDir == outdir) return i;
				i++;
			}
			return -1;
		}
	}

	/**
	 * Turns engine progress notifications into callback updates. Paused and running states also
	 * switch the dialog's run state; other notification objects are ignored.
	 */
	private static class RunCallbackUpdater implements java.util.Observer {
		private final IRunCallback rcb;

		public RunCallbackUpdater(IRunCallback rcb) {
			this.rcb = rcb;
		}

		@Override
		public void update(java.util.Observable o, Object arg) {
			// The engine posts its progress as a meta property set; its state tells paused from
			// running (a finished engine is reported by the run loop).
			if (!(arg instanceof IPropertySet)) return;
			final IPropertySet meta = (IPropertySet) arg;
			final Engine.State state = meta.get(Engine.META_STATE);
			if (state == Engine.State.PAUSED) {
				rcb.setState(RunState.SIM_PAUSED);
			} else if (state == Engine.State.RUNNING) {
				rcb.setState(RunState.SIM_RUNNING);
			}
			rcb.update(meta);
		}
	}

	/**
	 * Stored properties of the {@link RunInferno} action.
	 * <ul>
	 * <li>{@link #PROP_SCENARIOS} - Selected scenarios
	 * </ul>
	 *
	 */
	public static class ActionProps extends ActionProperties.Props {
		/**
		 * Key under which these properties are stored in the model's action properties.
		 */
		public static final String KIND = "RunInferno.ActionProps";

		/** Selected scenarios <br><br>
		 * <strong>Type:</strong> {@link IdentityHashSet}{@code <}{@link Scenario}{@code >} <br>
		 * */
		public static final ActionProperties.Prop<Set<Scenario>> PROP_SCENARIOS  = new ActionProperties.Prop<>("PROP_SCENARIOS", "Scenarios", "Selected scenarios", new IdentityHashSet<>());

		@SuppressWarnings("unchecked")
		private ActionProps() {
			super(KIND, false, PROP_SCENARIOS);
		}
	}

	/**
	 * Replaces the model's selection with the given objects when run through UIHook.
	 */
	private static class SelObj extends AMerlinOp {
		private final List<? extends IMerlinObj> objs;

		public SelObj(List<? extends IMerlinObj> objs) {
			this.objs = objs;
		}
		@Override
		public void run(MerlinApp app, MerlinData data) {
			data.selection.set(objs);
		}
	}

	/**
	 * Holds a (reporting object, starting component, destination) triple for the reachability
	 * cache in validateDestinations.
	 */
	private static class Tuple3<T1,T2,T3> {
		public final T1 v1;
		public final T2 v2;
		public final T3 v3;

		public Tuple3(T1 v1, T2 v2, T3 v3) {
			this.v1 = v1;
			this.v2 = v2;
			this.v3 = v3;
		}
	}
}
