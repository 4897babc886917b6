// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging moves the camera across the view (pans). */
public class DragFunc extends AToolFunction<CursorTool> {
	public static final Icon ICON = NavtoolUtil.blankIcon();

	private int d_x, d_y;

	public DragFunc() {
	}

	@Override public Cursor getCursor(CursorTool t) { return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR); }

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		d_x = e.getX();
		d_y = e.getY();
	}

	@Override
	public void mouseDragged(CursorTool t, MouseEvent e) {
		Camera cam = t.getView() == null ? null : t.getView().getCamera();
		if (cam != null) {
			Component c = t.getView().getComponent();
			cam.pan(e.getX() - d_x, e.getY() - d_y, c.getWidth(), c.getHeight());
		}
		d_x = e.getX();
		d_y = e.getY();
	}
}
