/*
 * An update-check dialog configured for this application: the main frame as owner, the splash
 * icon, a license-based version supplier and a fixed current-version string. Its skip callback
 * stores the preferences that make later checks skip the chosen version.
 */
package merlin.gui;

import common.PathfinderLM;

import java.util.concurrent.CompletableFuture;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.util.VersionUtil;
import thunderheadeng.util.VersionUtil.IVersionSource;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg {

	private static final long serialVersionUID = -8682209765937249744L;

	public CheckForUpdatesDlg( MerlinApp app, boolean automatic, CompletableFuture<? extends IVersionSource> future ) {
		super( app.getMainFrame(),
			(CompletableFuture)future,
			automatic,
			guiUtil.loadMerlinIcon( "pathfinderSplash2.png" ),
			VersionUtil.getVersionSupplier(PathfinderLM.getInstance()),
			"2024.2.1224",
			version-> {
				// Both preferences are set together, so the skip applies only to the version the
				// user declined.
				MerlinApp.setPref( MerlinPrefs.SKIP_UPDATE, true );
				MerlinApp.setPref( MerlinPrefs.SKIP_UPDATE_VERSION, version );
		});
	}

}
