// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** A dragged rectangle is zoomed to fill the view. */
public class ZoomBoxFunc extends AToolFunction<CursorTool> {
	public static final Icon ICON = NavtoolUtil.blankIcon();

	private int d_x, d_y;

	public ZoomBoxFunc() {
	}

	@Override public Cursor getCursor(CursorTool t) { return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR); }

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		d_x = e.getX();
		d_y = e.getY();
	}

	@Override
	public void mouseReleased(CursorTool t, MouseEvent e) {
		Camera cam = t.getView() == null ? null : t.getView().getCamera();
		if (cam == null) return;
		Component c = t.getView().getComponent();
		int w = c.getWidth(), h = c.getHeight();
		double bw = Math.abs(e.getX() - d_x), bh = Math.abs(e.getY() - d_y);
		if (bw < 2 || bh < 2 || w <= 0 || h <= 0) return;
		double cx = (e.getX() + d_x) / 2.0, cy = (e.getY() + d_y) / 2.0;
		cam.pan(w / 2.0 - cx, h / 2.0 - cy, w, h);
		cam.zoom(Math.min(w / bw, h / bh));
	}
}
