// Stand-in for the maker's native renderer (drawing tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;

/**
 * The points clicked with a tool: the committed points, and a last point following the mouse
 * until it is committed by a left release. Committed points can be undone and redone.
 */
public class MouseHistory {
	/** One point of the history. */
	public static class Point {
		/** Where. */
		public final Point3d p;
		/** Whether it was placed by dragging. */
		public final boolean dragged;
		/** The snap state it came from. */
		public final SnapInfo snap;
		/** Whether the point lies on geometry snapped to. */
		public final boolean snapped;

		public Point(Point3d p, boolean dragged, SnapInfo snap) {
			this.p = new Point3d(p);
			this.dragged = dragged;
			this.snap = snap;
			this.snapped = snap != null && snap.isSnapped();
		}
	}

	/** Hears of committed points. */
	public interface IListener {
		void pointAdded(MouseHistory history, Point p);
	}

	private final List<Point> d_committed = new ArrayList<>();
	private final Deque<Point> d_redo = new ArrayDeque<>();
	private Point d_floating;
	private boolean d_pressed;
	private boolean d_duplicates = true;
	private final List<IListener> d_listeners = new CopyOnWriteArrayList<>();

	public MouseHistory() {
	}

	/** Whether a point equal to the last committed one is committed again. */
	public void setDuplicatesAllowed(boolean b) { d_duplicates = b; }

	public void addListener(IListener l) { d_listeners.add(l); }

	/** The committed points, then the point following the mouse if any. */
	public Deque<Point> getHistory() {
		Deque<Point> res = new ArrayDeque<>(d_committed);
		if (d_floating != null) res.add(d_floating);
		return res;
	}

	public List<Point> getCommittedHistory() { return Collections.unmodifiableList(new ArrayList<>(d_committed)); }

	public int committedSize() { return d_committed.size(); }

	/** The locations of the history. */
	public List<Point3d> getAllPoints() {
		List<Point3d> res = new ArrayList<>();
		for (Point p : getHistory()) res.add(new Point3d(p.p));
		return res;
	}

	public void reset() {
		d_committed.clear();
		d_redo.clear();
		d_floating = null;
		d_pressed = false;
	}

	public boolean isUndoAvailable() { return !d_committed.isEmpty(); }

	public boolean isRedoAvailable() { return !d_redo.isEmpty(); }

	public void undo() {
		if (d_committed.isEmpty()) return;
		d_redo.push(d_committed.remove(d_committed.size() - 1));
	}

	public void redo() {
		if (d_redo.isEmpty()) return;
		Point p = d_redo.pop();
		d_committed.add(p);
		for (IListener l : d_listeners) l.pointAdded(this, p);
	}

	private static Point3d loc(SnapInfo si) {
		return si == null ? null : si.getFinalSnapLocation();
	}

	public void mousePressed(CursorTool tool, MouseEvent e, SnapInfo si) {
		if (e.getButton() != MouseEvent.BUTTON1 || loc(si) == null) return;
		d_pressed = true;
		d_floating = new Point(loc(si), false, si);
	}

	public void mouseDragged(CursorTool tool, MouseEvent e, SnapInfo si) {
		if (!d_pressed || loc(si) == null) return;
		d_floating = new Point(loc(si), tool.dragAboveTolerance(0), si);
	}

	public void mouseMoved(CursorTool tool, MouseEvent e, SnapInfo si) {
		if (d_committed.isEmpty() || loc(si) == null) return;
		d_floating = new Point(loc(si), false, si);
	}

	public void mouseReleased(CursorTool tool, MouseEvent e, SnapInfo si) {
		if (e.getButton() != MouseEvent.BUTTON1 || !d_pressed) return;
		d_pressed = false;
		Point p = d_floating;
		if (loc(si) != null) p = new Point(loc(si), p != null && p.dragged, si);
		if (p == null) return;
		Point last = d_committed.isEmpty() ? null : d_committed.get(d_committed.size() - 1);
		if (d_duplicates || last == null || !last.p.epsilonEquals(p.p, 1e-9)) {
			d_committed.add(p);
			d_redo.clear();
			for (IListener l : d_listeners) l.pointAdded(this, p);
		}
		d_floating = null;
	}
}
