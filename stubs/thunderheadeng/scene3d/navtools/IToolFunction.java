// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** What a cursor tool does with the mouse. */
public interface IToolFunction<T extends CursorTool> {
	/** How to snap, or null to keep the tool's own setting. */
	Pair<SnapMode, IIsectFilter> getSnapInfo(T t);

	/** The constraint on picked points, or null for none. */
	ISnapConstraint getSnapConstraint(T t);

	/** The cursor to show, or null for the default one. */
	Cursor getCursor(T t);

	/** The text for the status bar. */
	String getStatusMessage(T t);

	/** Whether guides of the drag are drawn. */
	boolean showDragGuides(T t);

	/** Whether this function takes a press (and the drag and release after it). */
	boolean acceptsPress(T t, MouseEvent e);

	void mousePressed(T t, MouseEvent e);

	void mouseReleased(T t, MouseEvent e);

	void mouseMoved(T t, MouseEvent e);

	void mouseDragged(T t, MouseEvent e);

	void mouseWheelMoved(T t, MouseWheelEvent e);

	/** The mouse left the view. */
	void mouseExited(T t, MouseEvent e);

	void keyPressed(T t, KeyEvent e);

	void keyReleased(T t, KeyEvent e);

	/** Called when the tool becomes current. */
	void activate(T t);

	/** Called when the tool stops being current. */
	void deactivate(T t);
}
