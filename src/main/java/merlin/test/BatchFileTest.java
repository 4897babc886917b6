/*
 * Runs a batch of simulations listed in a text file. run asks for the file and a concurrency limit
 * on the Swing thread, then hands the work to a background thread. runBatch opens each model and
 * prepares its engine on the Swing thread through runOnUI, then submits the run to a fixed thread
 * pool. fileQueue holds files not yet started and movingFiles the ones ready to open. Each
 * finished or skipped file moves one more file across through nextFile, so files in flight never
 * exceed the number first seeded. At the end the results preference is restored and the app quits.
 */
package merlin.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.RunInferno;
import merlin.actions.RunInferno.IRunApi;
import merlin.actions.RunInferno.InfernoData;
import merlin.actions.UIHook;
import merlin.gui.RunSimDlg;

import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Run a "batch" of pathfinder results using a batch file in Merlin.
 */
public class BatchFileTest
{
  /**
   * Stored in MerlinPrefs and used as the chooser's starting directory.
   */
  private static final TypedProp<String> DIR_PREF   = TypedProps.newProp("BatchFile.prevdir", String.class);
  /**
   * The app is created, and its main frame shown, when the class loads, before main runs.
   */
  private static final MerlinApp         s_app      = new MerlinApp(new String[] {});
  private static final String            STEER_EXT  = "steering";
  private static final String            SFPE_EXT   = "sfpe";
  private static final String            SFPE_PLUS_EXT = "sfpe+";

  static {
    s_app.getMainFrame().setVisible(true);
  }// static

  static final Logger LOGGER = Logger.getLogger(BatchFileTest.class.getName());

  /**
   * Calls run on the Swing event thread.
   */
  public static void main(final String[] args)
  {
    SwingUtilities.invokeLater(() -> {
      run(args);
    });
  }// main

  private static void run(final String[] args)
  {
    final guiJFXFileChooser jfc = new guiJFXFileChooser(null, MerlinPrefs.get(DIR_PREF), null,
        false, false, false,
        FileFilters.EXT_FILTER_TEXT);
    final File batchFile = jfc.showOpenDialog();

    if (batchFile == null) {
      return;
    }

    MerlinPrefs.set(DIR_PREF, batchFile.getParent());
    final guiInputDlg inputDlg = new guiInputDlg(null, "Num Processors",
        "Enter the number of concurrent simulations you would like to run.",
        2, IntVR.above(0, false), Integer.class);
    if (inputDlg.doModal() != 1) {
      return;
    }
    // The limit is capped by the core count: asking for 12 on an 8-core machine gives 8.
    final int numProcessors = Math.min(Runtime.getRuntime().availableProcessors(), (Integer) inputDlg.getValue());

    // Results display is switched off for the batch; the old value is passed along and restored at
    // the end of runBatch.
    final boolean showPreference = s_app.getBooleanPreference("RunSimDlg_show_results");
    s_app.setPreference("RunSimDlg_show_results", Boolean.FALSE.toString());
    // The batch runs off the event thread: each run waits for that thread, and the UI steps run on it.
    new Thread(() -> runBatch(batchFile, numProcessors, showPreference), "Batch").start();
  }// run

