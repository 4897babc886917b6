/*
 * Loads one model, runs it on a simulation engine and records a pass or failure status with an
 * explanation. Tests are attached with setIntervalTests and setFinalTests before run. Interval
 * tests are evaluated from a timed engine callback while the engine runs in its own thread, and
 * the calling thread polls every 100 ms until the engine finishes, the wall-clock limit passes or
 * another thread throws. If the engine finished within the simulated end time, interval tests run
 * once more, then the final tests. run always ends by setting the explanation, logging the outcome
 * and emptying the test arrays, so a second run has no tests unless they are set again.
 */
package inferno.test;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.tests.IFinalTest;
import inferno.test.tests.IIntervalTest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import merlin.MerlinApp;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

/**
 * Tests a PathfinderCore model, using the engine directly without the GUI running.
 */
public class Prob implements Runnable {
	/**
	 * Built from the EXTLIBS environment variable; used only when the source directory setting is
	 * empty.
	 */
	public static final String INPUT_FILE_ROOT = System.getenv("EXTLIBS") + "\\pth-nightly-test-input-files";

	/** test status result codes */
	public static final int STATUS_PASS = 0;
	/**
	 * Any value other than STATUS_PASS counts as a failure, both in printStatus and in the runner.
	 */
	public static final int STATUS_FAILINTERVALTEST = 1;
	public static final int STATUS_FAILFINALTEST = 2;
	public static final int STATUS_NOSTART = 3;
	public static final int STATUS_FAIL_RUNTIME = 4;
	public static final int STATUS_FAILINT = 5;
	public static final int STATUS_FAIL_SIMTIME = 6;

	private static final Logger LOGGER = Logger.getLogger(Prob.class.getName());

	/** name of the test problem */
	private final String d_name;

	/** application preferences */
	private TeciProps d_prefs;

	private String d_inputFile;
	private String d_expl;

	/** test time limit in seconds */
	private long d_timeLimit;

	/**
	 * Starts at -1, which updateExplanation reports as an unknown error if no step sets a code.
	 */
	private int d_status;
	/**
	 * Hold the test being evaluated when its loop stopped, so its explain() can describe the
	 * failure.
	 */
	private IIntervalTest d_lastIntervalTest;
	private IFinalTest d_lastFinalTest;

	/** time to run test, in milliseconds */
	private long d_runTime;
	/** simultion time at termination */
	private double d_simTime;

	private Tweaks.ITweak d_tweaks;

	/**
	 * Package-visible, unlike the final tests; both default to empty arrays, so a run with none
	 * set passes if the engine finishes in time.
	 */
	IIntervalTest[] d_intervalTests;
	private IFinalTest[] d_finalTests;

	/**
	 * Tests a PathfinderCore model.
	 *
	 * @param urlInputFile The location of the input file to test.
	 * @param tl The requested run time limit (in seconds).
	 * @param tweaks Any pre-run tweaks to apply to the model.
	 */
	public Prob(String urlInputFile, long tl, Tweaks.ITweak tweaks) {
		this(getNameFromFile(urlInputFile), urlInputFile, tl, tweaks);
	}

	/**
	 * Tests a PathfinderCore model.
	 *
	 * @param inpName name for this problem
	 * @param urlInputFile The location of the input file to test.
	 * @param tl The requested run time limit (in seconds).
	 * @param tweaks Any pre-run tweaks to apply to the model.
	 */
	public Prob(String inpName, String urlInputFile, long tl, Tweaks.ITweak tweaks) {
		d_name = getName(inpName, tweaks);
		try {
			d_prefs = MerlinApp.loadAppPreferences();
		} catch(IOException e) {
			LOGGER.log(Level.INFO, "Application preferences not found, using defaults.");
			d_prefs = new TeciProps();
		}
		d_inputFile = urlInputFile;
		d_timeLimit = tl;
		d_status = -1;
		d_lastIntervalTest = null;
		d_lastFinalTest = null;
		d_intervalTests = new IIntervalTest[0];
		d_finalTests = new IFinalTest[0];
		d_tweaks = tweaks;
		setExpl("");
	}

	public long getTimeLimit() {
		return d_timeLimit;
	}

	public TeciProps getPrefs() {
		return d_prefs;
	}

	public String getName() {
		return d_name;
	}

	private static String getNameFromFile(String urlInputFile) {
		return FilenameManager.splitFilename(urlInputFile)[0];
	}

	/**
	 * Joins the name and the tweaks' text with an underscore unless the name already ends in a
	 * space: "case1" with tweaks printing "x" gives "case1_x", while "case1 " gives "case1 x".
	 */
	private static String getName(String inpName, Tweaks.ITweak tweaks) {
		if(!inpName.endsWith(" ")) {
			inpName += "_";
		}
		return inpName + (tweaks.toString());
	}

