/*
 * Opens the modal license activation dialog, owned by the active frame and bound to the shared
 * PathfinderLM instance, when the License menu item is chosen.
 */
package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

public class License extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new License(), 
			Intl.intl("&License...,-,Pathfinder License,Edit license settings"), 0);
	
	@Override
	public void run(MerlinApp app, MerlinData data) {
		ActivationDlg dlg = new ActivationDlg(app.getActiveFrame(), PathfinderLM.getInstance());
		int result = dlg.doModal();
		if (result == 1) {
		}
	}

}
