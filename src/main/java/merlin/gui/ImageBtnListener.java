/*
 * Shared image picker for image buttons: it opens a file chooser at a chosen start location, loads
 * the picked file through the material database and puts the image on the button. The last chosen
 * path is stored on the single shared instance, so it carries over between buttons.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.io.File;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.material.MaterialDB;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.gui.materialdlg.IImageBtnListener;

public class ImageBtnListener implements IImageBtnListener
{
	public static final ImageBtnListener INSTANCE = new ImageBtnListener();
	private String d_lastChoice;
	public void setDefaultFile(File f)
	{
		d_lastChoice = f.getAbsolutePath();
	}
	@Override
    public boolean
        chooseNewImage(ImageBtn btn, String name)
        {
            IImage image = btn.getImage();
			String openDir = null;
            if(image != null)
            {   
                File we = new File(image.getFilename());
                openDir = we.getParent();
            }   
			// Start location order: the current image's folder, then the last chosen path (a full
			// file path), then the saved open-directory preference.
			if(openDir == null && d_lastChoice != null)
				openDir = d_lastChoice;
			else if(openDir == null)
                openDir = (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
            File f = new guiJFXFileChooser(
				image == null ? null : image.getFilename(),
				openDir, String.format(intl("Choose %s Image"), name), true, true, false, MerlinApp.getApp().getData().materials.getFileFilters()
			).showOpenDialog();
			// Cancelling leaves the button untouched and reports no change.
			if(f == null)
				return false;
			// The choice is remembered even if loading the image then fails.
			d_lastChoice = f.getAbsolutePath();
			IImage img = MaterialDB.loadImage(f.getAbsolutePath());
            if(img == null)
                return false;
            // The button is marked modified only when the loaded image is a different object; true
            // is returned either way.
            if(img != btn.getImage())
            {   
                btn.setImage(img);
                btn.setModified(true);
            }   
			return true;
        }
}
