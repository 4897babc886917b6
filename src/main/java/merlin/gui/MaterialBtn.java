/*
 * Gives MaterialButton a chooser that opens a modal MaterialDlg over the model's materials and
 * returns the material the user picks.
 */
package merlin.gui;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.scene3d.gui.MaterialButton;
import thunderheadeng.util.CancelledException;

/**
 * Button for selecting a material
 */
public class MaterialBtn extends MaterialButton<Material> {

	public MaterialBtn(boolean hasNoneGhost) {
		super((btn, origMat) -> {
			MerlinData data = MerlinApp.getApp().getData();
			MaterialDlg dlg = new MaterialDlg(
					MerlinApp.getApp().getActiveFrame(), data.materials, (Material) origMat, hasNoneGhost);
			// Any result other than 1 counts as a cancel and is signalled by throwing
			// CancelledException instead of returning null.
			if (dlg.doModal() == 1)
				return (Material) dlg.getSelectedEntry();
			else
				throw new CancelledException();
		});
	}

	private static final long serialVersionUID = -2479171288856229693L;

}
