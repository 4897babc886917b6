// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * Navigation and selection together: a left click selects, a left drag orbits, a right drag
 * zooms, a middle drag pans; the wheel zooms. The slots are orbit, zoom, drag (pan) and select.
 */
public class CompositeFunc<T extends CursorTool> extends MultiFunc<T> {
	private final IToolFunction<T> d_orbit, d_zoom, d_drag, d_select;
	private MouseEvent d_press;
	private boolean d_orbiting;

	@SuppressWarnings("unchecked")
	public CompositeFunc(IToolFunction<?> orbit, IToolFunction<?> zoom, IToolFunction<?> drag, IToolFunction<?> select) {
		super(null, (IToolFunction<? super T>) select, (IToolFunction<? super T>) zoom, (IToolFunction<? super T>) drag,
				(IToolFunction<? super T>) orbit);
		d_orbit = (IToolFunction<T>) orbit;
		d_zoom = (IToolFunction<T>) zoom;
		d_drag = (IToolFunction<T>) drag;
		d_select = (IToolFunction<T>) select;
	}

	@Override
	public void mousePressed(T t, MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			d_press = e;
			d_orbiting = false;
			if (d_orbit != null) d_orbit.mousePressed(t, e);
			if (d_select != null) d_select.mousePressed(t, e);
		} else {
			super.mousePressed(t, e);
		}
	}

	@Override
	public void mouseDragged(T t, MouseEvent e) {
		if (d_press != null) {
			if (!d_orbiting && Math.hypot(e.getX() - d_press.getX(), e.getY() - d_press.getY()) > 3) d_orbiting = true;
			if (d_orbiting && d_orbit != null) d_orbit.mouseDragged(t, e);
		} else {
			super.mouseDragged(t, e);
		}
	}

	@Override
	public void mouseReleased(T t, MouseEvent e) {
		if (d_press != null && e.getButton() == MouseEvent.BUTTON1) {
			if (d_orbiting) {
				if (d_orbit != null) d_orbit.mouseReleased(t, e);
			} else if (d_select != null) {
				d_select.mouseReleased(t, e);
			}
			d_press = null;
		} else {
			super.mouseReleased(t, e);
		}
	}

	@Override
	public void mouseWheelMoved(T t, java.awt.event.MouseWheelEvent e) {
		if (d_zoom != null) d_zoom.mouseWheelMoved(t, e);
	}
}
