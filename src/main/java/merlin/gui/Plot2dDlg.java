/*
 * Displays time-history results from simulation CSV files as 2D line graphs. The frame pairs a
 * checkbox list of series with a graph panel. open runs loadDataFile under a read lock inside a
 * progress monitor. loadDataFile uses the file suffix and version to pick the header row count,
 * the time column and the starting mode. loadCsvData reads the numeric columns, and loadData asks
 * the chosen mode to turn them into LWSeries that fill the list. Checkbox events reach update,
 * which shows or hides series. Filter changes rebuild the series through refreshData using
 * d_lastMode and the shared raw data fields, which close empties.
 */
package merlin.gui;

import inferno.sim.output.DoorUsageWriter.Header;
import inferno.sim.output.LegacyCsvHeaders.LegacyDoorHeader;
import inferno.sim.output.LegacyCsvHeaders.LegacyRoomHeader;
import inferno.sim.output.MeasurementRegionWriter;
import inferno.sim.output.MeasurementRegionWriter$Header;
import inferno.sim.output.RoomUsageWriter;
import inferno.sim.output.WriterIntl.IColHeader;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.function.ToDoubleBiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.InfernoUtil;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CkBoxListPanel;
import thunderheadeng.gui.CkBoxListPanel.EvtMessage;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * The frame observes its own list panel, so checking or unchecking a row arrives in update as a
 * show or hide request for the series at that row.
 */
public class Plot2dDlg extends guiFrame implements Observer {

	private static final long serialVersionUID = 2061555054401005077L;

	private static final double SAMPLE_FREQ_FACTOR = 2.0;
	private static final double Q = 0.5d;

	/**
	 * The main graph panel for the dialog. This graph contains zero or more
	 * series of data. To add a series call addSeries().
	 */
	Graph d_graph;
	/** A list of available data series */
	CkBoxListPanel d_list;
	/** Translates data files to their associated charsets.*/
	private final Function <File, Optional <Charset>> d_charsetMap;

	/** The name of the data file */
	private String d_dataFile;
	/** The raw column header values*/
	List <List <String>> d_rawHeaders;
	/** The column headers with the file strings replaced by their translations */
	List <List <String>> d_translatedHeaders;

	/** The array of columns of data read from the file */
	private List <double[]> d_rawData;

	/** index for time in rawData*/
	private int d_timeSeries = 0;

	/** The data series */
	List <LWSeries> d_transformedData;

	/** boolean that sets the range of the graph */
	boolean d_autoRange;
	/** The filter type. */
	private Plot2dDlg$IFilterType d_filter;
	/** int for the number of steps in the moving average filters */
	private int d_smoothSteps;

	/**
	 * The mode last passed to setMode. refreshData rebuilds the series with it, so it must be set
	 * by a load before a filter change can refresh. It stays null until then.
	 */
	private Plot2dDlg$IMode d_lastMode;

	/**
	 * The mode objects are built once and reused across files. setFilterType pushes new filters to
	 * the flow-rate, specific-flow, velocity and density modes only.
	 */
	private final Plot2dDlg$FlowRateMode d_flowrateMode;
	private final SpecificFlowMode d_specificFlowMode;
	private final Plot2dDlg$CountMode d_countMode;
	private final VelocityMode d_velocityMode;
	private final Plot2dDlg$DensityMode d_densityMode;
	private final Plot2dDlg$DenVsVelMode d_denVsvelMode;
	private final Plot2dDlg$AgentMode d_agentMode;

	private JRadioButtonMenuItem d_rbmiUsage;
	private JRadioButtonMenuItem d_rbmiCumulative;
	private JRadioButtonMenuItem d_rbmiFlowRate;
	private JRadioButtonMenuItem d_rbmiSpFlow;
	private JRadioButtonMenuItem d_rbmiVelocityRate;
	private JRadioButtonMenuItem d_rbmiDensityRate;
	private JRadioButtonMenuItem d_rbmiDenVsvelRate;
	private JRadioButtonMenuItem d_rbmiAgentCount;

	private BooleanAction d_unfiltered;
	private BooleanAction d_lpFilter;
	private BooleanAction d_movingAvgFilter;

	private BooleanAction d_showDoorDirDataAction;
	/**
	 * Read by isColumnVisibleDirections each time a mode checks a column. While false, columns
	 * ending in the directional headers are hidden.
	 */
	boolean d_showDoorDirData = false;

	private Plot2dDlg$AnnotateObjPathsAction d_annotateObjPathsAction;
	boolean d_annotateObjPaths = false;

	/**
	 * Set by loadCsvData when any header cell contains ANNOTATION_MARK. loadDataFile uses it to
	 * enable and preselect the annotate-paths action.
	 */
	private boolean d_containsPathsAnnotations = false;

	/**
	 * A substring whose presence in any header cell marks the file as carrying path annotations.
	 */
	private static final String ANNOTATION_MARK = "->";

	/** Constructs the dialog and all of its widgets. */
	public Plot2dDlg(Function <File, Optional <Charset>> charsetMap) {
		super(Intl.intl("Time History Data"));
		d_charsetMap = charsetMap;

		d_list = new CkBoxListPanel();
		d_list.addObserver(this);
		d_graph = new Graph();
		d_graph.setLegendVisible(true);
		d_autoRange = true;
		d_filter = new Plot2dDlg$LPF(0.05);
		d_smoothSteps = 5;
		d_lastMode = null;
		// Each mode gets a lambda rather than a value, so visibility is checked against
		// d_showDoorDirData at the time a mode builds its series, not at construction.
		d_flowrateMode = new Plot2dDlg$FlowRateMode(d_filter, name -> isColumnVisible(name));
		d_specificFlowMode = new SpecificFlowMode(
			d_filter, name -> isColumnVisible(name));
		d_velocityMode = new VelocityMode(d_filter, name -> isColumnVisible(name));
		d_densityMode = new Plot2dDlg$DensityMode(d_filter, name -> isColumnVisible(name));
		d_denVsvelMode = new Plot2dDlg$DenVsVelMode(d_filter, name -> isColumnVisible(name));
		d_agentMode = new Plot2dDlg$AgentMode(name -> isColumnVisible(name));
		// The count mode uses the narrower isColumnVisibleCount test, so the exited and remaining
		// total columns stay visible in that mode.
		d_countMode = new Plot2dDlg$CountMode(name -> isColumnVisibleCount(name));
		new MouseHandler(d_graph);

		// specific data initializations
		d_rawData = Collections.emptyList();
		// Empty lists rather than null keep isDataValid true and let close and the list loops run
		// before any file is loaded.
		d_timeSeries = 0;
		d_transformedData = Collections.emptyList();
		d_dataFile = null;
		d_rawHeaders = Collections.emptyList();
		d_translatedHeaders = Collections.emptyList();


		// setup dialog area
		Container content = this.getContentPane();
		content.setLayout(new GridBagLayout());
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setLeftComponent(d_list);
		splitPane.setRightComponent(d_graph);
		GridBagUtil.add(content, splitPane, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0);

		// The filter and toggle actions must exist before createMenus runs, because it places
		// these same objects in the View menu.
		d_unfiltered = new NoFilterAction(this, Intl.intl("Show Raw Data"));
		d_lpFilter = new LPFAction(this, Intl.intl("Use Low-pass Filter..."));
		d_movingAvgFilter = new MovingAvgAction(
			this, Intl.intl("Use Moving-average Filter..."));

		d_showDoorDirDataAction = new ShowDirDataAction(this);
		d_annotateObjPathsAction = new Plot2dDlg$AnnotateObjPathsAction(this);

		setJMenuBar(createMenus());
		// This must follow createMenus, which creates the radio items.
		d_rbmiUsage.setSelected(true);
	}

