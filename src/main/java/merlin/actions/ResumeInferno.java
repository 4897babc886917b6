/*
 * Resumes a simulation from a snapshot saved by an earlier run of the loaded model. run first
 * requires a saved model filename, then gathers snapshots from every scenario's output directory
 * and lets the user pick one in SnapshotDlg, which asks for confirmation when later snapshots
 * would be overwritten. The chosen snapshot is opened on a background thread into an Engine,
 * handed to RunInferno as a single-entry run, and connected to a modeless RunSimDlg on the Swing
 * thread together with a Behemoth task for the results file.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader$SnapshotInfo;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioOutputDir;
import merlin.gui.RunSimDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/** @brief Continue simulation from time step of chosen snapshot. */
public class ResumeInferno extends AMerlinOp
{
    public static final UIHook UI_HOOK =
            new UIHook(new ResumeInferno(),
                    Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);

    /**
     * Receives the exception when a snapshot fails to open, in addition to the message shown in
     * the run dialog.
     */
    static final Logger LOGGER = Logger.getLogger(ResumeInferno.class.getName());

    /** A dialog that prompts the user to select a snapshot and time to resume from. */
    static class SnapshotDlg extends guiDialog
    {
        private static final long serialVersionUID = 1L;

        /**
         * Holds snapshots in the order given to the constructor; validateData treats only the last
         * index as resumable without a confirmation prompt.
         */
        private final JList<SnapshotReader$SnapshotInfo> d_list;

