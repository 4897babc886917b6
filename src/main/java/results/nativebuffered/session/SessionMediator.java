/*
 * Ties a session to the host's callbacks and to one ObserverEvents instance, which it installs
 * both as the mediator's events and as the session's, so session changes reach the views'
 * observers. disconnectObservers takes a snapshot of every observer, detaches them all and returns
 * a Runnable that reattaches them. Filenames proposes default save paths for each file type.
 */
package results.nativebuffered.session;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import results.api.FileType;
import results.api.ICallbacks;
import results.api.UnitType;

import thunderheadeng.gui.Mediator;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Mediator of a results session: the session, the host's callbacks, and the events the session
 * and the views of it share.
 */
public class SessionMediator extends Mediator {
	private static final long serialVersionUID = 6085017530462191838L;

	public final Session session;
	public final ICallbacks callbacks;
	/** Default paths of the files the views write. */
	public final Filenames filenames;

	private final transient ObserverEvents d_events;

	public SessionMediator(Session session, ICallbacks callbacks) {
		this.session = session;
		this.callbacks = callbacks;
		this.filenames = new Filenames();

		// The mediator and the session get the same events object, and the session can report
		// changes only after this call.
		d_events = new ObserverEvents();
		setEvents(d_events);
		session.setEvents(d_events);
	}

	public Session getSession() {
		return session;
	}

	/** The host's display unit for values of the given kind. */
	public IUnitSrc getUnit(UnitType type) {
		return callbacks.getUnit(type);
	}

	/**
	 * Removes every observer from the events; running the returned reconnector adds them back
	 * (pre-observers as pre-observers).
	 */
	public Runnable disconnectObservers() {
		List<IEventObserver> pre, obs;
		// The copies are taken under the events' lock, because removeObserver below edits these
		// same lists.
		synchronized(d_events) {
			pre = new ArrayList<>(d_events.d_pre);
			obs = new ArrayList<>(d_events.d_obs);
		}
		// removeObserver drops an observer from both lists, and an observer found in both
		// snapshots is restored as both pre-observer and observer.
		pre.forEach(d_events::removeObserver);
		obs.forEach(d_events::removeObserver);
		// The reconnector uses the snapshots, so observers added after the disconnect stay
		// attached; the contains checks keep the lists free of duplicates if it runs more than
		// once.
		return () -> {
			pre.forEach(d_events::addPreObserver);
			obs.forEach(d_events::addObserver);
		};
	}

	/**
	 * Events that remember their observers, so they can be disconnected and reconnected as a
	 * whole.
	 */
	private static class ObserverEvents extends Events {
		final List<IEventObserver> d_pre = new ArrayList<>();
		final List<IEventObserver> d_obs = new ArrayList<>();

		@Override
		public synchronized void addObserver(IEventObserver obs) {
			super.addObserver(obs);
			// A duplicate add still reaches super.addObserver, but the observer is listed only
			// once.
			if(!d_obs.contains(obs)) d_obs.add(obs);
		}

		@Override
		public synchronized void addPreObserver(IEventObserver obs) {
			super.addPreObserver(obs);
			if(!d_pre.contains(obs)) d_pre.add(obs);
		}

		@Override
		public synchronized void removeObserver(IEventObserver obs) {
			super.removeObserver(obs);
			// The observer is removed from both lists, whichever way it was added.
			d_obs.remove(obs);
			d_pre.remove(obs);
		}
	}

	/**
	 * Proposes paths for new files. A path is proposed in the folder of the last path committed
	 * for the same file type, or else in the host's root folder, and is named after the host's
	 * root name.
	 */
	public class Filenames {
		private final Map<FileType, String> d_committed = new EnumMap<>(FileType.class);

		/**
		 * @param type the kind of file
		 * @param unique whether the name is changed (by a "_1", "_2", ... suffix) until no file
		 *               has it yet
		 * @return an absolute path
		 */
		public String generatePath(FileType type, boolean unique) {
			// Only the map read is locked; the rest of the path is built from this snapshot.
			String last;
			synchronized(d_committed) {
				last = d_committed.get(type);
			}
			// The folder of the last committed path for this type comes first; with none, the
			// host's root folder is used, and with neither, an empty File made absolute gives the
			// working directory.
			File dir = last != null ? new File(last).getAbsoluteFile().getParentFile() : callbacks.getRootDir();
			if(dir == null) dir = new File("");
			dir = dir.getAbsoluteFile();

			// The extension last chosen for this type is kept, e.g. avi over the default wmv.
			String ext = type.ext;
			// The extension is taken from the committed path only when that path has one; e.g. a
			// last path of clip.avi for MOVIE gives avi.
			if(last != null && !FilenameManager.getExtension(last).isEmpty()) ext = FilenameManager.getExtension(last);
			String defName = "untitled" + type.suffix + "." + ext;
			// The name is the root name plus the suffix, passed through formatFilename; when that
			// gives null or empty text, defName is used instead, e.g. untitled_screenshot.png.
			String name = FilenameManager.formatFilename(callbacks.getRootName() + type.suffix);
			name = (name == null || name.isEmpty()) ? defName : name + "." + ext;
			// With unique set, getAvailableFilename checks the name against the files in dir;
			// without it, the name of an existing file may be proposed.
			if(unique) name = FilenameManager.getAvailableFilename(dir.toPath(), name, defName);
			return new File(dir, name).getAbsolutePath();
		}

		/** Remembers the path chosen for a file type. */
		public void commitPath(FileType type, String path) {
			synchronized(d_committed) {
				// A later commit for the same type replaces the earlier one, and generatePath uses
				// only its folder and extension.
				d_committed.put(type, path);
			}
		}
	}
}
