/*
 * Runs the Open command: with a wait cursor shown, it asks to save unsaved changes, lets the user
 * pick a file starting in the remembered directory, stores that directory and then loads the file.
 * open() reads the file into a separate model through openModel, then, under the data write lock,
 * cuts the undo chain, copies the model into the shared data and fires either a recent-files event
 * or a backup-restored event. openModel passes a progress-monitor factory and two yes/no/cancel
 * decision callbacks to MerlinIO, creates an automatic backup and queues any warnings for a
 * modeless dialog. On an IOException it offers to open the backup file instead. A null result from
 * openModel means nothing was loaded, and the current data is left unchanged.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinIO$BadVersionException;
import merlin.io.MerlinIO$OpenResult;
import merlin.io.MerlinOIS$DecisionMaker;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.TaskProgress;

public class Open extends AMerlinOp {

    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Open16.gif");
    /**
     * One shared Open instance backs the hook, so run() must not keep per-call state in fields.
     */
    public static final UIHook UI_HOOK = new UIHook(new Open(),
            Intl.intl("&Open...,O,Open File,Open a model file"), ICON);
    private static final Logger LOGGER = Logger.getLogger(Open.class.getSimpleName());

    @Override
    public void run(MerlinApp app, MerlinData data) {
        // Every beginWaitCursor call needs a matching endWaitCursor call.
        try {
            app.beginWaitCursor();
            // A false result ends the command before the chooser opens, and the finally block
            // still balances the wait cursor.
            if (!app.promptSaveIfModified())
                return;

            // Retrieve the last known working directory among the user preferences.
            String currentDirectory = (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
            // If the preference has never been set, currentDirectory is null and the chooser opens
            // in its own default location.
            File result = new guiJFXFileChooser(null, currentDirectory, null,
                    Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, FileFilters.EXT_FILTER_PATHFINDER).showOpenDialog();
            if (result == null) {
                // This signifies the user clicked "Cancel".
                return;
            }

            // Save the chosen directory for future Open operations among the user preferences.
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, result.getParent());

            // Allow the specified file to be processed and opened.
            open(app, data, result.getAbsolutePath());

        } // end try
        finally {
            app.endWaitCursor();
        }

    }

    /**
     * Opens a given path without any dialog and returns true only when a model was actually copied
     * into data. It nests its own wait cursor inside any cursor the caller already began.
     */
    public static boolean open(MerlinApp app, MerlinData data, String filename) {
        // The working directory follows the requested path even when the load later fails.
        app.setWorkingDir(filename);
        app.beginWaitCursor();
        try {
            final MerlinIO io = new MerlinIO();

            // openModel already shows its own message for each failure, so this method only needs
            // to bail out on null.
            MerlinData model = openModel(app.getActiveFrame(), io, data.backup, filename);
            if (model == null) {
                return false;
            }

            // openModel sets filename to the path it actually read, so after an accepted backup
            // recovery this holds the backup file's path, which is what this check tests.
            boolean wasReservedPath = data.backup.isReservedPath(model.filename);
            // If this is a failed result from a backup operation... we need to force the user to
            // re-save with a new filename.
            Save.setForceSavePrompt(wasReservedPath);
            // If this model was created by a backup... we need to consider the model modified.
            model.modified |= wasReservedPath;

            // The whole replacement happens while the write lock is held, and try-with-resources
            // releases the lock even if loadFrom throws.
            try (WriteLock lock = data.lockWrite();) {
                // The undo history is cut before the data is replaced, so no earlier entry is
                // chained across the load.
                Undo.insertEntry_breakChain(data);
                data.loadFrom(model);
                data.filename = model.filename;

                if (!wasReservedPath) {
                    // Only a directly opened file is reported as a recent file; a recovered backup
                    // instead signals a restore, so its path does not enter the recent list
                    // through this method.
                    data.getEvents().added(new RecentFilesEntry(data.filename));
                }
                else {
                    data.getEvents().changed(data, MerlinData.MODEL_BACKUP_RESTORED);
                }

                // Once the model is loaded, soft recover memory.
                System.gc();

            }
            // This runs after the lock is released and only prints a diagnostic count to standard
            // output.
            printImportedGeomFaceCount(data);
            return true;
        }
        finally {
            app.endWaitCursor();
        }
    }

    private static void printImportedGeomFaceCount(MerlinData data) {
        // A one-element array lets the anonymous callback add to a total that the enclosing method
        // can read afterwards.
        final int[] numFaceTriangles = { 0 };
        final AABox bounds = data.geomLocation.getLocator().getBounds();
        // The search box equals the locator's own bounds, so the query covers the whole indexed
        // region.
        final Box3d box3d = new Box3d(bounds);
        data.geomLocation.getLocator().find(box3d, new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc mcmdsGeomSrc, Containment containment) {
                int num = mcmdsGeomSrc.getDisplayGeom(null).node.getNumPrims(1);
                numFaceTriangles[0] += num;
            }
        }, 0);
        System.out.printf("Imported geometry contains %s FACE primitives.%n", numFaceTriangles[0]);
    }

    /**
     * Returns the loaded data or null. When the user accepts a backup after an IOException, it
     * calls itself on the backup path, and that call can recurse again if the backup also fails
     * and has a backup of its own.
     */
    private static MerlinData openModel(Component uiParent, MerlinIO io, ModelBackup backup, String fileName) {
        // It may be possible for this backup recovery attempt to recurse upon this method...
        // potentially more than once if subsequent backups even failed to open.
        try {

            try {
                // MerlinIO calls this for each population task. Each call wraps the task in a
                // cancellable progress monitor whose cancel button reads "Skip". A
                // CancellationException from the task is swallowed, so skipping ends only that
                // task. An ExecutionException is logged and not rethrown, so the open goes on.
                BiConsumer<TaskProgress, Runnable> queuePopulateTask = (progress, task) -> {

                    guiProgressMonitor pm = new guiProgressMonitor(MerlinApp.getApp().getMainFrame(), Intl.intl("Opening model..."),
                            true, progress);
                    pm.setCancelText(Intl.intl("Skip"));
                    pm.setPopupDelay(2000);
                    try {
                        pm.exec(() -> {
                            try {
                                task.run();
                            }
                            catch (CancellationException cancelled) {
                            }
                        });
                    }
                    catch (ExecutionException e) {
                        TeciLogging.log(LOGGER, "Error running validation", e);
                    }
                };
                MerlinOIS$DecisionMaker decisionMaker = new MerlinOIS$DecisionMaker();
                // Yes maps to true and No to false. Cancel, or closing the dialog (which returns
                // CLOSED_OPTION), falls through to a CancellationException that aborts the
                // decision.
                decisionMaker.pre104UseNewDefaults = () -> {
                    String msg = Intl.intl("Some occupant profile defaults have changed. Would you like to\n"
                            + "use the new defaults where old defaults were used previously?\n"
                            + "NOTE: The new defaults can be loaded later in the Advanced tab\nof the profiles dialog.");
                    int ync = JOptionPane.showConfirmDialog(uiParent, msg, Intl.intl("Use New Defaults?"), JOptionPane.YES_NO_CANCEL_OPTION);
                    if (ync == JOptionPane.YES_OPTION) {
                        return true;
                    }
                    else if (ync == JOptionPane.NO_OPTION) {
                        return false;
                    }
                    throw new CancellationException();
                };
                // Follows the same Yes/No/otherwise-cancel mapping as the callback above, but the
                // dialog is parented on the main frame.
                decisionMaker.pre139ConvertToSocialDistance = () -> {
                    String msg = Intl.intl("This model has forced separation enabled in the simulation parameters which\n" +
                        "has been deprecated in favor of a per-profile social distance property.\n\n" +
                        "Would you like to convert this model to use the new social distancing method?");
                    int ync = JOptionPane.showConfirmDialog(MerlinApp.getApp().getMainFrame(), msg,
                            Intl.intl("Use New Social Distancing Method?"), JOptionPane.YES_NO_CANCEL_OPTION);
                    if (ync == JOptionPane.YES_OPTION) {
                        return true;
                    }
                    else if (ync == JOptionPane.NO_OPTION) {
                        return false;
                    }
                    throw new CancellationException();
                };

                MerlinIO$OpenResult result = io.openModel(uiParent, fileName, queuePopulateTask, decisionMaker);

                // Ensure that automatic backup files are created when a user first opens
                // a model.
                if (!(backup.createBackupFile(fileName))) {
                    JOptionPane.showMessageDialog(uiParent,
                            // Could not create a backup; the user should know about this and may want to resolve it.
                            Intl.intl("Failed to create backup on open."), Intl.intl("Error Creating Backup"),
                            JOptionPane.WARNING_MESSAGE);
                }

                if (result.warnings != null && !(result.warnings.isEmpty())) {
                    // Show the warnings from the end of the AWT event queue.
                    EventQueue.invokeLater(() -> {
                        WarningDlg.create(uiParent, Intl.intl("File Open Warnings"), "", result.warnings).doModeless();
                    });
                }

                // The filename is stamped with the path actually read; for a recovered backup this
                // is the backup's path, and open() relies on that to detect reserved paths.
                result.data.filename = fileName;
                return result.data;
            }
            catch (CancelledException cancelled) {
                // User clicked cancel... return quietly.
            }
            // TODO: a more elegant solution (other than distinctive exception subclasses) for detecting
            // what exception occurred would be nice.
            catch (MerlinIO$BadVersionException badVersion) {
                // A version error offers no backup recovery and only reports the failure.
                String msg = String.format(Intl.intl("Could not open file: %s"), fileName);
                guiUtil.showError(uiParent, Intl.intl("File Error"), msg, badVersion);
            }
            catch (IOException originalException) {
                String errorMsg = String.format(Intl.intl("Could not open file: %s"), fileName);
                // A null backupFile means there is nothing to recover from, so the plain error is
                // shown instead of the question.
                File backupFile = backup.getBackupFile(fileName);
                if (backupFile != null) {
                    // Attempt to restore from backup?
                    String fullMsg = guiUtil.formatError(errorMsg, originalException) + "\n";
                    int ynd = JOptionPane.showConfirmDialog(uiParent,
                            fullMsg + String.format(Intl.intl("Would you like to open the backup file, %s?"), backupFile.getAbsolutePath()),
                            Intl.intl("Open Backup File?"), JOptionPane.YES_NO_OPTION);
                    // If the user answers No, the code falls through to return null with no
                    // further message.
                    if (ynd == JOptionPane.YES_OPTION) {
                        // This is a recursive call!
                        return openModel(uiParent, io, backup, backupFile.getAbsolutePath());
                    }
                }
                else {
                    guiUtil.showError(uiParent, Intl.intl("File Error"), errorMsg, originalException);
                }
            }

            // Reached after a cancel, a version error, or a declined or unavailable backup.
            return null;
        }
        finally {
            // more knee-jerk memory recovery attempts.
            System.gc();
        }
    }
}