	public void setPrefs(TeciProps prefs) {
		d_prefs = prefs;
	}

	public int getStatus() {
		return d_status;
	}

	private IIntervalTest getLastIntervalTest() {
		return d_lastIntervalTest;
	}

	private IFinalTest getLastFinalTest() {
		return d_lastFinalTest;
	}

	/**
	 * Returns this so the setters can be chained after construction.
	 */
	public Prob setIntervalTests(IIntervalTest... kbTests) {
		d_intervalTests = kbTests;
		return this;
	}

	public Prob setFinalTests(IFinalTest... tests) {
		d_finalTests = tests;
		return this;
	}

	@Override
	public void run() {
		// record the first uncaught exception thrown by any thread while the test runs
		boolean clearOnFinish = false;
		final AtomicReference<Throwable> threadExceptions = new AtomicReference<>();
		// A handler is installed only when none is set, and only then removed afterwards, so an
		// existing handler stays in place; in that case exceptions from other threads are not seen
		// by the polling loop.
		if(Thread.getDefaultUncaughtExceptionHandler() == null) {
			clearOnFinish = true;
			// compareAndSet keeps the first exception; later ones are dropped.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> threadExceptions.compareAndSet(null, e));
		}
		try {
			LOGGER.info(String.format("running %s", d_name));
			runImpl(threadExceptions);
		} catch(Throwable e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			// Any throwable from runImpl, including a rethrown thread exception, becomes
			// STATUS_FAILINT with the exception class and message as the explanation.
			d_status = STATUS_FAILINT;
			setExpl(String.format("exception thrown - %s: %s", e.getClass().getSimpleName(), e.getLocalizedMessage()));
		} finally {
			if(clearOnFinish) {
				Thread.setDefaultUncaughtExceptionHandler(null);
			}
			// update explanation
			updateExplanation();
			printStatus();
			cleanup();
		}
	}

	private void printStatus() {
		// Compares against 0, the value of STATUS_PASS.
		final String status = d_status == 0 ? "SUCCESS" : "FAILURE";
		LOGGER.log(Level.INFO, String.format("%s -- %s", status, getName()));
		if(d_status != 0) {
			LOGGER.log(Level.INFO, String.format("\t%s", getExpl()));
		}
	}

	// sets the explanation for final status
	private void updateExplanation() {
		// The no-start and interrupted cases prefix the explanation set where the failure was
		// caught, while the test failures take their text from the last test evaluated.
		switch(getStatus()) {
			case STATUS_PASS:
				setExpl("");
				break;
			case STATUS_FAILINTERVALTEST:
				setExpl(getLastIntervalTest().explain());
				break;
			case STATUS_FAILFINALTEST:
				setExpl(getLastFinalTest().explain());
				break;
			case STATUS_NOSTART:
				setExpl("[Unable to start test] " + getExpl());
				break;
			case STATUS_FAIL_RUNTIME:
				setExpl("Run time exceeded");
				break;
			case STATUS_FAILINT:
				setExpl("[Test interrupted] " + getExpl());
				break;
			case STATUS_FAIL_SIMTIME:
				setExpl("Sim time exceeded");
				break;
			default:
				setExpl("Unknown error");
				break;
		}
	}

	/**
	 * Resets the test arrays so a later run starts with none.
	 */
	private void cleanup() {
		d_intervalTests = new IIntervalTest[0];
		d_lastFinalTest = null;
		d_finalTests = new IFinalTest[0];
		d_lastFinalTest = null;
	}

	private URL getInputFileURL() {
		// An unset or empty source directory variable falls back to INPUT_FILE_ROOT; otherwise
		// EnvUtil.getDir resolves it, and a relative setting becomes relative to the working
		// directory.
		final String srcDir = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
		if(srcDir.isEmpty()) {
			final File path = new File(INPUT_FILE_ROOT + File.separator + d_inputFile);
			try {
				return path.toURI().toURL();
			} catch(Exception ex) {
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
				// URL conversion errors are rethrown unchecked, wrapping a FileNotFoundException
				// that names the path.
				throw new RuntimeException(new FileNotFoundException(path.getPath()));
			}
		}

		final File dir = EnvUtil.getDir(TestPrefs.SOURCE_DIR);
		final File path = new File(dir, d_inputFile);
		try {
			return path.toURI().toURL();
		} catch(Exception ex) {
			throw new RuntimeException(new FileNotFoundException(path.getAbsolutePath()));
		}
	}

