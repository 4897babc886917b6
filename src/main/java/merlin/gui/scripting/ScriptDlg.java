/*
 * Dialog for managing custom scripts, built on ManagerDlg around one ScriptEditorPanel. It holds
 * four actions, new, rename, delete and override, in an array whose positions match the index
 * constants that updateActions uses. After construction, init must supply the data and manager,
 * which passes editor and actions to the base dialog and can preselect a script.
 */
package merlin.gui.scripting;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.NewObject;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg;
import merlin.gui.ManagerDlg$DeleteAction;
import merlin.gui.ManagerDlg$IManager;
import merlin.gui.NewActionListener;
import merlin.gui.NewDlg;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class ScriptDlg extends ManagerDlg<ScriptObj, ManagerDlg$IManager<ScriptObj>>
{
	private static final long serialVersionUID = 7239630731851277402L;
	
	/**
	 * These indexes must match the order of entries in d_actions, or updateActions toggles the
	 * wrong action.
	 */
	private static final int s_newActionIx = 0;
	private static final int s_renameActionIx = 1;
	private static final int s_deleteActionIx = 2;
	private static final int s_overridesActionIx = 3;
	
	private final IEditor<ScriptObj> d_editor;
	private ManagerDlg$IManager<ScriptObj> d_mgr;
	
	public ScriptDlg(JFrame owner, UnitSystem system)
	{
		super(owner, Intl.intl("Edit Custom Scripts"), ScriptObj.class);
		d_editor = new ScriptEditorPanel();
		
		final String objNameGuide = Intl.intl("New Custom Script");
		d_actions = new Action[] {

		  newAction(new NewActionListener<>(
			new NewObject<>(ScriptObj.class,
			(d) -> d.customScripts,
			(d) -> d.customScriptNameGen,
			NewDlg::new,
			(mgr,script) -> {
				// When NewObject invokes this callback with a manager and a script, it opens a
				// separate modal ScriptDlg on the main frame with that script selected.
				ScriptDlg sdlg = new ScriptDlg(
				  MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
				sdlg.init(MerlinApp.getApp().getData(), mgr, script);
				sdlg.doModal();
			},
			objNameGuide,
			ScriptObj.PROP_NAME, ScriptGroup.class,
			(d) -> { return new ScriptObj(); },
			(d,obj) -> obj.clone(),
			true))),

		  new ManagerDlg.RenameAction(this,
			ScriptObj.PROP_NAME, objNameGuide,
			(d) -> d.customScripts),

		  new ManagerDlg$DeleteAction(this),

		  d_overrideAction

		};
		// Enabled states are refreshed here and again in init, after the base dialog has its data.
		updateActions();
	}
	
	@Override
	protected boolean validateEditor(IEditor<ScriptObj> editor,
		boolean showError, boolean isCommit)
	{
		// The modified flag is read before the base validation runs, so the script check depends
		// on the state as it was beforehand.
		boolean wasModified = d_editor.isModified();
		
		if (! super.validateEditor(editor, showError, isCommit)) {
			return false;
		}

		if (wasModified)
		{
			int ix = getList().getSelectedIx();
			ScriptObj script = getList().getItem(ix);
			// The script check runs only after an edit and only when a script is selected.
			if ((script != null) && ! validateScript(script, showError, isCommit)) {
				return false;
			}
		}
		
		return true;
	}
	
	protected boolean validateScript(ScriptObj script, boolean showError, boolean isCommit) {
		// Accepts every script; this is the hook for stricter checks.
		return true;
	}
	
	@Override
	public void updateActions()
	{
		updateActionEnabled(s_newActionIx, shouldEnableNew());
		updateActionEnabled(s_renameActionIx, shouldEnableRename());
		updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
		updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
	}
	
	public void init(MerlinData data, ManagerDlg$IManager<ScriptObj> mgr, ScriptObj selected)
	{
		d_mgr = mgr;
		
		super.init(data, d_mgr, d_editor, d_actions);
		updateActions();
		if (selected != null) {
			getList().select(selected);
		}
	}
}
