/*
 * A menu action that opens the find dialog for the given model, owned by and centred on the app's
 * active frame.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PthFindDlg;

/** Opens the find dialog over the named objects of the current model. */
public class FindAction extends AMerlinOp
{
	/**
	 * One shared FindAction instance serves this hook, alongside its localized menu text.
	 */
	public static final UIHook UI_HOOK = new UIHook(new FindAction(),
			Intl.intl("&Find...,F,Find objects,Find and select objects by name"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The dialog is modeless and runs its searches as operations of its own, so it is only
		// shown here.
		PthFindDlg dlg = new PthFindDlg(app.getActiveFrame(), data);
		// The position is set before the dialog is shown, so it first appears centred.
		dlg.setLocationRelativeTo(app.getActiveFrame());
		dlg.setVisible(true);
	}
}