	private void runImpl(final AtomicReference<Throwable> threadExceptions) throws Throwable {
		final URL urlInputFile = getInputFileURL();
		final KB kb;

		try {
			// Load failures set STATUS_NOSTART and return instead of propagating, so run records
			// them as not started rather than interrupted.
			kb = loadKB(urlInputFile, d_tweaks, d_name);
		} catch(Throwable e) {
			LOGGER.log(Level.SEVERE, "error loading: " + d_inputFile);
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_status = STATUS_NOSTART;
			setExpl("error loading " + d_inputFile + " - " + e.getMessage());
			return;
		}

		final Param params = kb.getParams();
		// Native libraries are loaded only when the parameters request visualization.
		if (params.show_vis) {
			System.loadLibrary("FreeImage");
			System.loadLibrary("Pathfinder_jni");
		}

		final Engine engine;
		try {
			// Only FileNotFoundException from engine construction counts as a failed start; other
			// exceptions reach run and become STATUS_FAILINT.
			engine = new Engine(kb, params, new TimeAccum());
		} catch(FileNotFoundException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_status = STATUS_NOSTART;
			setExpl("error loading " + d_inputFile + " - " + e.getClass().getName() + ": " + e.getMessage());
			return;
		}

		final AtomicBoolean intervalTestFail = new AtomicBoolean(false);
		// Registered with interval 0.1; a failing test cancels the engine and sets the flag, and
		// runIntervalTests has already set the status.
		engine.setTimedCallback(0.1, new Runnable( ) {
			public void run() {
				// Locks the callback object itself, so overlapping calls of this callback never
				// evaluate tests at the same time.
				synchronized (this) {
					if ( !engine.isFinished() ) {
						if( !runIntervalTests(kb, d_intervalTests)) {
							engine.cancel(); // stop engine
							intervalTestFail.set(true);
						}
					}
				}
			}
		});

		engine.run(d_prefs); // in a separate thread

		// check periodically if done running
		final long ti = System.currentTimeMillis();
		// The limit is in seconds: with 60, the deadline is 60,000 ms after ti.
		final long d_timeout = ti + d_timeLimit * 1000;

		while(!engine.isFinished() && System.currentTimeMillis() < d_timeout) {
			// A recorded exception from any thread cancels the engine and is rethrown, ending the
			// run as STATUS_FAILINT.
			if(threadExceptions.get() != null) {
				engine.cancel();
				throw threadExceptions.get();
			}
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
				LOGGER.log(Level.SEVERE, e.toString(), e);
			}
		}

		// Called after the loop so that an exception kept by the engine fails the run before any
		// test result is used.
		engine.throwCaughtExceptionIfPresent();

		// Returns before d_runTime is set, so it keeps its earlier value.
		if( intervalTestFail.get() ) {
			return;
		}

		// finished or timeout
		d_runTime = System.currentTimeMillis() - ti;

