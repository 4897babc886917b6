// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.nativebuffered.Camera;

/**
 * Walks the camera through the model: arrow keys (or W, A, S, D) move it, a left drag turns it
 * about its own location, a left click selects.
 */
public class RoamFunc extends AToolFunction<CursorTool> {
	public static final Icon ICON = NavtoolUtil.blankIcon();

	private final SelectionFunc d_select;
	private double d_step = 0.5;
	private int d_x, d_y;
	private boolean d_dragged;

	public RoamFunc(SelectionFunc select) {
		d_select = select;
	}

	/** The model's bounds: steps are a hundredth of their diagonal. */
	public void setModelBounds(AABox bounds) {
		if (bounds == null || !bounds.isValid()) return;
		double dx = bounds.getMaxX() - bounds.getMinX(), dy = bounds.getMaxY() - bounds.getMinY(),
				dz = bounds.getMaxZ() - bounds.getMinZ();
		double diag = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (diag > 0) d_step = diag / 100;
	}

	private static Camera cam(CursorTool t) {
		return t.getView() == null ? null : t.getView().getCamera();
	}

	@Override
	public void mousePressed(CursorTool t, MouseEvent e) {
		d_x = e.getX();
		d_y = e.getY();
		d_dragged = false;
		if (d_select != null) d_select.mousePressed(t, e);
	}

	@Override
	public void mouseDragged(CursorTool t, MouseEvent e) {
		Camera c = cam(t);
		if (c == null) return;
		d_dragged = true;
		look(c, -(e.getX() - d_x) * 0.005, -(e.getY() - d_y) * 0.005);
		d_x = e.getX();
		d_y = e.getY();
	}

	@Override
	public void mouseReleased(CursorTool t, MouseEvent e) {
		if (!d_dragged && d_select != null) d_select.mouseReleased(t, e);
	}

	/** Turns the view direction about the camera's location. */
	private static void look(Camera c, double yaw, double pitch) {
		Point3d loc = c.getLocation();
		Vector3d up = c.getUpVector();
		Vector3d f = c.getViewVector();
		Vector3d right = new Vector3d();
		right.cross(f, up);
		if (right.lengthSquared() == 0) return;
		right.normalize();
		Matrix3d m = new Matrix3d();
		m.set(new AxisAngle4d(up, yaw));
		Matrix3d p = new Matrix3d();
		p.set(new AxisAngle4d(right, pitch));
		m.mul(p);
		m.transform(f);
		Point3d ref = new Point3d(loc);
		ref.add(f);
		c.set(loc, ref, up);
	}

	@Override
	public void keyPressed(CursorTool t, KeyEvent e) {
		Camera c = cam(t);
		if (c == null) return;
		Vector3d f = c.getViewVector();
		Vector3d up = c.getUpVector();
		if (f.lengthSquared() == 0 || up.lengthSquared() == 0) return;
		up.normalize();
		// walk level: drop the part of the view direction along up
		Vector3d fwd = new Vector3d(up);
		fwd.scale(-f.dot(up));
		fwd.add(f);
		if (fwd.lengthSquared() == 0) fwd.set(f);
		fwd.normalize();
		Vector3d right = new Vector3d();
		right.cross(fwd, up);
		Vector3d mv = new Vector3d();
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP: case KeyEvent.VK_W: mv.scale(d_step, fwd); break;
		case KeyEvent.VK_DOWN: case KeyEvent.VK_S: mv.scale(-d_step, fwd); break;
		case KeyEvent.VK_RIGHT: case KeyEvent.VK_D: mv.scale(d_step, right); break;
		case KeyEvent.VK_LEFT: case KeyEvent.VK_A: mv.scale(-d_step, right); break;
		default: return;
		}
		Point3d loc = c.getLocation(), ref = c.getReference();
		loc.add(mv);
		ref.add(mv);
		c.set(loc, ref, c.getUpVector());
		if (t.getView() != null) t.getView().getComponent().repaint();
	}
}
