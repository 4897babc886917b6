package merlin.actions;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import thunderheadeng.io.FilenameManager;

/**
 * A class to handle MRU File Open requests
 */
class MRUEntry extends AMerlinOp {
	/*-------------------------------------------------------------------------------------
	 * Private Stuff
	 *-------------------------------------------------------------------------------------*/

	private String d_fn;

	/*-------------------------------------------------------------------------------------
	 * Constructor / Setup Methods
	 *-------------------------------------------------------------------------------------*/

	public MRUEntry(final String fn) {
		d_fn = fn;
	}

	/*-------------------------------------------------------------------------------------
	 * Run Method
	 *-------------------------------------------------------------------------------------*/

	/**
	 * Run the action for this file.
	 */
	@Override
	public void run(final MerlinApp appFrame, final MerlinData data) {
		// Only .pth files are expected here; this is checked only when assertions are enabled.
		assert FilenameManager.getExtension(d_fn).equalsIgnoreCase("pth");

		// see if we can close what we have.
		if (!appFrame.promptSaveIfModified()) {
			//the user cancelled our save, so cancel the open as well.
			return;
		}

		// On success the path is kept as the open-directory preference. On failure a
		// RecentFilesEntry removal event is published, which makes RecentFilesAction drop the file
		// from the menu.
		if (Open.open(appFrame, data, d_fn)) {
			// success - save for later
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, d_fn);
		} else {
			// failed. Remove from MRU. Failures in Open will display error dialogs for us
			data.getEvents().removed(new RecentFilesEntry(d_fn));
		}	}
}