		// check that the kb is valid after running
		if(engine.isFinished() && (theUtil.le(kb.getCurrentSimTime(), kb.getParams().max_time, 1e-6 + kb.getParams().dt_init) ||
									   kb.getParams().max_time == 0)) {
			d_simTime = kb.getCurrentSimTime();
			if(runIntervalTests(kb, d_intervalTests) && runFinalTests(kb, d_finalTests)) {
				d_status = STATUS_PASS;
			}
		} else {
			// Reached on a wall-clock timeout or when the finished time is past max_time; being
			// short of max_time means the wall-clock limit cut the run off, otherwise the sim end
			// time was overshot.
			if(kb.getCurrentSimTime() < kb.getParams().max_time) {
				// run time expired
				engine.cancel(); // stop engine
				d_status = STATUS_FAIL_RUNTIME;
			} else {
				// simulation end time expired (this is maybe a different problem)
				engine.cancel(); // stop engine
				d_status = STATUS_FAIL_SIMTIME;
			}
		}
	}

	private static KB loadKB(final URL urlInputFile, final Tweaks.ITweak tweaks, final String outName) throws Throwable {
		LOGGER.fine(String.format("loadKB() urlInputFile=%s tweaks=%s outName=%s", urlInputFile, tweaks, outName));
		// The extension decides: a zip must hold exactly one entry, and that entry's name, not the
		// archive's, picks the parser in the next method.
		if(FilenameManager.splitFilename(urlInputFile.getFile())[1].trim().equals("zip")) {
			try(ZipFile zip = new ZipFile(Paths.get(urlInputFile.toURI()).toFile())) {
				if(zip.size() != 1) {
					throw new IOException(String.format("Expected \"%s\" to have exactly one entry; found %d entries.", urlInputFile.toString(), zip.size()));
				}
				final ZipEntry entry = zip.entries().nextElement();
				try(InputStream in = zip.getInputStream(entry)) {
					return loadKB(in, urlInputFile, entry.getName(), outName, tweaks);
				}
			}
		} else {
			try(InputStream in = urlInputFile.openStream()) {
				return loadKB(in, urlInputFile, urlInputFile.getPath(), outName, tweaks);
			}
		}
	}

	private static KB loadKB(InputStream in, URL urlInputFile, String fpath, final String outName, Tweaks.ITweak tweaks) throws Throwable {
		final KB kb;
		// Chooses the parser by extension; any extension other than txt or pth gives a null KB.
		switch(FilenameManager.splitFilename(fpath)[1].trim()) {
			case "txt":
				ParseTxt parser = null;
				try {
					parser = new ParseTxt(in, new File(urlInputFile.getPath()).getParentFile(),
											 fpath, tweaks);
					parser.run();
					kb = parser.getKB();
				} catch(Throwable e) {
					if(parser != null) {
						// Parse errors are rethrown as IOException naming the parser's last line
						// number and text; if the constructor itself failed, the original error is
						// rethrown.
						throw new IOException("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
					}
					throw e;
				}
				break;

			case "pth":
				// Output goes to a subfolder of STORE_LOCATION, named results unless
				// STORE_INCLUDE_VERSION selects the fixed label below.
				final File rootOut = EnvUtil.getDir(TestPrefs.STORE_LOCATION);

				String ver = "results";
				if(EnvUtil.get(TestPrefs.STORE_INCLUDE_VERSION)) {
					ver = "2024.2.1224";
				}
				File outputDir = new File(rootOut, ver);
				Path p = Paths.get(urlInputFile.toURI());

				if(EnvUtil.get(TestPrefs.COPY_INPUT_FILE)) {
					// The copy lands in the parent of outputDir/outName, beside the outputs; copy
					// errors are logged and do not stop loading.
					File fDest = new File(outputDir, outName).getParentFile();
					if(fDest != null) {
						fDest.mkdirs();
						try {
							Files.copy(p,
								fDest.toPath().resolve(p.getFileName()),
								StandardCopyOption.COPY_ATTRIBUTES,
								StandardCopyOption.REPLACE_EXISTING
							);
						} catch(Exception e) {
							LOGGER.log(Level.SEVERE, e.toString(), e);
						}
					}
				}

				// Bits combine with OR; with vis files enabled, opts is 2 | 1 = 3.
				int opts = ParsePth.OPT_UPGRADE_DEFAULTS; // always upgrade to the new defaults
				if(EnvUtil.get(TestPrefs.MAKE_VIS_FILES)) {
					opts |= ParsePth.OPT_PREPARE_VIS;
				}
				kb = ParsePth.load(in, outputDir, outName, tweaks, opts);
				// kb.init runs here only for pth models; the txt path returns the parser's KB as
				// it is.
				kb.init(EmptyTaskProgress.INSTANCE);
				break;
			default:
				kb = null;

		}
		return kb;
	}

	/**
	 * Calls the test on each interval test in the given list. Return true only if every test passes.
	 *
	 * @param kb The KB to test on.
	 * @param intervalTests The interval tests to be performed.
	 * @return True if the KB passes all of the tests.
	 */
	final boolean runIntervalTests(KB kb, IIntervalTest[] intervalTests) {
		for(IIntervalTest test : intervalTests) {
			d_lastIntervalTest = test;
			if(!test.evalInterval(kb)) {
				d_status = STATUS_FAILINTERVALTEST;
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first failing test, leaving it in d_lastFinalTest for the explanation.
	 */
	private boolean runFinalTests(KB kb, IFinalTest[] finalTests) {
		for(IFinalTest test : finalTests) {
			d_lastFinalTest = test;
			if(!test.evalFinal(kb)) {
				d_status = STATUS_FAILFINALTEST;
				return false;
			}
		}
		return true;
	}

	public void setExpl(String value) {
		this.d_expl = value;
	}

	public String getExpl() {
		return d_expl;
	}

	// get the simulation time at which test ended
	public double getSimTime() {
		return d_simTime;
	}

	/**
	 * A run-time failure reports the full limit in seconds; otherwise milliseconds are converted,
	 * so 2,500 ms gives 2.5.
	 */
	public double getRunTime() {
		if(d_status == STATUS_FAIL_RUNTIME) {
			return d_timeLimit;
		}
		return d_runTime / 1000.0;
	}

	@Override
	public String toString() {
		return String.format("Prob[name=%s]", getName());
	}
}