  private static void runBatch(final File batchFile, final int numProcessors, final boolean showPreference)
  {
    final File[] files = getPFFiles(batchFile);
    final FileFilter pthFilter = new PthFilter();
    System.out.println("Deleting old files...");
    // Every entry that PthFilter accepts (everything except .pth files, subdirectories included)
    // is deleted from each listed model's directory.
    for (final File f : files) {
      final File[] pths = f.getParentFile().listFiles(pthFilter);
      if (pths != null) {
        for (final File pth : pths) {
          delete(pth);
        }
      }
    }

    final JFrame frame = s_app.getMainFrame();
    final JFrame progressFrame = new JFrame("Progress");
    final ProgressMonitor progressMonitor = new ProgressMonitor(progressFrame, "Batch Simulation Progress", "", 0,
        files.length - 1);
    progressFrame.setLocationRelativeTo(frame);
    progressFrame.setLocation(0, 0);
    progressFrame.setVisible(true);

    // A one-element array lets the anonymous worker and nextFile share and increment the count.
    final int[] numCompleted = { 0 };

    final ExecutorService executor = Executors.newFixedThreadPool(numProcessors);
    // Output names of the runs in progress, kept in insertion order for the progress note; worker
    // threads add and remove them concurrently.
    final Set<String> inQueue = Collections.synchronizedSet(new LinkedHashSet<>());

    final int numInitial = Math.min(files.length, numProcessors);

    final Queue<File> fileQueue = new ConcurrentLinkedQueue<>(Arrays.asList(files));
    final Queue<File> movingFiles = new ConcurrentLinkedQueue<>();
    // Up to numProcessors files are seeded; the rest wait in fileQueue until a finished or skipped
    // file calls nextFile.
    for (int x = 0; x < numInitial; ++x) {
      movingFiles.add(fileQueue.remove());
    }

    // The loop exits on cancel or when both queues are empty; runs still going are then waited for
    // below.
    while (!progressMonitor.isCanceled() && (!fileQueue.isEmpty() || !movingFiles.isEmpty())) {

      // While every slot is busy nothing is ready, so the loop polls every 200 ms until a worker
      // frees one.
      if (movingFiles.isEmpty()) {
        try {
          Thread.sleep(200);
        } catch (final Exception e) {
          e.printStackTrace();
        }
        continue;
      }

      final File file = movingFiles.remove();
      System.out.println("Opening " + file.getAbsolutePath() + "...");

      final OpenFileOp open = new OpenFileOp(file);
      // This thread blocks until the Swing thread has opened the file and set d_result.
      runOnUI(open);
      if (!open.d_result) {
        System.err.println("Could not open " + file.getAbsolutePath());
        // A failed open still counts as done and frees its slot.
        nextFile(progressMonitor, numCompleted, inQueue, fileQueue, movingFiles);
        continue;
      }

      System.out.println("Preparing to run inferno: " + file.getAbsolutePath() + "...");

      final PrepareInfernoOp prepare = new PrepareInfernoOp();
      runOnUI(prepare);
      final InfernoData inferno = prepare.d_inferno;
      if (inferno != null) {
        try {
        executor.submit(new Runnable()
        {
          @Override
          public void run()
          {
            // A worker that starts after cancellation shuts the pool down, so the next submit in
            // the loop is rejected.
            if (progressMonitor.isCanceled()) {
              try {
                executor.shutdownNow();
              } catch (final Exception e) {
                //ignore
              }
            }

            inQueue.add(inferno.getOutputDir().pthFileName.toString());
            updateNote(progressMonitor, numCompleted, inQueue);

            final RunSimDlg dlg = new RunSimDlg(null);

            final IRunApi api = RunInferno.run(dlg, dlg.prepareRunCallback(), MerlinApp.getApp().getPrefs(),
                List.of(inferno));

            dlg.connect(api, true, () -> {
              // nothing to do
            });
            api.join(0);
            // Only after join returns are the entry dropped and the slot handed to the next file.
            inQueue.remove(inferno.getOutputDir().pthFileName.toString());
            nextFile(progressMonitor, numCompleted, inQueue, fileQueue, movingFiles);
          }// run
        });
        } catch (final RejectedExecutionException e) {
          // the pool was shut down after the monitor was cancelled
          break;
        }
      } else {
        nextFile(progressMonitor, numCompleted, inQueue, fileQueue, movingFiles);
      }
    }

    // shutdown lets queued and running simulations finish; the wait that follows is effectively
    // unbounded.
    executor.shutdown();
    try {
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    } catch (final Exception e) {
      // ignore
    }

    s_app.setPreference("RunSimDlg_show_results", Boolean.toString(showPreference));
    s_app.quit(true);
  }// runBatch

