/*
 * Imports a user-chosen avatar model file. A chooser filtered by the avatar type picks the file,
 * and its folder is saved as the next starting folder. The file is then copied into a subfolder of
 * the first local avatar directory, and a JSON definition and the type's default preview image are
 * written beside it. A message whose link opens that subfolder follows. The base name is returned,
 * or null on cancel or I/O failure.
 */
package merlin.data.egress.agents;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.egress.agents.ResourceAvatar.Type;
import merlin.gui.guiUtil;

import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;

public class AvatarImportUtil
{
    private static final Logger LOGGER = Logger.getLogger(AvatarImportUtil.class.getSimpleName());

    /**
     * Prompts for a file to import, creates/copies it to the avatar directory.
     */
    public static String importAvatarModel(Component parent, Type type)
    {
        File selectedFile = new guiJFXFileChooser(null,
                MerlinPrefs.get(MerlinPrefs.AVATAR_IMPORT_DIR_PREF), null,
                true,
                true,
                false,
                type.fileFilters).showOpenDialog();

        // On cancel, null is returned before the folder preference is changed.
        if (selectedFile == null)
            return null;

        // set the default import/export dir pref to the parent of this new file:
        MerlinPrefs.set(MerlinPrefs.AVATAR_IMPORT_DIR_PREF, selectedFile.getParent());

        try
        {
            System.out.println("importing " + selectedFile.getAbsolutePath());

            // create this avatar's directory:
            String avatarName = selectedFile.getName();
            // The first part returned by splitFilename names both the model's subfolder and its
            // .json file.
            String[] filenameParts = FilenameManager.splitFilename(avatarName);
            String avatarBasename = filenameParts[0];
            String selectedBasename = avatarBasename;
            // Only the first directory from getAvatarDirs is used as the import target.
            File localAvatarsDir = ResourceAvatar.getAvatarDirs(true, type).get(0);
            File currAvatarDir = new File(localAvatarsDir, avatarBasename);

            // copy the obj to the local target:
            File dstFile = new File(currAvatarDir, avatarName);
            // An existing subfolder with the same name is reused, not recreated.
            copyAvatarFile(currAvatarDir, selectedFile, dstFile);

            // create the avatar .json definition file:
            writeAvatarFile(avatarName, currAvatarDir, avatarBasename, type);
            
            // create a preview.png by copying the small preview image:
            addPreviewImage(type.defPreviewImg, currAvatarDir);

            // alert the user and give them the option to open the folder:
            HyperlinkListener hyperListener = (HyperlinkEvent e) ->
            {
                // Only ACTIVATED link events open the folder; other hyperlink events such as
                // hovering are ignored.
                if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
                {
                    return;
                }
                try
                {
                    Desktop.getDesktop().open(currAvatarDir);
                }
                catch (Throwable t)
                {
                    // A failure to open the folder is only logged; the import has already
                    // succeeded at this point.
                    TeciLogging.log(LOGGER, t);
                }
            };
            guiUtil.showHTMLMessageDialog(parent, Intl.intl("Import Successful"),
                    "<p>Files copied to local <a href=directory>directory.</a></p>",
                    hyperListener);
            return selectedBasename;
        }
        catch (IOException e)
        {
            guiUtil.showError(parent, Intl.intl("An error occurred while importing the model."),
                    Intl.intl("Import Error"), e);
            return null;
        }
    }
    
    private static void copyAvatarFile(File currAvatarDir, File selectedFile, File dstFile) throws IOException
    {
        // Missing folders are created before the copy so that dstFile has a parent to land in.
        if (!currAvatarDir.exists())
            currAvatarDir.mkdirs();
        CopyFile.copy(selectedFile, dstFile);        
    }

    /**
     * Creates the avatar .json definition file.
     */
    @SuppressWarnings("unchecked")
    private static void writeAvatarFile(String avatarName, File currAvatarDir, String avatarBasename, Type type) throws IOException
    {
        // The definition is written as UTF-8 to <basename>.json. try-with-resources closes the
        // writer, which flushes the buffer.
        JSONObject root = toJson(avatarName, type);
        String filename = avatarBasename + ".json";
        File jsonFile = new File(currAvatarDir, filename);

        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), "utf-8")))
        {
            root.writeJSONString(writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(String avatarName, Type type)
    {
        // Produces {"mesh": {"path": avatarName, "uuid": ...}}. The path is only the file name,
        // which resolves inside the avatar's folder where the model was copied. Each call draws a
        // new random UUID, so re-importing the same file yields a different id.
        JSONObject root = new JSONObject();
        JSONObject meshNode = new JSONObject();

        meshNode.put("path", avatarName);
        meshNode.put("uuid", UUID.randomUUID().toString());
        root.put("mesh", meshNode);

        return root;
    }

    private static void addPreviewImage(File defPreviewImg, File currAvatarDir) throws IOException
    {
        // The type's default preview image is copied under the fixed name preview.png.
        CopyFile.copy(defPreviewImg, new File(currAvatarDir, "preview.png"));
    }
}
