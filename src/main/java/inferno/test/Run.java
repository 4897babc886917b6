/*
 * Entry point that routes log output to standard out and standard error, then runs every problem
 * of the suite named by the TESTSUITE setting on a fixed thread pool. Each task runs one Prob,
 * writes its result through WriteFile and flushes. After all tasks end, the runner logs pass and
 * fail counts and the elapsed time, then exits with -1 if any test failed.
 */
package inferno.test;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import thunderheadeng.gui.Application;
import thunderheadeng.io.TeciLogging;

/**
 * Run class for executing Pathfinder tests.
 */
public class Run extends Application {
	private static final Logger LOGGER = Logger.getLogger(Run.class.getName());

	public static void main(String[] args) throws Throwable {
		// Formats each record as thread ID, level name and message on one line.
		final Formatter format = new SimpleFormatter() {
			private static final String format = "[%3s] [%-7s] %s %n";

			@Override
			public synchronized String format(LogRecord record) {
				return String.format(format, record.getThreadID(), record.getLevel().getLocalizedName(), record.getMessage());
			}
		};

		TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.CONFIG, Level.WARNING, format, System.out,
										  System.err);
		new Run(args).run();
	}

	public Run(String[] args) {
		super("Pathfinder Tests", args, null, 0);
	}

	protected void loadLibraries() {
	}

	public boolean isInstallFolder(File folder) {
		return isInstallFolderDefault(folder);
	}

	public void run() throws Exception {
		final long startTime = System.currentTimeMillis();

		// Configure the maximum number of threads:
		final int nProbs = getNumTests();

		PrintWriter pw = null;
		// When STORE is set, results go to a writer in STORE_LOCATION, and mkdir creates only the
		// last directory level; otherwise the writer stays null and WriteFile.addResult receives
		// null.
		if(EnvUtil.get(TestPrefs.STORE)) {
			final File dir = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
			dir.mkdir();
			pw = WriteFile.createWriter(dir.getCanonicalPath());
		}
		// Pool size comes from the ntests system property, so that many tests run at a time.
		final ExecutorService pool = Executors.newFixedThreadPool(nProbs);
		final Collection<Prob> tests = getTests();

		for(Prob p : tests) {
			// Copied into an effectively final variable because the lambda cannot capture pw,
			// which is reassigned above.
			final PrintWriter finalPw = pw;
			pool.submit(() -> {
				// run test
				p.run();

				// write result to disk
				WriteFile.addResult(p, finalPw);
				if(finalPw != null) {
					finalPw.flush();
				}

				// run gc to reduce heap
				System.gc();
			});
		}

		pool.shutdown();
		// Waits with no practical limit, so the writer is closed only after every task has
		// written.
		pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

		if(pw != null) {
			pw.close();
		}

		// flush log
		System.out.flush();

		// check if any returned non-pass status
		final List<Prob> failures = getTestFailures(tests);
		LOGGER.log(Level.INFO, String.format("%d/%d SUCCESSFUL tests.", tests.size() - failures.size(), tests.size()));
		LOGGER.log(Level.INFO, String.format("%d FAILED tests.", failures.size()));

		// calculate total run time
		long time = System.currentTimeMillis() - startTime;
		// Splits the elapsed milliseconds: 3,725,000 gives 1 hour, 2 minutes and 5 seconds.
		long hrs = (int) (time / 3600000);
		time = time - hrs * 3600000;
		long min = (int) (time / 60000);
		time = time - min * 60000;
		long sec = (int) (time / 1000);
		LOGGER.log(Level.INFO, String.format("Runtime: %d hours %d minutes %d seconds", hrs, min, sec));

		System.exit(failures.size() > 0 ? -1 : 0);
	}

	private static int getNumTests() {
		// A non-numeric ntests is logged and 1 is used.
		int n = 1; // default if the system prop is missing or invalid
		final String p = System.getProperty("ntests", Integer.toString(n));
		try {
			n = Integer.parseInt(p);
		} catch(NumberFormatException ne) {
			LOGGER.log(Level.SEVERE, ne.toString(), ne);
		}
		return n;
	}

	private static Collection<Prob> getTests() {
		return EnvUtil.get(TestPrefs.TESTSUITE).getTests();
	}

	private static List<Prob> getTestFailures(Collection<Prob> tests) {
		// A test fails when its status is anything but 0, including one left at -1.
		return tests.stream().filter(t -> t.getStatus() != 0).collect(Collectors.toList());
	}
}
