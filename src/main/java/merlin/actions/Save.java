package merlin.actions;

import java.io.File;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

/** Saves the current model to a .pth file. */
public class Save extends AMerlinOp
{
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif");
    public static final UIHook UI_HOOK =
            new UIHook(new Save(), Intl.intl("&Save,S,Save model,Save the current model"), ICON);

    /** Set this to force the next save op to bring up the dialog rather than using
     * the previous filename and saving automatically. */
    private static boolean s_forceSavePrompt = false;
    public static void setForceSavePrompt(boolean forceSavePrompt)
    { s_forceSavePrompt = forceSavePrompt; }

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        saveToFile(app, data, false);
    }

    private static String promptForSaveFile(MerlinApp app, MerlinData data, String currentFilename)
    {
        // ask for a place to save it
        if(currentFilename == null) currentFilename = Intl.intl("untitled.pth");
        ExtensionFilter[] filters = { FileFilters.EXT_FILTER_PATHFINDER };
        guiJFXFileChooser chooser = new guiJFXFileChooser(currentFilename,
                (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
                false, false, false, filters);
        File path = chooser.showSaveDialog();
        if(path == null) return null;
        // The chosen folder is remembered for the next file dialog; a cancel leaves it unchanged.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, path.getParent());
        return path.getAbsolutePath();
    }

    /**
     *
     * @param app The MerlinApp the data object is applied to
     * @param data The MerlinData object associated with the MerlinApp
     * @param forceNewPath set to {@code true} to force prompting for a new file path
     * @return {@code true} if model was saved, {@code false} if not.
     */
    public static boolean saveToFile(MerlinApp app, MerlinData data, boolean forceNewPath)
    {
        // A pending forced prompt overrides the caller's choice.
        forceNewPath |= s_forceSavePrompt;
        String filename = data.filename;
        if(forceNewPath || filename == null)
        {
            String newFile = promptForSaveFile(app, data, filename);
            if(newFile == null) return false;
            filename = newFile;
            // store the filename for the workingDir recent file menu
            app.setWorkingDir(filename);
        }

        app.beginWaitCursor();
        try
        {
            // save using MerlinIO
            try
            {
                // Any Throwable, including errors, is reported and returns false. data.filename,
                // the modified flag and the forced prompt then stay as they were.
                MerlinIO.writeModel(filename, data);
            }
            catch(Throwable ex)
            {
                guiUtil.showError(app, Intl.intl("File Error"),
                        String.format(Intl.intl("Could not save %s"), filename), ex);
                return false;
            }

            // clear the forced prompt after a successful save
            s_forceSavePrompt = false;
            // if no error notify that things were modified
            try(WriteLock a = data.lockWrite())
            {
                // Filename, modified flag and events change only after writeModel succeeded, and
                // they change under the write lock.
                data.filename = filename;
                data.modified = false;
                // The recent files entry is announced with the saved path.
                data.getEvents().added(new RecentFilesEntry(data.filename));
                data.getEvents().changed(data, new Object[]
                {
                    MerlinData.MODIFIED_CHANGED
                });
                data.getEvents().changed(data, new Object[]
                {
                    MerlinData.MODEL_SAVED
                });
            }
        }
        finally
        {
            // The wait cursor is restored on every path, including the early return after a failed
            // write.
            app.endWaitCursor();
        }
        return true;
    }
}
