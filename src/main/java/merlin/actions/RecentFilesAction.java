package merlin.actions;

import java.util.Properties;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;

import thunderheadeng.gui.MRUMenu;
import thunderheadeng.io.MRUFileList;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A MRU file manager class used to manage the various recent files menu's used
 * within MERLIN.
 */
public class RecentFilesAction implements IEventObserver {
	/*-------------------------------------------------------------------------------------
	 * Private Stuff
	 *-------------------------------------------------------------------------------------*/

	/** The default size of recent files entries we maintain */
	private static final int DEF_SIZE = 10;
	/** The key under which the number of files the menu shows is stored beside the list */
	private static final String COUNT_KEY = "MRU.Count";

	/** A link to the underlying data object */
	private final MerlinData d_md;
	/**
	 * Entries are stored in the properties under keys prefixed "MRU.", and at most DEF_SIZE are
	 * kept.
	 */
	private final MRUFileList		d_mru;
	private final MRUMenu			d_topMenu;

	/*-------------------------------------------------------------------------------------
	 * Construction and Intialization of the MRU object
	 *-------------------------------------------------------------------------------------*/

	public RecentFilesAction(final MerlinData md, final Properties props) {
		d_md = md;
		d_mru    = new MRUFileList("MRU.", "", DEF_SIZE);
		// The list is loaded before the menu is built so the menu starts with the restored
		// entries.
		d_mru.load(props);
		// Choosing an entry runs a new MRUEntry for that file through UIHook. The callback always
		// reports the selection as handled.
		d_topMenu = new MRUMenu(Intl.intl("Recent Files"), d_mru, (final int index, final String fn) -> {
			// build a MRU opener to open up the file.
			final MRUEntry mruEntry = new MRUEntry(fn);

			UIHook.run(MerlinApp.getApp().getActiveFrame(), "MRUEntry.run", mruEntry, 0);
			return true;
		}); 
		d_topMenu.setNumMenuItems(Integer.parseInt(props.getProperty(COUNT_KEY, String.valueOf(DEF_SIZE))));

		// hook into the data so we know when it changes
		d_md.getEvents().addObserver(this);
	}

	/*-------------------------------------------------------------------------------------
	 * Event Methods
	 *-------------------------------------------------------------------------------------*/

	/**
	 * A method used for notifying the object about changes in the underlying
	 * MERLIN object model.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void update(final Events events) {
		// Only RecentFilesEntry channels matter. The raw casts retype the untyped sets, and within
		// a channel additions are applied before removals.
		for (final EventChannel ec : (Set<EventChannel>) (Set) events.getAffectedChannels(RecentFilesEntry.class)) {
			for (final RecentFilesEntry mre : (Set<RecentFilesEntry>) (Set) ec.getAddedObjs()) {
				handleAdd(mre);
			}
			for (final RecentFilesEntry mre : (Set<RecentFilesEntry>) (Set) ec.getRemovedObjs()) {
				handleRem(mre);
			}
		}
	}

	/**
	 * Handle a newly added MRU entry
	 * @param mre the newly added MRU entry that we need to add to our MRU list
	 */
	private void handleAdd(final RecentFilesEntry mre) {
		final String fn = mre.fn;
		assert fn != null;

		// mre.fn is the same value just checked as fn.
		d_topMenu.usedFile(mre.fn);
	}

	/**
	 * Handle a MRU entry being removed
	 * @param mre the MRU entry that was removed.
	 */
	private void handleRem(final RecentFilesEntry mre) {
		final String fn = mre.fn;
		assert fn != null;

		// This is triggered by MRUEntry publishing a removal after a failed open.
		d_topMenu.removeFile(fn);
	}

	/*-------------------------------------------------------------------------------------
	 * Pack / UnPack Requests
	 *-------------------------------------------------------------------------------------*/

	/**
	 * Store the MRU file list and the number of files the menu shows into the given properties
	 * @param props the set of properties to store into
	 */
	public void store(final Properties props) {
		// Writing with the same list object means the next load() restores these entries.
		d_mru.store(props);
		props.setProperty(COUNT_KEY, String.valueOf(d_topMenu.getNumMenuItems()));
	}

	/*-------------------------------------------------------------------------------------
	 * Data Access
	 *-------------------------------------------------------------------------------------*/

	/**
	 * Access the MRU menu associated with this object
	 * @return the MRU menu
	 */
	public MRUMenu getMenu() {
		return d_topMenu;
	}
}