	@Override
	public boolean close() {
		// Data is released only when the superclass agrees to close. Series are removed from the
		// graph before the list is dropped, so the graph holds no stale series.
		boolean rc = super.close();
		if (rc) {
			// avoid keeping memory around when dialog is not visible
			d_rawData = Collections.emptyList();
			d_timeSeries = 0;
			for (LWSeries data : d_transformedData) {
				d_graph.removeSeries(data);
			}
			d_transformedData = Collections.emptyList();
			d_rawHeaders = Collections.emptyList();
			d_translatedHeaders = Collections.emptyList();
		}
		return rc;
	}

	public Plot2dDlg$IMode getFlowRateMode() {
		return d_flowrateMode;
	}

	public Plot2dDlg$IMode getSpecificFlowMode() {
		return d_specificFlowMode;
	}

	public Plot2dDlg$IMode getCountMode() {
		return d_countMode;
	}

	public Plot2dDlg$IMode getVelocityMode() {
		return d_velocityMode;
	}

	public Plot2dDlg$IMode getDensityMode() {
		return d_densityMode;
	}

	public Plot2dDlg$IMode getDenVsVelMode() {
		return d_denVsvelMode;
	}

	public Plot2dDlg$IMode getAgentMode() {
		return d_agentMode;
	}

	/**
	 * Constructs the menubar with its menus.
	 * 
	 * @return a JMenuBar object containing the menus for this dialog
	 */
	private JMenuBar createMenus() {

		// setup the File menu and its items
		JMenu mFile = new JMenu(Intl.intl("File"));
		// The file menu's open item is wrapped in a UIHook. The comma-separated string is handed
		// to it as is.
		mFile.add(new UIHook(new OpenAction(this),
			Intl.intl("Open...,O,Open File,Open a 2D results file")).getMenuItem());
		mFile.addSeparator();
		mFile.add(new Plot2dDlg$CloseAction(this));

		// setup the Edit menu and its items
		JMenu mEdit = new JMenu(Intl.intl("Edit"));
		mEdit.add(new SelectAll(this));
		mEdit.add(new Plot2dDlg$ClearSelection(this));
		mEdit.addSeparator();
		mEdit.add(new Plot2dDlg$CopyGraphImage(this));

		MenuBuilder mbuilder = new MenuBuilder();
		mbuilder.add(new Plot2dDlg$AutoRangeAction(this));
		mbuilder.add(new ShowLegendAction(this));
		mbuilder.addSeparator();
		mbuilder.add("<html><b>" + Intl.intl("Data Filter") + "</b></html>");
		// The three filter actions form one exclusive group. setMode enables or disables all three
		// together.
		mbuilder.addMutuallyExclusive(
			new SelectableAction[] {d_unfiltered, d_lpFilter, d_movingAvgFilter});
		mbuilder.addSeparator();
		mbuilder.add(d_showDoorDirDataAction);
		mbuilder.add(d_annotateObjPathsAction);

		// setup the view menu and its items
		JMenu mView = mbuilder.buildMenu(Intl.intl("View"));

		// The cumulative mode is created only here and kept only by its menu item. It has no
		// getter and receives no later filter changes.
		Plot2dDlg$IMode cumuMode = new Plot2dDlg$AccumulateMode(name -> isColumnVisible(name));

		Plot2dDlg$IMode flowRateMode = getFlowRateMode();

		Plot2dDlg$IMode specificFlowMode = getSpecificFlowMode();

		Plot2dDlg$IMode velocityRateMode = getVelocityMode();

		Plot2dDlg$IMode densityRateMode = getDensityMode();

		Plot2dDlg$IMode denVsvelRateMode = getDenVsVelMode();

		Plot2dDlg$IMode agentCountMode = getAgentMode();

		d_rbmiUsage = new JRadioButtonMenuItem(
			new ModeSelectorAction(this, d_countMode.getModeName(), d_countMode));
		d_rbmiCumulative = new JRadioButtonMenuItem(
			new ModeSelectorAction(this, cumuMode.getModeName(), cumuMode));
		d_rbmiFlowRate = new JRadioButtonMenuItem(
			new ModeSelectorAction(this, flowRateMode.getModeName(), flowRateMode));

		d_rbmiSpFlow = new JRadioButtonMenuItem(new ModeSelectorAction(
			this, specificFlowMode.getModeName(), specificFlowMode));

		d_rbmiVelocityRate = new JRadioButtonMenuItem(new ModeSelectorAction(
			this, velocityRateMode.getModeName(), velocityRateMode));

		d_rbmiDensityRate = new JRadioButtonMenuItem(new ModeSelectorAction(
			this, densityRateMode.getModeName(), densityRateMode));

		d_rbmiDenVsvelRate = new JRadioButtonMenuItem(new ModeSelectorAction(
			this, denVsvelRateMode.getModeName(), denVsvelRateMode));

		d_rbmiAgentCount = new JRadioButtonMenuItem(new ModeSelectorAction(
			this, agentCountMode.getModeName(), agentCountMode));

		// These can be enabled depending on data selected
		new guiButtonGroup(new AbstractButton[] {d_rbmiUsage, d_rbmiCumulative, d_rbmiFlowRate,
			d_rbmiSpFlow, d_rbmiVelocityRate, d_rbmiDensityRate, d_rbmiDenVsvelRate,
			d_rbmiAgentCount});

		JMenu mMode = new JMenu(Intl.intl("Mode"));
		mMode.add(d_rbmiUsage);
		mMode.add(d_rbmiCumulative);
		mMode.add(d_rbmiFlowRate);
		mMode.add(d_rbmiSpFlow);
		mMode.add(d_rbmiVelocityRate);
		mMode.add(d_rbmiDensityRate);
		mMode.add(d_rbmiDenVsvelRate);
		mMode.add(d_rbmiAgentCount);

		JMenuBar mb = new JMenuBar();
		mb.add(mFile);
		mb.add(mEdit);
		mb.add(mView);
		mb.add(mMode);
		return mb;
	}


