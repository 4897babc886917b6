/*
 * Opens the modal material database dialog over the model's material collection; the class also
 * supplies the 16-pixel textures icon used by its menu hook.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.MaterialDlg;
import merlin.gui.guiUtil;

public class ManageMaterials extends AMerlinOp {
	public static final Icon materialIcon = guiUtil.loadMerlinIcon("textures.png", 16);
	public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("Manage Material Database..."), materialIcon);
	
	@Override
	public void run(MerlinApp app, MerlinData data) {
		new MaterialDlg(app.getActiveFrame(), data.materials, null, false).doModal();
	}

}
