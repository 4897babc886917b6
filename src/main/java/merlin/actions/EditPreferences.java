/*
 * Shows the preferences dialog and, when it closes with a result of 1, commits its values to the
 * application under the model write lock. The dialog is created on the first run and reused
 * afterwards; its suppliers read OpenGL info and the preference sets from the model view each time
 * they are called.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PreferencesDlg;

/**
 * Edit preferences action
 */
public class EditPreferences extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(),
			Intl.intl("&Preferences...,-,Edit Preferences"));

	private PreferencesDlg d_dlg;

	/**
	 * Tab to open on the next run only; run applies it when set and clears it afterwards, so it
	 * affects a single opening.
	 */
	private PreferencesDlg.Tabs d_nextTab;

	@Override
	public void run(MerlinApp app, MerlinData data) {
		if (d_dlg == null)
			d_dlg = new PreferencesDlg(app.getMainFrame(),
					() -> app.getModelView().getRenderComp().getOpenGLInfo(),
					() -> app.getModelView().getDefaultPrefs(),
					() -> app.getModelView().getPreferredPrefs(),
					() -> app.getModelView().getCompatibilityPrefs());
		if (d_nextTab != null)
			d_dlg.setTab(d_nextTab);
		d_dlg.init(app);
		// Any result other than 1 skips the commit and leaves the model untouched.
		if (d_dlg.doModal() == 1)
			try (MerlinData.WriteLock __ = data.lockWrite()) {
				d_dlg.commit(app);
			}
		d_nextTab = null;
	}

}