        public SnapshotDlg(Window parent, List<SnapshotReader$SnapshotInfo> snapshots)
        {
            super(parent, Intl.intl("Choose Snapshot"), 9);
            d_list = new JList<>(theUtil.toArray(snapshots, SnapshotReader$SnapshotInfo.class));
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setCellRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value,
                                                              int index, boolean isSelected,
                                                              boolean cellHasFocus)
                {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    // Each cell shows the snapshot's scenario name followed by its time formatted
                    // in seconds; the cast relies on the list being built only from snapshot infos
                    // in the constructor.
                    SnapshotReader$SnapshotInfo info = (SnapshotReader$SnapshotInfo) value;
                    setText(String.format("%1$s %2$s", info.outDir.scenarioName,
                            Global.format(info.t, SI.SECOND)));
                    return c;
                }
            });
            // Listen for double clicks
            d_list.addMouseListener(new java.awt.event.MouseAdapter()
            {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent evt)
                {
                    // Only a left-button double click counts, and it goes through the OK button
                    // rather than closing the dialog directly.
                    if(evt.getButton() == java.awt.event.MouseEvent.BUTTON1
                            && evt.getClickCount() == 2)
                    {
                        ((ResumeInferno.SnapshotDlg.this).getButton(1)).doClick(); // simulate clicking OK
                    }
                }
            });
            JScrollPane scroll = new JScrollPane(d_list);

            // automatically choose most recent time
            if(!snapshots.isEmpty())
            {
                // Preselects and scrolls to the last entry, the one that can be resumed without
                // the overwrite question in validateData.
                int selected = snapshots.size() - 1;
                d_list.setSelectedIndex(selected);
                d_list.scrollRectToVisible(d_list.getCellBounds(selected, selected));
            }

            // lay out form
            GridBagHelper g = new GridBagHelper(this.getDialogPane());
            g.addRow(Intl.intl("Choose the snapshot to resume from:"), 0);
            g.addFilledRow(scroll);
            g.finalizeRows();

            setResizable(true);
        }

        /**
         * Rejects an empty selection, and for any entry but the last asks whether later snapshots
         * may be overwritten; when prompt is false that question is skipped and the earlier entry
         * is accepted as is.
         */
        @Override public boolean validateData(boolean prompt, boolean doAccept)
        {
            if(!super.validateData(prompt, doAccept)) return false;
            int i = d_list.getSelectedIndex();
            if(i < 0)
            {
                if(prompt)
                    JOptionPane.showMessageDialog(this,
                            Intl.intl("You must choose a time from the list."),
                            Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else if(i < d_list.getModel().getSize() - 1)
            {
                if(prompt)
                {
                    SnapshotReader$SnapshotInfo info = getSnapshot();
                    if(JOptionPane.showConfirmDialog(this,
                            String.format(
                                    Intl.intl("Snapshots after t=%s will be overwritten."
                                            + "\nAre you sure you want to resume here?"),
                                    Global.format(info.t, SI.SECOND)),
                            Intl.intl("Resume Snapshot?"),
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                        return false;
                }
            }
            return true;
        }

        /** @return the selected snapshot */
        public SnapshotReader$SnapshotInfo getSnapshot()
        {
            // Returns null when nothing is selected, which validateData reports as an error.
            return d_list.getSelectedValue();
        }
    };

    @Override
    public void run(MerlinApp app, final MerlinData data)
    {
      // model must be opened first
        String file;
        // Only the filename is read under the read lock; the snapshot search below works from this
        // copy without holding the lock.
        try(ReadLock a = data.lockRead())
        {
            file = data.filename;
        }

        // A model that was never saved has no filename and therefore no output directories to
        // search.
        if(file == null)
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("An existing model must first be loaded."),
                    Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // obtain list of snapshots
        List<SnapshotReader$SnapshotInfo> snaps = new ArrayList<>(); // NOTE: preserve order of time
        Collection<Scenario> col_scen = data.scenarios.flatten(Scenario.class);
        for(Scenario scenario : col_scen)
        {
            try
            {
                // The output directory is resolved from the model file, the scenario name and the
                // total number of scenarios.
                ScenarioOutputDir out = ScenarioUtil.getOutputDir(file, scenario.getName(),
                                                                  col_scen.size());
                File snapshot = out.getSnapshotFilePath().toFile();
                // Scenarios whose snapshot path is missing or not a regular file are skipped, and
                // an IOException while resolving or reading also just skips that scenario, so
                // entries are appended per scenario in the order SnapshotReader returns them.
                if((snapshot.exists() && snapshot.isFile()))
                    snaps.addAll(SnapshotReader.getSnapshots(out));
            }
            catch(IOException e)
            {
                // TODO log this exception?
                continue;
            }
        }
        // An empty list here means no scenario had a readable snapshot, so the user is warned and
        // nothing is run.
        if(snaps.isEmpty())
        {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("There are no snapshots for the current model."),
                    Intl.intl("No Snapshots"), JOptionPane.WARNING_MESSAGE);
            return;
        }


        final JFrame frame = app.getActiveFrame();

        // configure parameters
        SnapshotDlg dlg = new SnapshotDlg(frame, snaps);
        // Any result other than 1 from the modal dialog ends the action without running anything.
        if(dlg.doModal() != 1) return;
        final SnapshotReader$SnapshotInfo snapshot = dlg.getSnapshot();

        // create a dialog to run Inferno and open it
        final RunSimDlg runDlg = new RunSimDlg(frame);
        // The run dialog is titled after the snapshot's output directory and scenario name and
        // shown modelessly so this method can go on to start the run.
        runDlg.setTitleFromPath(snapshot.outDir.outputDirPath.toString(), snapshot.outDir.scenarioName,
                1, 1);
        runDlg.doModeless();

        // INFO messages logged while the snapshot opens and runs are shown in the dialog through the
        // root logger until the dialog closes, as RunInferno does.
        Handler logHandler = runDlg.createLogHandler();
        // Records below INFO are dropped by this handler even if the root logger passes them on.
        logHandler.setLevel(Level.INFO);
        Logger.getLogger("").addHandler(logHandler);
        runDlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent we) {
                Logger.getLogger("").removeHandler(logHandler);
            }
        });

        // now asynchronously do most of the heavy lifting
        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Opening the snapshot runs off the Swing thread; the wait cursor covers
                        // only the open step, and finally clears it whether opening succeeds or
                        // fails.
                        runDlg.beginWaitCursor();
                        // Status lines are posted to the Swing thread with invokeLater rather than
                        // written to the dialog from this worker thread.
                        Consumer<String> status =
                                s -> SwingUtilities.invokeLater(() -> runDlg.printToLog(s));
                        Engine engine;
                        try
                        {
                            status.accept(Intl.intl("Opening simulation snapshot..."));
                            engine = SnapshotReader.openSnapshot(
                                                                 snapshot.outDir.getSnapshotFilePath().toFile(),
                                                                 snapshot, true);

                        }
                        catch(IOException e)
                        {
                            // On failure the message, or the exception's class name when it has
                            // none, goes to the dialog log and the worker returns before connect,
                            // leaving the dialog open with no run attached.
                            status.accept(String.format(
                                                        Intl.intl("Error: Could not open snapshot:%n%s"),
                                                        e.getLocalizedMessage() != null
                                                                ? e.getLocalizedMessage()
                                                                : e.getClass().getSimpleName()));
                            TeciLogging.log(LOGGER, e); // log the user's error as well
                            return;
                        }
                        finally
                        {
                            runDlg.endWaitCursor();
                        }

                        // The engine is already open, so the factory lambda ignores its window
                        // argument and returns it, and the run uses the snapshot's own output
                        // directory.
                        RunInferno.InfernoData infernoData = new RunInferno.InfernoData(
                                snapshot.outDir, window -> engine);

                        // start inferno running along with behemoth
                        Runnable behRunnable = () -> Behemoth.run(
                                snapshot.outDir.getResultsFilePath().toString());
                        // A single InfernoData entry is run with the dialog's prepare callback and
                        // the application preferences.
                        RunInferno.IRunApi api = RunInferno.run(runDlg, runDlg.prepareRunCallback(),
                                app.getPrefs(), List.of(infernoData));

                        // Hooking the dialog to the returned run API happens on the Swing thread,
                        // after the run has been started from this worker.
                        SwingUtilities.invokeLater(() -> runDlg.connect(api, false, behRunnable));
                    }
                }).start();

    }
}
