// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** A tool function that ignores what it does not override. */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {
	protected AToolFunction() {
	}

	/** Keeps the tool's own snapping. */
	@Override public Pair<SnapMode, IIsectFilter> getSnapInfo(T t) { return null; }

	/** No constraint. */
	@Override public ISnapConstraint getSnapConstraint(T t) { return null; }

	@Override public Cursor getCursor(T t) { return Cursor.getDefaultCursor(); }

	/** The location of the mouse. */
	@Override
	public String getStatusMessage(T t) {
		SnapInfo si = t.getP1();
		return si == null || si.getFinalSnapLocation() == null ? "" : t.toString(si.getFinalSnapLocation());
	}

	@Override public boolean showDragGuides(T t) { return true; }

	@Override public boolean acceptsPress(T t, MouseEvent e) { return true; }

	@Override public void mousePressed(T t, MouseEvent e) { }

	@Override public void mouseReleased(T t, MouseEvent e) { }

	@Override public void mouseMoved(T t, MouseEvent e) { }

	@Override public void mouseDragged(T t, MouseEvent e) { }

	@Override public void mouseWheelMoved(T t, MouseWheelEvent e) { }

	@Override public void mouseExited(T t, MouseEvent e) { }

	@Override public void keyPressed(T t, KeyEvent e) { }

	@Override public void keyReleased(T t, KeyEvent e) { }

	@Override public void activate(T t) { }

	@Override public void deactivate(T t) { }
}
