// Stand-in for the maker's native renderer (its dialogs): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui.materialdlg;

import thunderheadeng.gui.ImageBtn;

/** Chooses the image of an image button. */
public interface IImageBtnListener {
	/** Lets the user choose a new image (for the channel called name); true when it changed. */
	boolean chooseNewImage(ImageBtn btn, String name);
}
