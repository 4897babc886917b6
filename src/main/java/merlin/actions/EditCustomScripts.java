/*
 * Opens the script dialog over md.customScripts, wrapped in a CompositeManager and shown modally;
 * run opens it with no script of interest. isCustomScriptingEnabled checks only whether the system
 * property named by s_enableScriptsProperty is present, so any value, whatever its content, counts
 * as enabled.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg$IManager;
import merlin.gui.scripting.ScriptDlg;

/** Edit custom scripts operation. */
public class EditCustomScripts extends AMerlinOp {
	public static final String s_enableScriptsProperty = "ex_enable_scripting";
	public static final UIHook UI_HOOK = new UIHook(new EditCustomScripts(), Intl.intl("Edit Custom Scripts..."));
	
	@Override
	public void run(MerlinApp app, MerlinData md) {
		edit(app, md, null);
	}
	
	public static void edit(MerlinApp app, MerlinData md, ScriptObj varOfInterest) {
		Composite<? super ScriptObj> comp = md.customScripts;
		
		ManagerDlg$IManager<ScriptObj> objMgr = new EditCustomScripts$CompositeManager(md, comp);
		ScriptDlg dlg = new ScriptDlg(app.getMainFrame(), app.getUnitSystem());
		dlg.init(md, objMgr, varOfInterest);
		dlg.doModal();
	}
	
	public static boolean isCustomScriptingEnabled() {
		return System.getProperty(s_enableScriptsProperty) != null;
	}
}
