/*
 * Builds a Swing frame that shows a running simulation engine through a GLView and lets the user
 * inspect and steer it. The constructor creates the GL view and hides the density-field layers. It
 * then builds an ordered list of labels, filter toggles and null separators, and lays out toolbars
 * on top, a control panel at the bottom, and a split pane with the view on the left and tabbed
 * property tables on the right. render is the per-frame entry point: it passes data to the view,
 * refreshes every table from the stored selected agent and the engine, and syncs the time label
 * and pause button. Occupant selection in the control panel goes through updateTables, which
 * stores the agent for later renders.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.QBaseQueue;
import inferno.elevator.Elevator;
import inferno.geom.VorDensityField;
import inferno.sim.AgentVehicle;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.Engine;
import inferno.sim.EngineOp$PauseEngine;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.steering.inverse.LaneBehavior;
import inferno.vis.rend.RendAgentVehicle;
import inferno.vis.rend.RendAttractor;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendOccSource;
import inferno.vis.rend.RendOccTarget;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;
import inferno.vis.rend.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Simulation Viewer
 */
public class GLWindow extends guiFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Used by the inner action classes as well, so FilterAction instances can only be built after
	 * this field is assigned.
	 */
	final GLView			d_glView;
	/**
	 * Ordered mix of String labels, FilterAction toggles and nulls; createActionToolBar reads it
	 * front to back, so the order here is the order of the toolbar layout.
	 */
	private final Object[]	d_filters;
	final Engine			d_engine;
	private PropertiesTableAllFields d_propertiesTableOccupants;
	/**
	 * Last agent passed to updateTables; render passes it back in each frame so the tables follow
	 * that agent as it changes, and null means nothing is selected.
	 */
	private OccAgent d_selectedAgent;
	private JLabel d_simTimeLabel;
	private PropertiesTableGlobal d_propertiesTableGlobal;
	/**
	 * Created in createControlPanel, which must run before updatePausePlayButton or render touch
	 * it.
	 */
	JButton d_pausePlayButton;
	private PropertiesTableAllFields d_propertiesTableNode;
	private PropertiesTableAllFields d_propertiesTableElevator;
	private PropertiesTableAllFields d_propertiesTableSubUnits;
	private NavigateMeshTable d_navigateMeshTable;
	private NavigateMeshTable d_navigateMeshTableMaxSpeeds;
	private LocallyQuickestTable d_locallyQuickestTable;
	private LocallyQuickestDoorsTable d_locallyQuickestDoorsTable;
	private PropertiesTableAllFields d_laneBehaviorTable;
	private guiLabel d_nameLbl;
	/**
	 * Together with cursorYLabel, set up in createControlPanel, so updateCoordinates depends on
	 * the constructor having completed.
	 */
	private JLabel cursorXLabel;
	private JLabel cursorYLabel;

	private PropertiesTableAllFields d_vehicleAgentTable;
	private PropertiesTableAllFields d_assistedEvacClientTable;
	/**
	 * Per-agent table that updateTables fills from the whole OccAgent rather than its occupant.
	 */
	private CalculatedTable d_calcTable;

	/**
	 * Selection panes whose current choice is read on every updateTables call to refresh the
	 * elevator and node tables.
	 */
	SelectionTablePanel d_elevatorPane;
	SelectionTablePanel d_nodePane;

	/**
	 * The order of steps matters. The view must exist before the filter list, because each
	 * FilterAction registers its filter on the view as it is built. d_filters must be set before
	 * createActionToolBar reads it, and the tables and control panel must exist before render or
	 * updateTables is called.
	 */
	@SuppressWarnings("unchecked")
	public GLWindow(String name, Engine engine) {
		super(name);

		d_engine = engine;

		try {
			// Because d_glView is final, every path has to assign it or throw, so a failure to
			// create the GL surface is rethrown as an unchecked RuntimeException carrying only the
			// exception message.
			d_glView = new GLView(getGD(), getPF(), d_engine);
			
			// turn off VDF rendering by default
			d_glView.getFilters().registerFilter(RendVorDensityField$DENSITY_SUBSAMPLE.class, Predicates.alwaysFalse());
			// Registering an always-false predicate for a renderer class hides that layer; no
			// toolbar toggle is offered for these classes except the Voronoi outline further down.
			d_glView.getFilters().registerFilter(RendVorDensityField$DENSITY_TRIANGLES.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField$DENSITY_VOR.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField$TRI_OUTLINE_FILTER.class, Predicates.alwaysFalse());
			d_glView.getFilters().registerFilter(RendVorDensityField$VOR_OUTLINE_FILTER.class, Predicates.alwaysFalse());
		} catch (LWJGLException e) {
			throw new RuntimeException(e.getMessage());
		}

		// The element type is Serializable so that Strings, actions and nulls can share one list.
		List<Serializable> filterActions = new ArrayList<Serializable>();
		// A String becomes a label, a FilterAction becomes a toggle button, a single null becomes
		// a separator, and two nulls in a row start a new toolbar. The null pair after Sel. Social
		// Dist therefore puts the node and later toggles on a second bar. A toggle built with
		// false registers its filter at once, so that layer starts hidden.
		filterActions.addAll(Arrays.asList("Mesh:", 
				new FilterAction("Verts", RendVertex$VISIBLE.class, true),
				new FilterAction("Tris", RendWingedEdge$TRI_OUTLINE_FILTER.class, false),
				new FilterAction("Animate", GLView$ANIMATION_FILTER.class, false),
				new FilterAction("Traversable Edges", RendWingedEdge$TRAVERSABLE_EDGE_FILTER.class, false),
				new FilterAction("Trimmed Edges", RendWingedEdge$TRIMMED_EDGE_FILTER.class, false),
				new FilterAction("Color by Flags", RendMeshTri$COLOR_BY_FLAGS.class, false),
				null,
				"Occ Colors:",
				new FilterAction("Occupants", RendOccAgent$OCC_FILTER.class, true),
				new FilterAction("Priority", RendOccAgent$COLOR_PRIORITY_FILTER.class, false),
				new FilterAction("Full Path", RendOccAgent$FULL_PATH_FILTER.class, false),
				new FilterAction("Groups", RendOccAgent$OCC_GROUPS_FILTER.class, false),
				new FilterAction("Counterflow", RendOccAgent$COUNTERFLOW_FILTER.class, false),
				new FilterAction("Display Orient", RendAgentVehicle$DISPLAY_ORIENT.class, false),
				new FilterAction("Social Dist", RendOccAgent$SOCIAL_DIST_FILTER.class, false),
				new FilterAction("Sel. Social Dist", RendOccAgent$SEL_SOCIAL_DIST_FILTER.class, false),
				null,
				null,
				"Nodes:",
				new FilterAction("Sub-mesh", RendNode$FILTER_SUBMESH.class, true),
				new FilterAction("Door Dists", RendNode$FILTER_DOOR_DISTS.class, false),
				new FilterAction("All Door Dists", RendNode$FILTER_ALL_DOOR_DISTS.class, false),
				null,
				"Occ Source:",
				new FilterAction("Segments", RendOccSource$SEGMENTS.class, false),
				"Occ Targets:",
				new FilterAction("Visible", RendOccTarget$FILTER.class, true),
				new FilterAction("Priority", RendOccTarget$PRIORITY.class, false),
				"Triggers:",
				new FilterAction("Visible", RendAttractor$FILTER.class, true),
				new FilterAction("Influence", RendAttractor$INFLUENCE.class, false),
				"Occ Paths:",
				new FilterAction("Debug", RendOccAgent$PATH_GEN_INFO.class, false)));
		
		// The Voronoi outline toggle is added only when the engine has density fields; its leading
		// null puts a separator before it on the last toolbar.
		if (d_engine.hasDensityFields()) {
			filterActions.addAll(Arrays.asList(null,
				new FilterAction("Occ Voronoi", RendVorDensityField$VOR_OUTLINE_FILTER.class, false)));
		}
		// A snapshot of the list; createActionToolBar reads only this array.
		d_filters = filterActions.toArray();
		
		// Stacks the cursor-tool bar, each filter toolbar and the path-debug bar as full-width
		// rows in that order.
		final JPanel layout = new JPanel();
		GridBagHelper h = new GridBagHelper(layout);
		h.addFilledRow(createToolsToolBar());
		for (JToolBar toolBar : createActionToolBar())
			h.addFilledRow(toolBar);
		h.addFilledRow(createPathToolbar());
		getContentPane().add(layout, BorderLayout.NORTH);
		getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);

		JPanel rendViewPanel = new JPanel();
		rendViewPanel.setLayout(new BorderLayout());

		// A zero minimum size lets the split pane divider shrink the GL view all the way.
		d_glView.setMinimumSize(new Dimension(0, 0));
		rendViewPanel.add(d_glView, BorderLayout.CENTER);

		// The GL view sits on the left and the tabbed tables on the right, and one-touch buttons
		// collapse either side.
		final JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rendViewPanel, createTablesPanel());
		splitPanel.setOneTouchExpandable(true);
		getContentPane().add(splitPanel, BorderLayout.CENTER);

		// pack sizes the frame to its children's preferred sizes, and a null argument to
		// setLocationRelativeTo centres the window on screen.
		pack();
		
		setLocationRelativeTo(null);

		// Closing disposes only this frame and does not exit the application.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/**
	 * Creates every inspection table, stores them in the fields that updateTables later refreshes,
	 * and returns a panel with the occupant name above a tab set.
	 */
	private Component createTablesPanel() {
		// Label helper: bold when the flag is true, with a fixed height of 20 pixels and its own
		// preferred width kept.
		final BiFunction<String, Boolean, guiLabel> label = (s, b) -> {
			final guiLabel l = new guiLabel(s);
			if (b) l.setFont(l.getFont().deriveFont(Font.BOLD));
			l.setPreferredSize(new Dimension(l.getPreferredSize().width, 20));
			return l;
		};
		
		// Each PropertiesTableAllFields is built from one class's declared fields and later filled
		// by update with an instance; updateTables passes null when there is nothing to show.
		d_propertiesTableOccupants = new PropertiesTableAllFields(Occupant.class.getDeclaredFields());
		d_propertiesTableGlobal = new PropertiesTableGlobal();
		final PropertiesTableAllFields d_propertiesTablePotentialCosts;
		// This table is local and is filled only here from the engine's parameters; updateTables
		// never updates it again.
		d_propertiesTablePotentialCosts = new PropertiesTableAllFields(Param.class.getDeclaredFields());
		d_propertiesTablePotentialCosts.update(d_engine.getParam());
		d_propertiesTableNode = new PropertiesTableAllFields(ANode.class.getDeclaredFields());
		d_propertiesTableSubUnits = new PropertiesTableAllFields(QBaseQueue.class.getDeclaredFields());
		// Two NavigateMeshTable views over the same KB differ in the per-entry values and totals
		// they select (costs and totalCost, or maxSpeeds and totalMaxSpeed) and in their title and
		// final flag.
		d_navigateMeshTable = new NavigateMeshTable(d_engine.getKB(), this,
			t -> t.costs, t -> t.totalCost, "COSTS", false);
		d_navigateMeshTableMaxSpeeds = new NavigateMeshTable(d_engine.getKB(), this,
			t -> t.maxSpeeds, t -> t.totalMaxSpeed, "MAX SPEEDS", true);
		d_locallyQuickestTable = new LocallyQuickestTable(d_engine.getKB());
		d_locallyQuickestDoorsTable = new LocallyQuickestDoorsTable(d_engine.getKB());
		d_laneBehaviorTable = new PropertiesTableAllFields(LaneBehavior.class.getDeclaredFields());
		d_vehicleAgentTable = new PropertiesTableAllFields(AgentVehicle.class.getDeclaredFields());
		d_assistedEvacClientTable = new PropertiesTableAllFields(AssistedEvacClientAgent.class.getDeclaredFields());
		d_calcTable = new CalculatedTable(d_engine.getKB());

		d_nameLbl = label.apply("", false);
		

		// Nodes are keyed by annotatedName; if two nodes share a name, the array lists both but
		// the map keeps only the later one.
		List<ANode> nodes = d_engine.getKB().getNodes();
		String[] nodeNames = new String[nodes.size()];
		Map<String, ANode> nodeMap = new HashMap<String, ANode>();
		for (int i = 0; i < nodes.size(); i++) {
			nodeNames[i] = nodes.get(i).annotatedName;
			nodeMap.put(nodes.get(i).annotatedName, nodes.get(i));
		}
		d_nodePane = new SelectionTablePanel(d_propertiesTableNode, nodeNames, nodeMap);

		// Elevators are named and keyed by their traveling node's annotatedName, under the same
		// rule for duplicate names as the nodes.
		List<Elevator> elevators = d_engine.getKB().getElevatorModel().getElevators();

		// Collects declared fields across all concrete elevator classes so that one table can show
		// any elevator; the set drops the repeats when several elevators share a class, and its
		// iteration order is undefined.
		final HashSet<Field> fields = new HashSet<Field>();
		String[] elevatorNames = new String[elevators.size()];
		Map<String, Elevator> elevatorMap = new HashMap<String, Elevator>();
		for (int i = 0; i < elevators.size(); i++) {
			Collections.addAll(fields, elevators.get(i).getClass().getDeclaredFields());
			elevatorNames[i] = elevators.get(i).getTravelingNode().annotatedName;
			elevatorMap.put(elevators.get(i).getTravelingNode().annotatedName, elevators.get(i));
		}

		d_propertiesTableElevator = new PropertiesTableAllFields(theUtil.toArray(fields, Field.class));
		d_elevatorPane = new SelectionTablePanel(d_propertiesTableElevator, elevatorNames, elevatorMap);

		/* create the tabbed panel for the other tables */

		JPanel lqp = new JPanel(new BorderLayout());
		// Locally-quickest tab: the main table fills the centre, and the 300 by 300 doors
		// comparison matrix with its bold title sits below it.
		lqp.add(d_locallyQuickestTable.getPanel(), BorderLayout.CENTER);
		JPanel lqdp = new JPanel(new BorderLayout());
		lqdp.add(d_locallyQuickestDoorsTable.getTable(), BorderLayout.CENTER);
		JLabel lqdpl = new JLabel("Doors comparison");
		lqdpl.setFont(lqdpl.getFont().deriveFont(Font.BOLD));
		lqdpl.setToolTipText("(X[i][j] == 1) -> cost(i) > cost(j)");
		lqdp.add(lqdpl, BorderLayout.NORTH);
		lqdp.setPreferredSize(new Dimension(300,300));
		lqp.add(lqdp, BorderLayout.SOUTH);
		// Both mesh tables are stacked with equal weight inside a single scrolling panel.
		final JPanel gridBagHack = new JPanel();
		GridBagHelper h = new GridBagHelper(gridBagHack);
		h.addRow(d_navigateMeshTable.getPanel(), 1.0d);
		h.addRow(d_navigateMeshTableMaxSpeeds.getPanel(), 1.0d);
		final JScrollPane scrollPanel = new JScrollPane(gridBagHack);
		
		// name of occ
		guiPanel nameGuiPanel = new guiPanel();
		GridBagHelper h2 = new GridBagHelper(nameGuiPanel);
		// One unit of spacing between rows in the name header.
		h2.rowSpace = 1;
		h2.addRow(label.apply("Name:", true), d_nameLbl, 0, 1.0d);
		h2.finalizeRows();
		
		final JPanel mainPane = new JPanel(new BorderLayout());
		mainPane.add(nameGuiPanel, BorderLayout.NORTH);
		
		// Tab order as the user sees it; the Nodes and Elevators tabs hold their selection panes
		// rather than bare tables.
		final JTabbedPane jtp = new JTabbedPane();
		jtp.add("Occupant", new JScrollPane(d_propertiesTableOccupants.getTable()));
		jtp.add("Global", new JScrollPane(d_propertiesTableGlobal.getTable()));
		jtp.add("Param", new JScrollPane(d_propertiesTablePotentialCosts.getTable()));
		jtp.add("Nodes", d_nodePane.getPanel());
		jtp.add("Elevators", d_elevatorPane.getPanel());
		jtp.add("Navigate mesh", scrollPanel);
		jtp.add("Locally quickest", lqp);
		jtp.addTab("Lane behavior", new JScrollPane(d_laneBehaviorTable.getTable()));
		jtp.add("Vehicle agent", new JScrollPane(d_vehicleAgentTable.getTable()));
		jtp.add("Assisted Evac Client", new JScrollPane(d_assistedEvacClientTable.getTable()));
		jtp.add("Calculated", new JScrollPane(d_calcTable.getTable()));

		mainPane.add(jtp, BorderLayout.CENTER);
		return mainPane;
	}

	/**
	 * With a non-null agent, the per-agent tables are filled from the agent, its occupant, its
	 * vehicle, its assisted-evacuation module and its lane-behavior debug object. With null, every
	 * one of them is cleared with null. The global, elevator, sub-unit and node tables are
	 * refreshed either way from the engine and the two selection panes.
	 */
	public void updateTables(OccAgent selectedAgent) {
		d_selectedAgent = selectedAgent;
		if (d_selectedAgent != null) {
			d_nameLbl.setText(d_selectedAgent.getOcc().name);
			d_propertiesTableOccupants.update(d_selectedAgent.getOcc());
			d_navigateMeshTable.update(d_selectedAgent.getOcc());
			d_navigateMeshTableMaxSpeeds.update(d_selectedAgent.getOcc());
			d_locallyQuickestTable.update(d_selectedAgent.getOcc());
			d_locallyQuickestDoorsTable.update(d_selectedAgent);
			d_calcTable.update(d_selectedAgent);
			// Passing null when there is no vehicle keeps the previous agent's vehicle from
			// staying on screen.
			if (d_selectedAgent.hasVehicle()) {
				d_vehicleAgentTable.update(d_selectedAgent.getVehicle());
			} else {
				d_vehicleAgentTable.update(null);
			}

			// The module is an optional value, so the table gets its contents only when one is
			// present and is cleared otherwise.
			if (d_selectedAgent.getAssistedEvacClientModule().isPresent()) {
				d_assistedEvacClientTable.update(d_selectedAgent.getAssistedEvacClientModule().get());
			} else {
				d_assistedEvacClientTable.update(null);
			}

			// The lane behavior is fetched as a debug object stored for the occupant under the
			// LANE_BEHAVIOR key; the cast runs only when a value exists, and any non-LaneBehavior
			// value would throw ClassCastException.
			Object laneBehaviorObj = d_engine.getKB().getProps().getDbgObj(d_selectedAgent.getOcc(), "LANE_BEHAVIOR");
			LaneBehavior lb = null;
			if (laneBehaviorObj != null) {
				lb = (LaneBehavior) laneBehaviorObj;
			}
			d_laneBehaviorTable.update(lb);
		} else {
			d_nameLbl.setText("");
			d_propertiesTableOccupants.update(null);
			d_navigateMeshTable.update(null);
			d_navigateMeshTableMaxSpeeds.update(null);
			d_locallyQuickestTable.update(null);
			d_locallyQuickestDoorsTable.update(null);
			d_laneBehaviorTable.update(null);
			d_vehicleAgentTable.update(null);
			d_assistedEvacClientTable.update(null);
			d_calcTable.update(null);
		}

		// These tables are refreshed whether or not an agent is selected.
		d_propertiesTableGlobal.update(d_engine);
		d_propertiesTableElevator.update(d_elevatorPane.getSelection());
		
		// Only the first base queue is shown; with none, the sub-unit table is not updated and
		// keeps its earlier contents.
		if (!d_engine.getKB().getBaseQueues().isEmpty())
			d_propertiesTableSubUnits.update(d_engine.getKB().getBaseQueues().get(0));
		// Reads whatever node is currently chosen in the Nodes tab, so changing that choice shows
		// up on the next update.
		d_propertiesTableNode.update(d_nodePane.getSelection());
	}

	/**
	 * One toolbar button per cursor tool, each taken from the view's tool manager.
	 */
	private JToolBar createToolsToolBar() {
		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(false);
		Utils.noToolBarFocus(toolBar);
	
		for (CursorTool tool : d_glView.getTools())
			toolBar.add(d_glView.getToolMgr().getToolbarButton(tool));
	
		return toolBar;
	}

	/**
	 * Turns d_filters into one or more toolbars, returned in display order.
	 */
	private List<JToolBar> createActionToolBar() {
		final List<JToolBar> toolBars = new ArrayList<JToolBar>();
		// Each new bar is recorded as it is created, so the list order matches the split points
		// found in d_filters.
		final Supplier<JToolBar> nextBar = () -> {
			final JToolBar b = newToolBar();
			toolBars.add(b);
			return b;
		};
		JToolBar toolBar = nextBar.get();
		// BoolActions with a non-negative group id share one ButtonGroup per id, which makes them
		// mutually exclusive; the id -1 means a stand-alone toggle.
		Map<Integer, ButtonGroup> groups = new HashMap<Integer, ButtonGroup>();

		// two consecutive nulls start a new toolbar, a single null adds a separator
		for (int i = 0; i < d_filters.length; i++) {
			// Any element that is not a String, null or BoolAction is skipped without a control.
			Object f = d_filters[i];
			if (f instanceof String) {
				toolBar.add(new guiLabel((String) f));
			} else if (f == null) {
				// For example, with nulls at i and i+1 a new bar starts and ++i consumes the
				// second null, so the loop resumes after the pair. A null in the last slot fails
				// the bounds test and becomes a separator.
				if (i < d_filters.length - 1 && d_filters[i + 1] == null) {
					toolBar = nextBar.get();
					++i;
				} else
					toolBar.addSeparator();
			} else if (f instanceof BoolAction) {
				BoolAction bf = (BoolAction) f;
				JToggleButton jtb = new JToggleButton(bf);
				int groupId = bf.getGroupID();
				if (groupId >= 0) {
					ButtonGroup g = groups.get(groupId);
					if (g == null) {
						g = new ButtonGroup();
						groups.put(groupId, g);
					}
					g.add(jtb);
				}
				toolBar.add(jtb);
			}
		}
		return toolBars;
	}
	
	/**
	 * Controls for stepping through the view's path-debug node index. Each button changes nodeIx,
	 * writes it back to the index field and re-renders, while an Animate toggle advances the index
	 * on a Swing timer.
	 */
	private JToolBar createPathToolbar() {
		final JToolBar pathToolbar = newToolBar();
		pathToolbar.add(new guiLabel("Path Debug:"));
		// Index field, kept in step with nodeIx by every action below.
		final ValueField nodeIxFld = ValueFields.intFld(IntVR.above(0, true));
		nodeIxFld.setMaximumSize(new Dimension(100, 100));
		
		final ValueField delayFld = ValueFields.udFld(new UnitDouble(1, SI.MILLI(SI.SECOND)));
		delayFld.setMaximumSize(new Dimension(100, 100));
		// Delay in whole milliseconds, truncated and clamped to at least 1; for example, 0.4 ms
		// becomes 0 and then 1.
		final IntSupplier delay = () -> Math.max(1, (int) ((UnitDouble) delayFld.getValue()).get(SI.MILLI(SI.SECOND)));
		
		// Wraps each handler so that after it changes nodeIx, the index field shows the new value
		// and the view re-renders.
		BiConsumer<String, Consumer<ActionEvent>> addAction = (name, proc) -> {
			pathToolbar.add(new FuncAction(name, e -> {
				proc.accept(e);
				nodeIxFld.setValue(d_glView.getPathDebug().nodeIx);
				d_glView.render();
			}));
		};
		addAction.accept("Reset", e -> {
			d_glView.getPathDebug().nodeIx = 0;
		});
		// Steps back but never below 0; the forward button has no upper bound here.
		addAction.accept("<<", e -> {
			d_glView.getPathDebug().nodeIx = Math.max(d_glView.getPathDebug().nodeIx - 1, 0);
		});
		addAction.accept(">>", e -> {
			d_glView.getPathDebug().nodeIx += 1;
		});
		nodeIxFld.setValue(d_glView.getPathDebug().nodeIx);
		// Writes to nodeIx and renders only when the field differs from it, so a field value that
		// already matches, such as one just set by the buttons, causes no second render.
		nodeIxFld.addValueChangeListener(e -> {
			if (d_glView.getPathDebug().nodeIx != (int) nodeIxFld.getValue()) {
				d_glView.getPathDebug().nodeIx = (int) nodeIxFld.getValue();
				d_glView.render();
			}
		});
		pathToolbar.add(nodeIxFld);
		
		final ValueField skipFld = ValueFields.intFld(IntVR.above(0, false));
		skipFld.setValue(1);
		skipFld.setMaximumSize(new Dimension(100, 100));
		// A one-element array lets the lambdas replace the timer reference, which a plain local
		// captured by a lambda could not allow.
		final Timer[] timer = new Timer[]{null};
		// Selecting Animate creates and starts a timer only if none exists, and deselecting stops
		// it and drops the reference, so at most one timer runs at a time.
		pathToolbar.add(new JToggleButton(new FuncBoolAction("Animate", false, (a, e) -> {
			if (a.isSelected() && timer[0] == null) {
				timer[0] = new Timer(delay.getAsInt(), (e1) -> {
					// The skip value is read on each tick, so edits take effect at once; delay
					// edits reach a running timer through the listener below.
					d_glView.getPathDebug().nodeIx += (int) skipFld.getValue();
					nodeIxFld.setValue(d_glView.getPathDebug().nodeIx);
					d_glView.render();
				});
				timer[0].start();
			} else if (!a.isSelected() && timer[0] != null) {
				timer[0].stop();
				timer[0] = null;
			}
		})));
		// Applies a new delay to a running timer; when no timer exists, the next Animate start
		// reads the field anyway.
		delayFld.addValueChangeListener(e -> {
			if (timer[0] != null)
				timer[0].setDelay(delay.getAsInt());
		});
		pathToolbar.add(new guiLabel("Delay:"));
		pathToolbar.add(delayFld);
		pathToolbar.add(new guiLabel("Skip:"));
		pathToolbar.add(skipFld);
		return pathToolbar;
	}
	
	/**
	 * Shared settings for the toolbars: fixed in place, no rollover, and no focus taken from the
	 * view.
	 */
	private static JToolBar newToolBar() {
		final JToolBar toolBar = new JToolBar();
		toolBar.setRollover(false);
		toolBar.setFloatable(false);
		Utils.noToolBarFocus(toolBar);
		return toolBar;
	}

	/**
	 * Bottom panel holding the cursor read-out, view reset, simulation controls and occupant
	 * selection; the handlers act directly on the given engine and its KB.
	 */
	private guiPanel createControlPanel(final Engine engine) {
		final guiPanel ctrlPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

		/* slower box */
		final guiIntField slowerBox = new guiIntField(engine.getParam().slower);
		// Edits the engine's slower parameter, shown under the Delay (ms) label. A value is
		// committed on Enter release or on focus loss only when validateData accepts it, so
		// invalid text leaves the parameter unchanged.
		slowerBox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					if (slowerBox.validateData(false, false)) {
						engine.getParam().slower = (int) slowerBox.getValue();
						slowerBox.selectAll();
					}
				}
			}

		});
		slowerBox.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				if (slowerBox.validateData(false, false)) {
					engine.getParam().slower = (int) slowerBox.getValue();
					slowerBox.selectAll();
				}
			}

			public void focusGained(FocusEvent e) {
				slowerBox.selectAll();
			}
		});

		/* Play/Pause */
		d_pausePlayButton = new JButton();
		// The initial text follows the engine's current state, so a window opened on a paused
		// engine shows the play symbol.
		updatePausePlayButton();
		d_pausePlayButton.addActionListener(new ActionListener() {
			// Sets the text before toggling the engine; render later calls updatePausePlayButton,
			// which keeps the text matching the engine's real state.
			public void actionPerformed(ActionEvent e) {
				if (engine.isPaused()) {
					d_pausePlayButton.setText("||");
					engine.resume();
				} else {
					d_pausePlayButton.setText(">");
					engine.pause();
				}
			}
		});

		/* step button */
		d_simTimeLabel = new JLabel("Sim Time (s): " + Global.format(d_engine.t()));
		// Fixed preferred width so the label does not resize the row as the time text changes.
		d_simTimeLabel.setPreferredSize(new Dimension(150, 10));
		// Step resumes a paused engine and schedules a PauseEngine event at the current time t, so
		// the engine pauses again once it processes that event.
		JButton stepButton = new JButton("Step");
		stepButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (d_engine.isPaused()) {
					d_engine.resume();
				}
				d_engine.getKB().addEvent(d_engine.t(), new EngineOp$PauseEngine());
			}
		});

		/* pause at time box */
		final guiDoubleField pauseTimeTextBox = new guiDoubleField(0);
		// Entering 10.0 with a current dt of 0.25 schedules the pause event at 9.75. A time
		// earlier than t, or text that does not parse, turns the field red and schedules nothing,
		// and success turns it back to black.
		final JButton pauseTimeButton = new JButton("Pause at this time");
		pauseTimeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					double pauseTime = Double.parseDouble(pauseTimeTextBox.getText());

					// subtract off the time in dt since we'd be rendering AFTER
					// that step
					// d_engine.currentdt is the time THIS step takes, so
					// subtracting d_engine.currentdt from
					// the pause time we get should get it back to the real
					// pause time
					pauseTime = pauseTime - d_engine.getCurrentDt();

					if (pauseTime >= d_engine.t()) {
						pauseTimeTextBox.setForeground(Color.black);
						d_engine.getKB().addEvent(pauseTime, new EngineOp$PauseEngine());
					} else {
						pauseTimeTextBox.setForeground(Color.red);
					}
				} catch (NumberFormatException nfe) {
					pauseTimeTextBox.setForeground(Color.red);
				}
			}
		});

		// Remembers the text when focus arrives and clicks the pause button on focus loss only if
		// the text changed, so just tabbing through does not schedule another pause event.
		pauseTimeTextBox.addFocusListener(new FocusAdapter() {
			private String pauseTimeOrigValue;

			@Override
			public void focusGained(FocusEvent e) {
				pauseTimeTextBox.selectAll();
				pauseTimeOrigValue = pauseTimeTextBox.getText();
			}

			@Override
			public void focusLost(FocusEvent e) {

				// if the text has changed so the user actually changed it
				// not clicked on it, then issue an event
				if (!pauseTimeTextBox.getText().equals(pauseTimeOrigValue)) {
					pauseTimeButton.doClick();
				}
			}
		});

		// Enter in the pause-time field acts like pressing the pause button.
		pauseTimeTextBox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					pauseTimeButton.doClick();
				}
			}
		});

		/* select occ box */
		final JTextField selectAgentFld = new JTextField("occupant's name or id", 15);
		// Starts with prompt text; focus selects it all for overwriting and resets any red error
		// color.
		selectAgentFld.setSize(40, selectAgentFld.getHeight());
		selectAgentFld
			.setToolTipText("Enter the occupant's name or ID. " + "Enclose in [] to only search for ID.");
		selectAgentFld.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectAgentFld.selectAll();
				selectAgentFld.setForeground(Color.BLACK);
			}
		});
		final JButton selectAgentButton = new JButton("Select");
		selectAgentFld.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					selectAgentButton.doClick();
				}
			}
		});
		// Resolves the field text to an active agent, selects it, refreshes the tables and
		// re-renders, or turns the field red when nothing matches.
		selectAgentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// deselect anyone else
				String name = selectAgentFld.getText();
				// Trimmed text is used only for the bracket test; the name and id-string
				// comparisons below use the raw text.
				String trimmed = name.trim();
				boolean found = false;
				Integer id = null;
				OccAgent selectedAgent = null;

				// check to see if are looking for ID only
				if ((trimmed.startsWith("[")) && (trimmed.endsWith("]")) && (trimmed.length() > 2)) {
					// A bracketed value such as [42] is parsed as an id; text that does not parse
					// leaves id null and falls through to the name search.
					try {
						id = Integer.parseInt(trimmed.substring(1, trimmed.length() - 1));
					} catch (Throwable t) {
						id = null;
					}
				}

				// The id search takes the first active agent with that id and does not deselect
				// the others.
				if (id != null) {
					// search for ID
					for (OccAgent agent : engine.getKB().getActiveAgents()) {
						if (agent.getId() == id) {
							selectedAgent = agent;
							break;
						}
					}
				} else {
					// search for name
					for (OccAgent agent : engine.getKB().getActiveAgents()) {
						// Every agent whose name matches exactly is selected and its tables
						// loaded, so with duplicate names the last match ends up in
						// d_selectedAgent; all other agents are deselected.
						if (agent.getOcc().name.equals(name)) {
							agent.setSelected(true);
							updateTables(agent);
							found = true;
							selectAgentFld.setForeground(Color.BLACK);
						} else {
							agent.setSelected(false);
						}

						// Plain digits also match an id; for example, 42 with no occupant named 42
						// still selects the agent whose id is 42 below.
						if (("" + agent.getId()).equals(name)) {
							selectedAgent = agent;
						}
					}

				}

				// The id match is used only when no name matched.
				if (!found && selectedAgent != null) {
					selectedAgent.setSelected(true);
					updateTables(selectedAgent);
					selectAgentFld.setForeground(Color.BLACK);
				}

				if (!found && selectedAgent == null) {
					selectAgentFld.setForeground(Color.RED);
				}

				d_glView.render();
			}
		});

		final JPanel selectOccPanel = new JPanel();
		selectOccPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Select occupant"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		selectOccPanel.add(selectAgentButton);
		selectOccPanel.add(selectAgentFld);

		/* add all the buttons to the panel */
		final JPanel simButtonsPanel = new JPanel();
		simButtonsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Control simulation"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		simButtonsPanel.add(d_pausePlayButton);
		simButtonsPanel.add(stepButton);
		simButtonsPanel.add(new guiLabel("Delay (ms):"));
		simButtonsPanel.add(slowerBox);
		simButtonsPanel.add(d_simTimeLabel);
		simButtonsPanel.add(pauseTimeButton);
		simButtonsPanel.add(pauseTimeTextBox);

		final JPanel cursorPanel = new JPanel();
		cursorPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Cursor position"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		cursorXLabel = new JLabel("x: ");
		cursorYLabel = new JLabel("y: ");
		cursorPanel.add(cursorXLabel);
		cursorPanel.add(cursorYLabel);
		cursorPanel.setPreferredSize(new Dimension(100, 65));
		
		// Resets the view's camera; resetView is defined on GLView.
		final JButton resetViewButton = new JButton("Reset View");
		resetViewButton.addActionListener(e -> d_glView.resetView());
		final JPanel viewPanel = new JPanel();
		viewPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("View"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		viewPanel.add(resetViewButton);

		ctrlPanel.add(cursorPanel);
		ctrlPanel.add(viewPanel);
		ctrlPanel.add(simButtonsPanel);
		ctrlPanel.add(selectOccPanel);
		return ctrlPanel;
	}

	/**
	 * Per-frame update: hands the data to the view, then refreshes all tables for the stored
	 * agent, the sim-time label and the pause button.
	 */
	public void render(List<?> data) {
		d_glView.show(data);

		updateTables(d_selectedAgent);
		d_simTimeLabel.setText("Sim Time (s): " + Global.format(d_engine.t()));
		updatePausePlayButton();
	}

	/**
	 * Sets the text of the pause/play button based on whether the engine is
	 * paused or not
	 */
	private void updatePausePlayButton() {
		// The play symbol shows while paused, and the pause symbol while running.
		final String str = d_engine.isPaused() ? ">" : "||";
		d_pausePlayButton.setText(str);
	}

	/**
	 * Always uses the first screen device reported by the local graphics environment.
	 */
	private static GraphicsDevice getGD() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
	}

	/**
	 * Default LWJGL pixel format for the GL view.
	 */
	private static PixelFormat getPF() {
		return new PixelFormat();
	}

	/**
	 * Boolean toggle action that carries a group id; createActionToolBar puts actions with the
	 * same non-negative id into one ButtonGroup.
	 */
	class BoolAction extends BooleanAction {
		private static final long serialVersionUID = 1L;
		private int d_groupId;

		public BoolAction(String name, boolean state, int groupID) {
			super(name, state);
			d_groupId = groupID;
		}

		protected int getGroupID() {
			return d_groupId;
		}
	}

	/**
	 * Toolbar toggle for one renderer class: deselected registers the predicate for filterType on
	 * the view's filters, which hides that layer, and selected removes it. The shorter
	 * constructors default to DisplayFilter.FILTER_ALL and group -1.
	 */
	class FilterAction extends BoolAction {
		private static final long serialVersionUID = 1L;
		private final Class<?> d_filterType;
		private final Predicate d_filter;

		public FilterAction(String name, Class filterType, boolean selected) {
			this(name, filterType, DisplayFilter.FILTER_ALL, selected);
		}

		public FilterAction(String name, Class filterType, boolean selected, int groupID) {
			this(name, filterType, DisplayFilter.FILTER_ALL, selected, groupID);
		}

		public FilterAction(String name, Class filterType, Predicate filter, boolean selected) {
			this(name, filterType, filter, selected, -1);
		}

		public FilterAction(String name, Class filterType, Predicate filter, boolean selected, int groupID) {
			super(name, selected, groupID);
			d_filterType = filterType;
			d_filter = filter;

			// Only an unselected start registers the filter, so the layer's initial visibility
			// matches the button.
			if (!selected)
				d_glView.getFilters().registerFilter(filterType, d_filter);
		}

		/**
		 * On each state change it registers or removes the filter to match the toggle, then
		 * re-renders.
		 */
		@Override
		protected void stateChanged() {
			if (!isSelected()) {
				d_glView.getFilters().registerFilter(d_filterType, d_filter);
			} else {
				d_glView.getFilters().removeFilter(d_filterType);
			}

			d_glView.render();
		}
	}

	/**
	 * Adapts a Consumer to a Swing Action so toolbar buttons can be built from lambdas.
	 */
	static class FuncAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		public final Consumer<ActionEvent> func;

		public FuncAction(String name, Consumer<ActionEvent> func) {
			super(name);
			this.func = func;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			func.accept(e);
		}
	}
	
	/**
	 * Toggle action whose callback runs after the base handling and receives this action, so it
	 * can read isSelected.
	 */
	static class FuncBoolAction extends BooleanAction {
		private static final long serialVersionUID = 1L;
		public final BiConsumer<BooleanAction, ActionEvent> func;
		
		public FuncBoolAction(String name, boolean state, BiConsumer<BooleanAction, ActionEvent> func) {
			super(name, state);
			this.func = func;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			super.actionPerformed(e);
			func.accept(this, e);
		}
	}

	/**
	 * Radio-style toggle in group 1 that picks the density field's interpolation; only the action
	 * for DEF_INTERP starts selected. Selecting it sets that interpolation on the renderer
	 * registered for VorDensityField, while deselecting only re-renders.
	 */
	class VDFFilterAction extends BoolAction {
		private static final long serialVersionUID = 1L;

		private final VorDensityField.Interpolation d_interp;

		public VDFFilterAction(String name, VorDensityField.Interpolation interp) {
			super(name, interp == VorDensityField.DEF_INTERP, 1);
			d_interp = interp;
		}

		@Override
		protected void stateChanged() {
			if (isSelected()) {
				((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);
			}
			d_glView.render();
		}
	}
	
	/**
	 * Stand-alone toggle, selected at start, that mirrors its state into the density-field
	 * renderer's fast-search setting on each change and re-renders.
	 */
	class VDFFastSearchAction extends BoolAction {
		private static final long serialVersionUID = 1L;

		public VDFFastSearchAction() {
			super("FS", true, -1);
		}
		
		@Override
		protected void stateChanged() {
			((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
			d_glView.render();
		}
	}
	
	/**
	 * Exposes the GL view to callers outside this frame.
	 */
	public GLView getD_glView() {
		return d_glView;
	}

	/**
	 * Shows only the x and y of the cursor point; z is not displayed.
	 */
	public void updateCoordinates(Point3d c) {
		cursorXLabel.setText("x: " + Global.format(c.x));
		cursorYLabel.setText("y: " + Global.format(c.y));
	}
}
