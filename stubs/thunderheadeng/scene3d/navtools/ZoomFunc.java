// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging up (or turning the wheel forward) zooms in, down zooms out. */
public class ZoomFunc extends AToolFunction<CursorTool> {
	public static final Icon ICON = NavtoolUtil.blankIcon();

	private int d_y;

	public ZoomFunc() {
	}

	@Override public Cursor getCursor(CursorTool t) { return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR); }

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		d_y = e.getY();
	}

	@Override
	public void mouseDragged(CursorTool t, MouseEvent e) {
		Camera cam = t.getView() == null ? null : t.getView().getCamera();
		if (cam != null) cam.zoom(Math.exp((d_y - e.getY()) * 0.01));
		d_y = e.getY();
	}

	@Override
	public void mouseWheelMoved(CursorTool t, MouseWheelEvent e) {
		Camera cam = t.getView() == null ? null : t.getView().getCamera();
		if (cam != null) cam.zoom(Math.pow(1.1, -e.getPreciseWheelRotation()));
	}
}
