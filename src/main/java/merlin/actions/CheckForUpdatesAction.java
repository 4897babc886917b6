/*
 * Opens the update-check dialog with the future from VersionUtil.getDefaultSrc and the current
 * check-at-startup preference. The dialog's checkbox is saved back to that preference only when
 * the dialog returns 1. Any exception is printed and reported to the user as a connection failure.
 */
package merlin.actions;

import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;

import thunderheadeng.util.VersionUtil;

public class CheckForUpdatesAction extends AMerlinOp{
	public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("&Check for Updates..."), 0);

	public CheckForUpdatesAction(){
	}

	public void run(MerlinApp app, MerlinData data){
		CheckForUpdatesDlg plugInDlg = null;
		try{
			// The future is handed to the dialog without being awaited here.
			CompletableFuture plugInUrls = VersionUtil.getDefaultSrc("Pathfinder");
			boolean bCheckOnStart = app.getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP);
			plugInDlg = new CheckForUpdatesDlg(app, bCheckOnStart, plugInUrls);
			if (plugInDlg != null){
				if (plugInDlg.doModal() == 1)
					app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, Boolean.valueOf(plugInDlg.isCheckOnStart()));
			}
		}catch (Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), Intl.intl("Unable to connect to server at this time."), Intl.intl("Unable to Connect"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