	/**
	 * The repaint is queued on the event dispatch thread, so callers do not need to be on that
	 * thread themselves.
	 */
	private void repaintGraph() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				d_graph.repaint();
			}
		});
	}

	/**
	 * Resets the graph for a new mode. Filters are offered only when the mode supports averaging.
	 * Otherwise the raw-data item is selected.
	 */
	public void setMode(Plot2dDlg$IMode mode) {

		final boolean allowFiltering = mode.supportsAveraging();
		d_unfiltered.setEnabled(allowFiltering);
		d_lpFilter.setEnabled(allowFiltering);
		d_movingAvgFilter.setEnabled(allowFiltering);
		if (!allowFiltering) {
			d_unfiltered.setSelected(true);
		} else {
			// Brings the filter menu selection in line with the current d_filter.
			updateFilterFromData();
		}

		// Axis ranges drop to 0..1 here. updateAutoRange sets real ranges once series are loaded.
		d_graph.reset();
		d_graph.setAutoRangeX(false);
		d_graph.setAutoRangeY(false);
		d_graph.setRangeX(0.0, 1.0);
		d_graph.setRangeY(0.0, 1.0);
		setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
		d_graph.setTitle(mode.getGraphTitle());
		d_graph.setXTitle(mode.getAxisTitleX());
		d_graph.setYTitle(mode.getAxisTitleY());
		// The list is emptied. loadData refills it through updateListBox after replacing
		// d_transformedData.
		d_list.setItems(new Object[0]);
		repaintGraph();
		// Recorded last so refreshData rebuilds with the mode now shown.
		d_lastMode = mode;
	}

	public void setFilterType(Plot2dDlg$IFilterType filter) {
		// An equal filter is ignored, so choosing the current filter does not trigger a rebuild.
		if (!d_filter.equals(filter)) {

			final Plot2dDlg$IFilterType oldFilter = d_filter;
			final Consumer <Plot2dDlg$IFilterType> setFilter = f -> {
				d_filter = f;
				d_flowrateMode.setFilter(f);
				d_specificFlowMode.setFilter(f);
				d_velocityMode.setFilter(f);
				d_densityMode.setFilter(f);
			};

			// The new filter is applied first because refreshData builds series through the modes.
			// If that throws, getTransformedData failed before any series was touched, so
			// restoring the old filter matches what the graph still shows.
			setFilter.accept(filter);
			try {
				refreshData();
			} catch (IOException ex) {
				ex.printStackTrace();
				setFilter.accept(oldFilter);
			}
		}
	}

	/**
	 * Chooses the menu item from d_filter's class. Any filter that is neither Unfiltered nor an
	 * LPF is shown as the moving-average item.
	 */
	final void updateFilterFromData() {

		if (d_filter instanceof Unfiltered) {
			d_unfiltered.setSelected(true);
		} else if (d_filter instanceof Plot2dDlg$LPF) {
			d_lpFilter.setSelected(true);
		} else {
			d_movingAvgFilter.setSelected(true);
		}

	}

	/**
	 * Sets the name of the data file.
	 * 
	 * @param dataFile
	 *            String value representing the name of the data file
	 */
	public void setDataFile(String dataFile) {
		d_dataFile = dataFile;
	}

	/**
	 * Sets the text for the y-axis.
	 * 
	 * @param unit
	 *            String value representing the y-axis title
	 */
	public void setAxisUnitY(String unit) {
		d_graph.setYTitle(unit);
	}

	/**
	 * @param title
	 *            String value representing the plot title
	 */
	public void setPlotTitle(String title) {
		d_graph.setTitle(title);
	}

	/**
	 * Each call opens a fresh reader, which lets loadCsvData read the file twice. The caller
	 * closes it. If the charset map gives no charset, FileReader uses the platform default.
	 */
	private BufferedReader newReader() throws IOException {
		Optional <Charset> maybeCharset = d_charsetMap.apply(new File(d_dataFile));

		if (maybeCharset.isPresent()) {
			return new BufferedReader(new InputStreamReader(
				new FileInputStream(d_dataFile), maybeCharset.get()));
		} else {
			return new BufferedReader(new FileReader(d_dataFile));
		}
	}

	/**
	 * Extracts TeciVersion number from the first line in the specified CSV file.
	 */
	public int parseCsvVersion() throws IOException {
		// Only the first line is read. The text after the first '=' is taken, skipping one opening
		// quote if present, up to the next quote, and that text is parsed as the version. If the
		// prefix or the quotes are missing, the method returns 0, which loadDataFile treats as an
		// old single-header-row file.
		try (BufferedReader reader = newReader()) {
			String line = reader.readLine();
			if (line.startsWith("\"\"\"TeciVersion")) {
				// Attempt to extract the number assuming the following pattern.
				// Brackets indicate actual substring where number is retrieved
				// """TeciVersion="[10]  V 1.0
				int sub = line.indexOf('=') + 1;
				if (sub > 0 && sub < line.length() && line.charAt(sub) == '"') {
					sub++;
				}
				int end = line.indexOf('"', sub);
				if (sub != -1 && end != -1 && end > sub) {
					// A non-numeric value throws NumberFormatException. The Throwable branch below
					// turns it into an IOException.
					return Integer.parseInt(line.substring(sub, end));
				}
			}
		} catch (UncheckedIOException e) {
			throw e.getCause();
		} catch (IOException | CancellationException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}

		return 0;
	}

	/**
	 * Loads the CSV data.
	 */
	public void loadCsvData(MerlinData theData, TaskProgress pmon, int headersCount,
			int timeSeries, Plot2dDlg$IMode mode) throws IOException {
		// Reads in two passes. The first parses headersCount header rows and counts non-empty data
		// lines. The second parses the data lines in parallel into one array per column. The
		// fields are assigned only after every row has finished, so a failed load leaves the
		// previous data in place.
		theTimer timer = new theTimer();
		int lineCount;

		// first pass to determine number of points
		pmon.setMessage(Intl.intl("Determining number of time steps"));
		List <List <String>> headers = new ArrayList <>();
		boolean containsPathAnnotations = false;
		try (BufferedReader reader = newReader()) {
			for (int i = 0; i < headersCount; i++) {
				headers.add(CSVLineParser.parse(reader.readLine(), ",", " ", "\"", null, null, 4));
			}
			// The file is rejected if the first header row is empty or if the header rows differ
			// in width. Later code indexes every row by the first row's column count.
			if (headers.get(0).isEmpty()) {
				throw new IOException(Intl.intl("Unable to read column headers."));
			}
			if (!headers.stream().mapToInt(header -> header.size()).allMatch(
				numColumns -> numColumns == headers.get(0).size())) {
				throw new IOException(Intl.intl(
					"The number of read in column headers should be equal."));
			}
			timer.reset();
			// Blank lines are not counted, and the second pass skips them too, so row indexes
			// match this count.
			long longLineCount = reader.lines().filter(line -> !line.isEmpty()).count();
			System.out.printf("done header (%g s): num_lines=%d, num_columns=%d%n", timer.curr(),
				longLineCount, headers.get(0).size());
			// Check if there's path annotations
			for (List <String> headerRecord : headers) {
				for (String header : headerRecord) {
					if (header.contains(ANNOTATION_MARK)) {
						containsPathAnnotations = true;
						break;
					}
				}
			}
			// The arrays are indexed by int, so more than Integer.MAX_VALUE data lines cannot be
			// stored.
			if (longLineCount > Integer.MAX_VALUE) {
				throw new IOException(String.format(
					Intl.intl("Line count exceeds maximum: %1$d > %2$d"), longLineCount,
					Integer.MAX_VALUE));
			}
			lineCount = (int) longLineCount;
		} catch (UncheckedIOException e) {
			throw e.getCause();
		} catch (IOException | CancellationException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}

		// allocate arrays
		pmon.check();
		timer.reset();
		final List <double[]> data = new ArrayList <>();
		try {
			for (int j = 0; j < headers.get(0).size(); j++) {
				final double[] column = new double[lineCount];
				// Cells that are empty or fail to parse are never written, so they stay NaN.
				Arrays.fill(column, Double.NaN);
				data.add(column);
			}
		} catch (Throwable e) {
			throw new IOException(e);
		}
		System.out.printf("done data alloc (%g s)%n", timer.curr());

		// read in points
		pmon.check();
		pmon.setMessage(Intl.intl("Reading time steps"));
		pmon.setMax(lineCount);
		pmon.setProgress(0);
		timer.reset();
		try (BufferedReader reader = newReader()) {
			// skip the header lines
			for (int i = 0; i < headersCount; i++) {
				reader.readLine();
			}

			// Stream the csv file and parse the lines on a thread pool.
			final int availableProcessors = Runtime.getRuntime().availableProcessors();
			ExecutorService executorService = Executors.newFixedThreadPool(availableProcessors);
			// At most this many parse tasks are outstanding. For example, with 4 processors the
			// limit is 8, and reading the 9th line first waits for the 1st line's task before
			// submitting a new one.
			final int backlogCount = availableProcessors * 2;
			// Occasional thread pool throttling is required to avoid causing extreme memory usage
			// to due the pool being too aggressive about reading in lines.
			Deque <Future <?>> backlog = new ArrayDeque <>(backlogCount);
			int[] i = {0}; // An array to bypass the effective-final constraint in lambdas.
			// Use sequential to avoid modifying data in parallel
			reader.lines()
					// Only collect non-empty lines from the csv file.
					.filter(line -> i[0] < lineCount && !line.isEmpty())
					.forEachOrdered(line -> {
						// Lambdas cannot modify local variables and therefore must be explicitly set as a
						// new variable.
						int rowIdx = i[0];
						if (backlogCount == backlog.size()) {
							try {
								// Waiting on the oldest task applies back-pressure. A failed task
								// surfaces here as a RuntimeException and reaches the Throwable
								// branch, which makes it an IOException.
								backlog.removeFirst().get();
							} catch (Throwable e) {
								// There's no ability to propagate the exception during the forEachOrdered.
								throw new RuntimeException(e);
							}
						}
						pmon.check();
						pmon.setProgress(rowIdx + 1);
						backlog.add(executorService.submit(() -> {
							List <String> lineData = CSVLineParser.parse(line, ",", " ", "\"", null,
								null, 4);
							for (int columnIdx = 0; columnIdx < headers.get(0).size();
									columnIdx++) {
								// A row with fewer cells than the header makes get throw inside
								// the task. That failure surfaces when its future is waited on,
								// and the whole load ends with an IOException.
								String columnHeader = lineData.get(columnIdx);
								double[] columnData = data.get(columnIdx);

								if (!columnHeader.isEmpty()) {
									try {
										columnData[rowIdx] = Double.parseDouble(columnHeader);
									} catch (NumberFormatException _ex) {
										// ignore
									}
								}
							}
						}));
						i[0]++;
					});

			// Wait for the backlogged threads to finish before closing the reader.
			for (Future <?> future : backlog) {
				future.get();
			}
			executorService.shutdown();
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

			d_rawData = data;
			d_timeSeries = timeSeries;
			d_containsPathsAnnotations = containsPathAnnotations;
			// Five header rows are collapsed into one row of display names. Any other count, such
			// as the three rows of measurement-region files, is kept as read.
			if (headersCount == 5) {
				d_rawHeaders = compressFiveRowHeaders(theData, headers);
			} else {
				d_rawHeaders = headers;
			}
			List <List <String>> translatedHeadersFrames = new ArrayList <>();
			// Each header row gets a translated copy at the same positions, so modes can pair file
			// strings with display strings by column index.
			for (List <String> f : d_rawHeaders) {
				translatedHeadersFrames.add(translateHeaders(f));
			}
			d_translatedHeaders = translatedHeadersFrames;
		} catch (UncheckedIOException e) {
			throw e.getCause();
		} catch (IOException | CancellationException e) {
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}
		System.out.printf("data read (%g s)%n", timer.curr());
	}

	/**
	 * Uses rows 0, 1 and 2 as names, comments and results ids. Each column whose id parses and
	 * matches a model element is named by that element's path. If the id parses but matches
	 * nothing, the comment cell is used instead. Either prefix is followed by the name with the
	 * usage and occupant-count file strings removed. A column with a non-numeric id keeps its
	 * plain name. If two elements share a results id, the one flattened last wins. The result is a
	 * list holding one header row.
	 */
	private static List <List <String>> compressFiveRowHeaders(
			MerlinData theData, List <List <String>> headers) {
		List <String> names = headers.get(0);
		List <String> comments = headers.get(1);
		List <String> ids = headers.get(2);

		Map <Long, ICompElement> resultsIdMap = new HashMap <>();
		for (ICompElement obj : theData.floors.flatten()) {
			resultsIdMap.put(obj.getResultsId(), obj);
		}

		List <String> compressedNames = new ArrayList <>(names.size());
		for (int i = 0; i < names.size(); i++) {
			try {
				final long resultsId = Long.parseLong(ids.get(i));
				StringBuilder compressedName = new StringBuilder();
				ICompElement obj = resultsIdMap.get(resultsId);
				if (obj != null) {
					compressedName.append(InfernoUtil.getPathName(
						theData, theData.floors, resultsIdMap.get(resultsId), true));
				} else {
					compressedName.append(comments.get(i));
				}
				// Default headers incorporate these strings for non-fiveRow frames and can be removed
				compressedName.append(names.get(i)
					.replace(Header.TIME_STEP_USAGE.desc.fileStr, "")
					.replace(RoomUsageWriter.Header.OCCUPANT_COUNT.desc.fileStr, ""));
				compressedNames.add(compressedName.toString());
			} catch (NumberFormatException ex) {
				compressedNames.add(names.get(i));
			}

		}
		// A mutable one-row list is returned so that callers see the same shape as other header
		// lists.
		return new ArrayList <List <String>>(Collections.singleton(compressedNames));
	}

	/**
	 * Builds a file-string to translated-string map from every header enum, keeping only entries
	 * whose two strings differ. Each header is then translated through translateHeader.
	 */
	private static List <String> translateHeaders(List <String> headers) {
		Map <String, String> translations = new HashMap <>();

		final Consumer <Collection <? extends IColHeader>> addTranslations = headerLines -> {
			for (IColHeader headers1 : headerLines) {
				// Null entries in a header list are skipped rather than dereferenced.
				if (headers1 == null) {
					continue;
				}
				headers1.all().forEach(header -> {
					// Check if the translations differ
					if (!header.fileStr.equals(header.intlStr)) {
						translations.put(header.fileStr, header.intlStr);
					}
				});
			}
		};

		final Consumer <IColHeader[]> addHeaders = headerLines
			-> addTranslations.accept(Arrays.asList(headerLines));

		addHeaders.accept(Header.values());
		addHeaders.accept(LegacyDoorHeader.values());
		addHeaders.accept(RoomUsageWriter.Header.values());
		addHeaders.accept(LegacyRoomHeader.values());
		addHeaders.accept(MeasurementRegionWriter$Header.values());

		List <String> translatedHeaders = new ArrayList <>(headers.size());
		for (String h : headers) {
			translatedHeaders.add(translateHeader(translations, h));
		}
		return translatedHeaders;
	}

	/**
	 * Tries an exact match first, then a suffix match that replaces only the matching ending. For
	 * example, if key K maps to T, the header "Door1 K" becomes "Door1 T". If several keys end the
	 * header, HashMap iteration order decides which one is used. A header with no match is
	 * returned unchanged.
	 */
	private static String translateHeader(
			Map <String, String> lookupSrc, String lineSrc) {

		// Attempt to find the full match first
		{
			String match = lookupSrc.get(lineSrc);
			if (match != null) {
				return match;
			}
		}

		// No match was found, attempt to match the header's ending
		// This works because all full string matches were attempted by now
		for (Map.Entry <String, String> entry : lookupSrc.entrySet()) {
			String key = entry.getKey();
			int index = lineSrc.lastIndexOf(key);
			// ensure the key occurs and is located at the end of the string
			if (index != -1 && index == lineSrc.length() - key.length()) {
				return lineSrc.substring(0, index) + entry.getValue();
			}
		}
		return lineSrc;
	}

	/**
	 * Calculates a value for the x- and y-ranges based on the minimum and maximum x- and y-values.
	 * 
	 * @param selectedData
	 *            boolean value for if only to automatically range the selectedItems
	 */
	public void updateAutoRange(boolean selectedData) {
		// Sets the X range from the first series' largest x plus 5 percent, and the Y range from 0
		// up to the largest y over the selected series, or over all series when selectedData is
		// false. For example, maxx 200 gives 0..210, and maxy 3.4 gives 0..4.
		if (d_transformedData == null || d_transformedData.isEmpty()) {
			return;
		}
		LWSeries yser = d_transformedData.get(0);

		// get min and max of x values
		try {
			yser.makeBoundsValid();
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		double maxx = yser.getMaxX();
		d_graph.setRangeX(0.0, maxx * 1.05);

		// get min and max of y values
		double maxy = 0;
		int i = 0;
		for (LWSeries ser : d_transformedData) {
			// List row i and series i line up because updateListBox fills the rows in
			// d_transformedData order.
			if (d_list.isSelected(i++) || !selectedData) {
				try {
					ser.makeBoundsValid();
				} catch (Throwable ignored) {
					return;
				}
				maxy = Math.max(maxy, ser.getMaxY());
			}
		}

		// give some more room
		d_graph.setRangeY(0.0, (int) (maxy + 1.));
	}

	/** Updates the listbox with the names of data series. */
	public void updateListBox() {
		// Row i of the list is named after series i. isSelected, selectItem and update all depend
		// on this order.
		String[] items = new String[d_transformedData.size()];
		for (int i = 0; i < d_transformedData.size(); i++) {
			items[i] = d_transformedData.get(i).getName();
		}
		d_list.setItems(items);
	}

	/**
	 * Selects an item in the listbox.
	 * 
	 * @param idx
	 *            integer associated with the item to select
	 */
	public void selectItem(int idx) {
		// Indexes outside the current series list are ignored, so selecting row 0 on an empty list
		// does nothing.
		if (0 <= idx && idx < d_transformedData.size()) {
			d_list.setSelected(idx, true);
		}
	}

	/**
	 * toSeries cycles colors first and advances the line and mark styles once per full color
	 * cycle. For example, the 11th active series (index 10) gets color 2, line style (10/8)%5 = 1
	 * and mark style (10/8)%8 = 1.
	 */
	static private final Color[] SERIES_COLORS = {
		new Color(0, 176, 80),
		new Color(112, 48, 160),
		new Color(192, 0, 0),
		new Color(255, 192, 0),
		new Color(1, 176, 240),
		new Color(146, 208, 80),
		new Color(0, 112, 192),
		new Color(0, 32, 96)
	};

	static private final int[] SERIES_LINESTYLES = {
		0,
		1,
		2,
		3,
		4
	};

	static private final int[] SERIES_MARKSTYLES = {
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13
	};

	/**
	 * Converts the columns into a series of labeled points for plotting.
	 * 
	 * @return a list of data sets
	 */
	public static List <LWSeries> toSeries(List <double[]> xCols,
			List <String> names, List <double[]> yCols, BitSet deactive,
			Function <double[], IntToDoubleFunction> yMapper,
			boolean sort, ToDoubleBiFunction <Double, double[]> reductor,
			boolean points) {

		// Counts the series built so far. Styling therefore depends on a series' position among
		// active columns, not on its column index.
		int dfcres = 0;

		// build series
		ArrayList <LWSeries> allseries = new ArrayList <>(
			yCols.size() - deactive.cardinality() - 1);
		// Column 0 is never turned into a series, and columns whose bit is set in deactive are
		// skipped.
		for (int i = 1; i < names.size(); ++i) {
			if (deactive.get(i)) {
				continue;
			}
			IntToDoubleFunction xsrc0;

			// define function for source x and y values
			final double[] xarr = xCols.get(i);
			xsrc0 = toIntFunction(xarr);
			Supplier <IntToDoubleFunction> xsrc = () -> xsrc0;
			final double[] yarr = yCols.get(i);
			// The y mapper is applied again on each call to this supplier, while the x function is
			// built once and shared.
			Supplier <IntToDoubleFunction> ysrc = () -> (IntToDoubleFunction) yMapper.apply(yarr);

			// iterator for index into source x and y functions
			Supplier <IntStream> itr;
			if (!sort) {
				itr = () -> IntStream.range(0, xarr.length);
			} else {
				// With sorting, the series walks the points through an index array ordered by x,
				// and the arrays themselves are not reordered.
				int[] indexes = theUtil.sequentialList(0, xarr.length);
				theUtil.sort(indexes, (idx1, idx2) -> Double.compare(xarr[idx1], xarr[idx2]));
				itr = () -> IntStream.of(indexes);
			}

			// check for duplicate items
			if (reductor != null) {
				IntToDoubleFunction xfunc0 = xsrc.get();
				IntToDoubleFunction yfunc0 = ysrc.get();
				List <Integer> itrvals = itr.get().boxed().collect(Collectors.toList());
				if (!itrvals.isEmpty()) {
					BitSet reprocessed = new BitSet();
					Map <Integer, Double> nvals = new HashMap <>();
					List <Double> dupvals = new ArrayList <>();
					for (int fc = 0; fc < itrvals.size(); ++fc) {
						int ndx1 = itrvals.get(fc);
						double xval = xfunc0.applyAsDouble(ndx1);
						for (int sc = fc + 1;
								sc < itrvals.size(); ++sc) {
							int ndx2 = itrvals.get(sc);
							if (xval != xfunc0.applyAsDouble(ndx2)) {
								break;
							}
							reprocessed.set(sc);
							if (dupvals.isEmpty()) {
								dupvals.add(yfunc0.applyAsDouble(ndx1));
							}
							dupvals.add(yfunc0.applyAsDouble(ndx2));
							// Jumping fc to the last duplicate makes the outer loop resume after
							// the run. The next comparison therefore starts at the first point
							// with a different x.
							fc = sc;
						}
						if (!dupvals.isEmpty()) {
							nvals.put(ndx1, reductor.applyAsDouble(
								xfunc0.applyAsDouble(ndx1),
								theUtil.toDoubleArray(dupvals)));
							dupvals.clear();
						}
					}
					// reprocessed holds positions in the walk, not array indexes. The new walk
					// keeps each run's first index, which is the key into nvals.
					int count = reprocessed.cardinality();
					if (count > 0) {
						int fc = 0;
						int[] indexes = new int[itrvals.size() - count];
						for (int sc = 0; sc < itrvals.size(); ++sc) {
							if (!reprocessed.get(sc)) {
								indexes[fc++] = itrvals.get(sc);
							}
						}
						itr = () -> IntStream.of(indexes);
						IntToDoubleFunction src = ysrc.get();
						ysrc = () -> (ndx) -> {
							Double res = nvals.get(ndx);
							return (res != null ? res : src.applyAsDouble(ndx));
						};
					}
				}
			}

			// define series
			int snds = dfcres++;
			String name = names.get(i);
			Color ser_col = SERIES_COLORS[snds % SERIES_COLORS.length];
			int ser_lns = SERIES_LINESTYLES[(snds / SERIES_COLORS.length) % SERIES_LINESTYLES.length];
			int ser_pts = SERIES_MARKSTYLES[(snds / SERIES_COLORS.length) % SERIES_MARKSTYLES.length];
			// In point mode every series shares one mark style and the line style cycles.
			// Otherwise the mark style cycles and the line style is fixed.
			LWSeries ser = new LWSeries(
				itr, xsrc, ysrc,
				name, ser_col, (points ? 14 : ser_pts), (points ? ser_lns : 5), 2
			);
			allseries.add(ser);
		}
		return allseries;
	}

	public void showSeries(int idx) {
		LWSeries ser = d_transformedData.get(idx);
		try {
			// A series is opened before it is added to the graph. If opening fails, the error is
			// shown, the series is closed again and the graph is left unchanged.
			ser.open();
		} catch (Throwable t) {
			guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Could not show results"), t);
			ser.close();
			return;
		}
		d_graph.addSeries(ser);

		if (d_autoRange) {
			updateAutoRange(true);
		}

		repaintGraph();
	}

	public void hideSeries(int idx) {
		LWSeries ser = d_transformedData.get(idx);
		d_graph.removeSeries(ser);
		// The series is removed from the graph at once, but closing it is queued on the event
		// thread so it runs after the current event finishes.
		EventQueue.invokeLater(() -> ser.close());

		if (d_autoRange) {
			updateAutoRange(true);
		}

		repaintGraph();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof EvtMessage) {
			EvtMessage msg = (EvtMessage) arg;
			// Type 0 means a row was checked and type 1 means it was unchecked. The row indexes
			// d_transformedData, and other message types are ignored.
			if (msg.type == 0) {
				showSeries(msg.row);
			} else if (msg.type == 1) {
				hideSeries(msg.row);
			}
		}
	}

	public void loadDataFile(MerlinData theData, File dataFile, Plot2dDlg$IMode defaultMode,
			Optional <TaskProgress> progress) throws IOException {
		TaskProgress pmon = progress.orElse(new TaskProgress());
		int numHeaderLines = 1;
		int timeSeries = 0;
		try {
			// With no file, the dialog is only reset to the default mode, so the graph and list
			// are cleared.
			if (dataFile == null) {
				setMode(defaultMode);
				return;
			}

			setDataFile(dataFile.getPath());
			int version = parseCsvVersion();

			Plot2dDlg$IMode readMode;
			// Door and room files with a version above 0 have five header rows and time in column
			// 1. Older ones have a single header row with time in column 0. Measurement-region
			// files have three header rows, and any other file is read as a one-row count file.
			if (dataFile.getPath().endsWith("_doors.csv")) {
				if (version <= 0) {
					numHeaderLines = 1;
					timeSeries = 0;
				} else {
					numHeaderLines = 5;
					timeSeries = 1;
				}
				readMode = getFlowRateMode();
				d_rbmiCumulative.setEnabled(true);
				d_rbmiFlowRate.setEnabled(true);
				d_rbmiFlowRate.setSelected(true);
				d_rbmiSpFlow.setEnabled(true);
				d_showDoorDirDataAction.setEnabled(true);
				d_rbmiVelocityRate.setEnabled(false);
				d_rbmiDensityRate.setEnabled(false);
				d_rbmiDenVsvelRate.setEnabled(false);
				d_rbmiAgentCount.setEnabled(false);
			} else if (dataFile.getPath().endsWith("_rooms.csv")) {
				if (version <= 0) {
					numHeaderLines = 1;
					timeSeries = 0;
				} else {
					numHeaderLines = 5;
					timeSeries = 1;
				}
				readMode = getCountMode();
				d_rbmiCumulative.setEnabled(false);
				d_rbmiFlowRate.setEnabled(false);
				d_rbmiSpFlow.setEnabled(false);
				d_rbmiUsage.setSelected(true);
				d_showDoorDirDataAction.setEnabled(false);
				d_rbmiVelocityRate.setEnabled(false);
				d_rbmiDensityRate.setEnabled(false);
				d_rbmiDenVsvelRate.setEnabled(false);
				d_rbmiAgentCount.setEnabled(false);
			} else if (dataFile.getPath().endsWith("_measurement-regions.csv")) {
				readMode = getVelocityMode();
				numHeaderLines = 3;
				d_rbmiCumulative.setEnabled(false);
				d_rbmiFlowRate.setEnabled(false);
				d_rbmiVelocityRate.setEnabled(true);
				d_rbmiVelocityRate.setSelected(true);
				d_rbmiDensityRate.setEnabled(true);
				d_rbmiDenVsvelRate.setEnabled(true);
				d_rbmiAgentCount.setEnabled(true);
				d_rbmiSpFlow.setEnabled(false);
				d_rbmiUsage.setEnabled(false);
				d_showDoorDirDataAction.setEnabled(false);
			} else {
				readMode = getCountMode();
				d_rbmiCumulative.setEnabled(false);
				d_rbmiFlowRate.setEnabled(false);
				d_rbmiSpFlow.setEnabled(false);
				d_rbmiUsage.setSelected(true);
				d_showDoorDirDataAction.setEnabled(false);
				d_rbmiVelocityRate.setEnabled(false);
				d_rbmiDensityRate.setEnabled(false);
				d_rbmiDenVsvelRate.setEnabled(false);
				d_rbmiAgentCount.setEnabled(false);
			}

			// Menu states are set before reading. If reading fails, the catch below still resets
			// to the default mode but leaves those menu states as set.
			loadCsvData(theData, pmon, numHeaderLines, timeSeries, readMode);

			// The annotate action follows what loadCsvData found in the headers. It is enabled and
			// preselected only when a header carries the mark.
			d_annotateObjPathsAction.reset();
			d_annotateObjPathsAction.setEnabled(d_containsPathsAnnotations);
			d_annotateObjPathsAction.setSelected(d_containsPathsAnnotations);
			loadData(readMode);
		} catch (IOException | CancellationException e) {
			// Any failure resets the view to the default mode before rethrowing, so no half-loaded
			// graph stays shown.
			setMode(defaultMode);
			throw e;
		} catch (Throwable t) {
			setMode(defaultMode);
			throw new IOException(t);
		}
	}

	final void loadData(Plot2dDlg$IMode mode) throws IOException {
		List <LWSeries> ldata = Collections.emptyList();
		try {
			// The series are built before setMode. If the transform throws, the current mode and
			// list stay as they were.
			ldata = getTransformedData(mode);
		} catch (IOException ex) {
			throw new IOException(ex);
		}
		setMode(mode);
		if (!isDataValid()) {
			return;
		}
		d_transformedData = ldata;
		// The range is computed over all series, since none is selected yet.
		updateAutoRange(false);
		updateListBox();
		// Row 0 is selected after the list is filled, because selectItem checks the index against
		// d_transformedData.
		selectItem(0);
		d_graph.repaint();
	}

	/**
	 * Rebuilds the series with the current filter. If the new series count matches, the existing
	 * LWSeries objects get the new sources and names, so the graph and list selection keep
	 * pointing at the same objects. A different count goes through loadNewData.
	 */
	final void refreshData() throws IOException {
		if (!isDataValid()) {
			return;
		}
		final List <LWSeries> ldata = getTransformedData(d_lastMode);
		if (ldata.size() == d_transformedData.size()) {
			for (int i = 0; i < d_transformedData.size(); ++i) {
				LWSeries dest = d_transformedData.get(i);
				LWSeries src = ldata.get(i);
				dest.setData(src.getIndexesSrc(), src.getXSrc(), src.getYSrc());
				dest.setName(src.getName());
			}
		} else {
			loadNewData(ldata);
		}
		updateAutoRange(true);
		repaintGraph();
	}

	/**
	 * Hides every old series, then matches old to new by name in order. Each search starts after
	 * the previous match, so order is kept and duplicate names pair up in turn. Matched old
	 * objects take the new data and replace their counterparts at the same index. Old series that
	 * were selected and matched are reselected and shown at their new index. For example, with old
	 * [A,B,C], B selected, and new [A,C,D], the result is [old A, old C, new D] and B's selection
	 * is dropped.
	 */
	private void loadNewData(List <LWSeries> newData) {
		Map <LWSeries, LWSeries> map = new LinkedHashMap <>();
		Map <LWSeries, Integer> idxmap = new LinkedHashMap <>();
		ArrayList <Integer> oldIndexes = new ArrayList <>();
		for (int fc = 0, sc = 0; fc < d_transformedData.size(); ++fc) {
			hideSeries(fc);
			LWSeries lser = d_transformedData.get(fc);
			String lname = lser.getName();
			for (int i = sc; i < newData.size(); ++i) {
				if (newData.get(i).getName().equals(lname)) {
					map.put(lser, newData.get(i));
					idxmap.put(lser, i);
					sc = i + 1;
					break;
				}
			}
			if (d_list.isSelected(fc) && idxmap.containsKey(lser)) {
				oldIndexes.add(idxmap.get(d_transformedData.get(fc)));
			}
		}
		int fc = 0;
		for (LWSeries lser : map.keySet()) {
			LWSeries xser = map.get(lser);
			fc = idxmap.get(lser);
			lser.setData(xser.getIndexesSrc(), xser.getXSrc(), xser.getYSrc());
			if (!lser.isOpen()) {
				lser.open();
			}
			// The caller's list is changed in place, so the old object sits where the new series
			// was.
			newData.remove(fc);
			newData.add(fc, lser);
			++fc;
		}
		d_transformedData = newData;
		updateListBox();
		for (int i : oldIndexes) {
			selectItem(i);
			showSeries(i);
		}
	}

	/**
	 * Only null is treated as invalid. Empty lists pass, and the modes then get empty input.
	 */
	private boolean isDataValid() {
		return d_rawHeaders != null && d_rawData != null;
	}

	private List <LWSeries> getTransformedData(Plot2dDlg$IMode mode) throws IOException {
		if (!isDataValid()) {
			return Collections.emptyList();
		}
		try {
			// The mode receives both header forms, all raw columns and the time column index. Any
			// failure inside it becomes an IOException.
			return mode.getTransformedData(
				d_rawHeaders,
				d_translatedHeaders,
				d_rawData,
				d_timeSeries);
		} catch (Throwable ex) {
			throw new IOException(ex);
		}
	}


	public boolean open(MerlinApp theApp, MerlinData theData, File f) {
		final Plot2dDlg plot2dDlg = this;
		// The progress dialog is parented to this frame when it is visible, and otherwise to the
		// application's active frame.
		final JFrame parent = (plot2dDlg.isShowing() ? plot2dDlg : theApp.getActiveFrame());
		final TaskProgress tprog = new TaskProgress();
		final guiProgressMonitor pmon
			= new guiProgressMonitor(parent, Intl.intl("Loading Results"), true, tprog);
		try {
			pmon.exec(() -> {
				// The read lock is held for the whole load, because compressFiveRowHeaders walks
				// the model's floors.
				try (ReadLock lock = theData.lockRead()) {
					plot2dDlg.loadDataFile(theData, f, getCountMode(), Optional.of(tprog));
				}
			});
			return true;
		} catch (ExecutionException e) {
			// Load failures come wrapped in ExecutionException. I/O causes are shown to the user
			// and end with false, while any other cause is rethrown unchecked.
			if (e.getCause() instanceof IOException) {
				guiUtil.showError(parent, Intl.intl("File Error"),
					Intl.intl("Unable to load file"), e.getCause());
			} else {
				// Not expecting an exception besides IO.
				throw new RuntimeException(e.getCause());
			}
		} catch (CancellationException ex) {
			// User cancelled the operation.
		}
		return false;
	}

	/**
	 * Wraps the array without copying it, so later writes to the array are visible. An index
	 * outside the array throws ArrayIndexOutOfBoundsException.
	 */
	static IntToDoubleFunction toIntFunction(double[] data) {
		return (idx) -> data[idx];
	}

	private boolean isColumnVisible(String fileName) {
		// Hides the exited and remaining total columns of every door and room header set, in
		// addition to everything isColumnVisibleCount hides.
		return      !fileName.endsWith(Header.EXITED_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(Header.REMAINING_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(LegacyDoorHeader.EXITED_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(LegacyDoorHeader.REMAINING_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(RoomUsageWriter.Header.EXITED_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(RoomUsageWriter.Header.REMAINING_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(LegacyRoomHeader.EXITED_TOTAL.desc.fileStr)
			&&  !fileName.endsWith(LegacyRoomHeader.REMAINING_TOTAL.desc.fileStr)
			&& isColumnVisibleCount(fileName)
			&& isColumnVisibleDirections(fileName);
	}

	private boolean isColumnVisibleCount(String fileName) {
		// Hides version, time, width, total-boundary and Q columns from the door, legacy door and
		// room header sets, plus the directional columns.
		return      !fileName.endsWith(Header.VERSION.desc.fileStr)
			&& !fileName.endsWith(Header.TIME.desc.fileStr)
			&& !fileName.endsWith(Header.WIDTH.desc.fileStr)
			&& !fileName.endsWith(Header.TOTAL_BOUNDARY.desc.fileStr)
			&& !fileName.endsWith(Header.Q.desc.fileStr)
			&& !fileName.endsWith(LegacyDoorHeader.TIME.desc.fileStr)
			&& !fileName.endsWith(LegacyDoorHeader.WIDTH.desc.fileStr)
			&& !fileName.endsWith(LegacyDoorHeader.TOTAL_BOUNDARY.desc.fileStr)
			&& !fileName.endsWith(LegacyDoorHeader.Q.desc.fileStr)
			&& !fileName.endsWith(RoomUsageWriter.Header.TIME.desc.fileStr)
			&& !fileName.endsWith(RoomUsageWriter.Header.VERSION.desc.fileStr)
			&& !fileName.endsWith(LegacyRoomHeader.TIME.desc.fileStr)
			&& isColumnVisibleDirections(fileName);
	}

	private boolean isColumnVisibleDirections(String fileName) {
		// Unlike the checks above, these suffixes are the translated header strings. Setting
		// d_showDoorDirData true lets all four directions through.
		return (      d_showDoorDirData
				   || !fileName.endsWith(Header.YP.desc.intlStr))
			&& (      d_showDoorDirData
				|| !fileName.endsWith(Header.YN.desc.intlStr))
			&& (      d_showDoorDirData
				|| !fileName.endsWith(Header.XP.desc.intlStr))
			&& (      d_showDoorDirData
				|| !fileName.endsWith(Header.XN.desc.intlStr));
	}

	/**
	 * Supplies an empty x array and a mapper whose y is NaN at every index.
	 */
	static Pair <double[], Function <double[], IntToDoubleFunction>> newEmptySeries() {
		return new Pair <>(new double[0],
			(xser) -> (idx) -> Double.NaN);
	}

}
