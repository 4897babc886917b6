/*
 * Opens the JSON object dialog over md.json, wrapped in a CompositeManager and shown modally. run
 * opens it with no object of interest, while edit lets a caller pass one to the dialog's init.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.gui.JsonDlg;
import merlin.gui.ManagerDlg$IManager;

/** Edit JSON objects operation. */
public class EditJsonObjs extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditJsonObjs(), Intl.intl("Edit &Json Objects..."));
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		edit(app, md, null);
	}
	
	public static void edit(MerlinApp app, MerlinData md, JsonObj varOfInterest) {
		Composite<? super JsonObj> comp = md.json;
		
		ManagerDlg$IManager<JsonObj> objMgr = new EditJsonObjs$CompositeManager(md, comp);
		JsonDlg dlg = new JsonDlg(app.getMainFrame(), app.getUnitSystem());
		dlg.init(md, objMgr, varOfInterest);
		dlg.doModal();
	}
}
