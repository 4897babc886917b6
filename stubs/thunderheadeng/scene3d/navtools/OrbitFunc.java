// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import thunderheadeng.scene3d.nativebuffered.Camera;

/** Dragging turns the camera about its reference point. */
public class OrbitFunc extends AToolFunction<CursorTool> {
	public static final Icon ICON = NavtoolUtil.blankIcon();

	/** Radians per pixel dragged. */
	private static final double RAD_PER_PIXEL = 0.01;

	private int d_x, d_y;

	public OrbitFunc() {
	}

	@Override public Cursor getCursor(CursorTool t) { return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR); }

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		d_x = e.getX();
		d_y = e.getY();
	}

	@Override
	public void mouseDragged(CursorTool t, MouseEvent e) {
		Camera cam = t.getView() == null ? null : t.getView().getCamera();
		if (cam != null) cam.orbit(-(e.getX() - d_x) * RAD_PER_PIXEL, -(e.getY() - d_y) * RAD_PER_PIXEL);
		d_x = e.getX();
		d_y = e.getY();
	}
}
