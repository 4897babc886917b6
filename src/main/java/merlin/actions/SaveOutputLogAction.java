/*
 * Copies the application's output log file to a text file the user picks, suggesting a name
 * derived from the model file and remembering the chosen folder.
 */
package merlin.actions;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;

import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

/**
 * Saves a copy of the output log window to a file.
 *
 */
public class SaveOutputLogAction extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(),
                                                    Intl.intl("Save Output &Log..."),
                                                    KeyEvent.VK_T);

    @Override public void run(MerlinApp app, MerlinData data)
    {
        // An unsaved model suggests log.txt; a saved model takes the first part returned by
        // splitFilename plus _log.txt.
        String srcFile = data.filename;
        String dstFileName;
        if(srcFile == null)
            dstFileName = "log.txt";
        else
        {
            String[] fpa = FilenameManager.splitFilename(srcFile);
            dstFileName = fpa[0] + "_log.txt";
        }

        ExtensionFilter[] filters = { FileFilters.EXT_FILTER_TEXT };
        guiJFXFileChooser chooser = new guiJFXFileChooser(dstFileName,
                (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
                false, false, false, filters);
        File path = chooser.showSaveDialog();

        // A cancelled chooser ends the action before the stored folder preference is touched.
        if(path == null) return;
        // The folder of the chosen file becomes the start folder for the next chooser that reads
        // this preference.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, path.getParent());

        try
        {
            System.out.printf("Copying log file to: %s%n", path.getAbsolutePath());
            // A copy failure is printed to the console and reported in a message box run through
            // data.ui.
            CopyFile.copy(OutputLog.logFile, path);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            data.ui(() -> {
            JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
            });
        }
    }
}