  /**
   * Runs op through UIHook on the Swing event thread and waits for it.
   */
  private static void runOnUI(final AMerlinOp op)
  {
    try {
      // invokeAndWait cannot be called from the Swing thread itself, which is why runBatch runs on
      // its own thread.
      SwingUtilities.invokeAndWait(() -> UIHook.run(null, null, op, 0));
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }// runOnUI

  static void nextFile(final ProgressMonitor progressMonitor, final int[] numCompleted, final Set<String> inQueue,
      final Queue<File> fileQueue, final Queue<File> movingFiles)
  {
    // Progress is set to the count before it is incremented: after the first completion the bar
    // shows 0 and the count becomes 1.
    progressMonitor.setProgress(numCompleted[0]++);
    updateNote(progressMonitor, numCompleted, inQueue);
    queueNext(fileQueue, movingFiles);
  }// nextFile


  private static void queueNext(final Queue<File> fileQueue, final Queue<File> movingFiles)
  {
    // Workers call this at the same time. The lock makes the empty check and the remove one step,
    // so two workers cannot both take the last file; remove throws on an empty queue.
    synchronized (fileQueue) {
      if (!fileQueue.isEmpty()) {
        movingFiles.add(fileQueue.remove());
      }
    }
  }// queueNext

  static void updateNote(final ProgressMonitor progressMonitor, final int[] numCompleted, final Set<String> inQueue)
  {
    // The maximum is files.length - 1, so adding one gives the file count.
    String message = String.format("Finished %d/%d    ", (numCompleted[0] + 1), progressMonitor.getMaximum() + 1);
    message += "Running:   ";
    // A synchronized set must be locked by hand while iterating, or concurrent adds and removes
    // from workers could break the loop.
    synchronized (inQueue) {
      for (final String str : inQueue) {
        message += new File(str).getName() + "    ";
      }
    }
    progressMonitor.setNote(message);
  }// updateNote


  private static void delete(final File file)
  {
    // Children go first because File.delete fails on a non-empty directory; listFiles returns null
    // on an I/O error.
    if (file.isDirectory()) {
      final File[] files = file.listFiles();
      if (files != null) {
        for (final File f : files) {
          delete(f);
        }
      }
    }

    file.delete();
  }// delete

  private static File[] getPFFiles(final File batchFile)
  {
    final List<File> files = new ArrayList<>();
    BufferedReader reader = null;
    try {
      final File dir = batchFile.getParentFile();
      reader = new BufferedReader(new FileReader(batchFile));
      String line = null;

      while ((line = reader.readLine()) != null) {
        // Lines shorter than five characters and lines starting with "//" are skipped.
        if (line.length() < 5) {
          continue;
        }
        if (line.substring(0, 2).equals("//")) {
          continue;
        }
        // Each line holds three 0/1 flags (steering, sfpe, sfpe+), one separator, then the
        // scenario name: "101 office" selects office_steering.pth and office_sfpe+.pth.
        final char steer = line.charAt(0);
        final char sfpe = line.charAt(1);
        final char sfpeplus = line.charAt(2);
        final String name = line.substring(4);

        addFile(dir, name, steer, STEER_EXT, files);
        addFile(dir, name, sfpe, SFPE_EXT, files);
        addFile(dir, name, sfpeplus, SFPE_PLUS_EXT, files);
      }

      return files.toArray(new File[files.size()]);
    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Any read error is printed and yields an empty array, so the batch then runs nothing.
    return new File[0];
  }// getPFFiles

  private static void addFile(final File dir, final String scenario, final char c, final String type,
      final List<File> files)
  {
    // For scenario office and type sfpe, the paths tried are dir/office/office_sfpe.pth, then
    // dir/office_sfpe.pth, then office_sfpe.pth in the working directory.
    if (c == '1') {
      // check scenario subdirectory first
      String sameDir = scenario + "/" + scenario + "_" + type + ".pth";
      File file = new File(dir, sameDir);
      if (!file.exists()) {
        // then the batch file's directory, then the working directory
        sameDir = scenario + "_" + type + ".pth";
        file = new File(dir, sameDir);
        if (!file.exists()) {
          file = new File(sameDir);
        }
      }
      // A directory with the matching name is reported as not found.
      if (file.exists() && file.isFile()) {
        files.add(file);
      } else {
        System.err.println("could not find file for " + scenario + " : " + type);
      }
    }
  }// addFile
}// BatchFileTest
