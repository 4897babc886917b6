// Stand-in for the maker's native renderer (manipulation handles): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.TeciProps;

/**
 * Keeps the handles of the selected objects (shown through a display manager and made findable
 * for picking) and runs manipulations: a handle is begun at a point, modified to new points and
 * ended with or without keeping the result.
 */
public class ManipMgr implements IEventObserver {
	/** The type of the objects that show handles. */
	public static final Class<HandleGroup> FILTER_TYPE = HandleGroup.class;

	/** What the manager needs of the application. */
	public interface IAppHook {
		/** Makes src findable by picking. */
		void addSearch(IDisplayableGeomSrc src);

		void removeSearch(IDisplayableGeomSrc src);

		<T> Set<T> getSelected(Class<T> type);

		/** Whether events reset the model (then handles are rebuilt). */
		boolean isResetEvent(Events events);

		/** Whether the record holds a change of selection. */
		<T> boolean isSelectionEvent(IEventRecord<T> rec);

		void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> groups);
	}

	private final Events d_events;
	private final TeciProps d_prefs;
	private final IDisplayMgr<Object> d_dispMgr;
	private final IDisplayMgr<HandleGroup> d_handleMgr;
	private final IAppHook d_hook;
	private final List<IManipListener> d_listeners = new CopyOnWriteArrayList<>();

	private final List<HandleGroup> d_groups = new ArrayList<>();
	private boolean d_enabled = true;

	private HandleGroup d_manipGroup;
	private IHandle d_manipHandle;
	private ISnapConstraint d_constraint;
	private Point3d d_begin;
	private Point3d d_last;
	/** The geometry the handle gave for its last move. */
	private Object d_lastGeom;
	private boolean d_modified;

	@SuppressWarnings("unchecked")
	public ManipMgr(Events events, TeciProps prefs, IDisplayMgr<?> dispMgr, IDisplayMgr<HandleGroup> handleMgr,
			IAppHook hook) {
		d_events = events;
		d_prefs = prefs;
		d_dispMgr = (IDisplayMgr<Object>) dispMgr;
		d_handleMgr = handleMgr;
		d_hook = hook;
		events.addObserver(this);
	}

	public void addListener(IManipListener l) { d_listeners.add(l); }

	public void removeListener(IManipListener l) { d_listeners.remove(l); }

	private void fire(ManipEvent e) {
		for (IManipListener l : d_listeners) l.manipChanged(e);
	}

	/** Handles are shown only while enabled. */
	public synchronized void setEnabled(boolean enabled) {
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		rebuildHandles();
	}

	@Override
	public void update(Events events) {
		if (d_hook.isResetEvent(events)) {
			if (isManipulating()) end(false);
			rebuildHandles();
		} else if (d_hook.isSelectionEvent(events.getEvents(Object.class))) {
			if (!isManipulating()) rebuildHandles();
		} else {
			d_hook.updateVisibilityIfNeeded(events, d_handleMgr);
		}
	}

	/** Makes handle groups for the selected manipulatable objects. */
	private synchronized void rebuildHandles() {
		clearHandles();
		if (!d_enabled) return;
		for (IMutableGeomSrc src : d_hook.getSelected(IMutableGeomSrc.class)) {
			IGeom g = src.getGeom() == null ? null : src.getGeom().flatten().getLocalGeom();
			if (!(g instanceof IManipulatable)) continue;
			List<IHandle> handles = new ArrayList<>();
			((IManipulatable) g).generateManipHandles(handles::add);
			if (handles.isEmpty()) continue;
			d_groups.add(new HandleGroup(src, handles));
		}
		for (HandleGroup hg : d_groups) d_hook.addSearch(hg);
		d_handleMgr.addDisplays(d_groups);
		d_handleMgr.addToScene(d_groups);
		fire(new ManipEvent(ManipEvent.Type.HANDLES_MODIFIED, false, null));
	}

	private void clearHandles() {
		if (d_groups.isEmpty()) return;
		d_handleMgr.removeFromScene(d_groups);
		d_handleMgr.removeDisplays(d_groups);
		for (HandleGroup hg : d_groups) d_hook.removeSearch(hg);
		d_groups.clear();
	}

	/** The handles shown. */
	public synchronized Collection<IHandle> getCurrentHandles() {
		List<IHandle> res = new ArrayList<>();
		for (HandleGroup g : d_groups) res.addAll(g.getHandles());
		return Collections.unmodifiableList(res);
	}

	/** The handle group holding handle, or null. */
	public synchronized HandleGroup findGroup(IHandle handle) {
		for (HandleGroup g : d_groups) if (g.getHandles().contains(handle)) return g;
		return null;
	}

	public synchronized boolean isManipulating() { return d_manipHandle != null; }

	/** Whether obj is being manipulated (the object of the handle, or the handle's group). */
	public synchronized boolean isManipulating(Object obj) {
		return d_manipGroup != null && (obj == d_manipGroup.source || obj == d_manipGroup || obj == d_manipHandle);
	}

	/** The object being manipulated, or null. */
	public synchronized IMutableGeomSrc getCurrentManipObj() {
		return d_manipGroup == null ? null : d_manipGroup.source;
	}

	public synchronized IHandle getCurrentManipHandle() { return d_manipHandle; }

	public synchronized Point3d getManipBegin() { return d_begin == null ? null : new Point3d(d_begin); }

	public synchronized Point3d getManipLast() { return d_last == null ? null : new Point3d(d_last); }

	public synchronized ISnapConstraint getManipConstraint() { return d_constraint; }

	/** Whether the manipulation moved its handle. */
	public synchronized boolean isModified() { return d_modified; }

	/** Starts moving handle, picked at point pt. */
	public void begin(IHandle handle, Point3d pt) {
		synchronized (this) {
			if (isManipulating()) end(false);
			d_manipGroup = findGroup(handle);
			d_manipHandle = handle;
			d_begin = new Point3d(pt);
			d_last = null;
			d_lastGeom = null;
			d_modified = false;
			d_constraint = handle.getConstraint(pt);
			handle.begin(pt, d_constraint);
		}
		d_dispMgr.updateVisibility(Collections.singleton(getCurrentManipObj()));
		fire(new ManipEvent(ManipEvent.Type.MANIP_STARTED, false, null));
	}

	/** Moves the handle to pt; throws when the handle can't go there. */
	public void modify(Point3d pt) throws ManipException {
		synchronized (this) {
			if (!isManipulating()) return;
			d_lastGeom = d_manipHandle.modify(pt);
			d_last = new Point3d(pt);
			d_modified = true;
		}
		fire(new ManipEvent(ManipEvent.Type.HANDLES_MODIFIED, false, null));
	}

	/** Ends the manipulation; with commit its result is handed to the listeners. */
	public void end(boolean commit) {
		Object result;
		IMutableGeomSrc obj;
		synchronized (this) {
			if (!isManipulating()) return;
			result = d_manipHandle.end();
			if (result == null) result = d_lastGeom;
			commit &= d_modified && result != null;
			obj = getCurrentManipObj();
		}
		IGeomNode node = result instanceof IGeomNode ? (IGeomNode) result
				: result instanceof IGeom ? GeomNodeUtil.newNode((IGeom) result) : null;
		commit &= node != null;
		ManipEvent e = new ManipEvent(ManipEvent.Type.MANIP_ENDED, commit, commit ? node : null);
		fire(e);
		synchronized (this) {
			d_manipGroup = null;
			d_manipHandle = null;
			d_constraint = null;
			d_begin = null;
			d_last = null;
			d_lastGeom = null;
			d_modified = false;
		}
		if (obj != null) d_dispMgr.updateVisibility(Collections.singleton(obj));
		rebuildHandles();
	}
}
