// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.util.Pair;

/**
 * A tool driven by the mouse over a 3D view. On each mouse event it finds where the mouse points
 * (the point on the reference plane, the geometry snapped to, the point on the function's
 * constraint) and hands the event to its function. P0 holds this at the last press, P1 at the
 * current mouse position.
 */
public class CursorTool extends Tool implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	/** A ray: from begin along dir. */
	public static class Ray {
		public final Point3d begin;
		public final Vector3d dir;

		public Ray(Point3d begin, Vector3d dir) {
			this.begin = begin;
			this.dir = dir;
		}
	}

	/** Mouse movement (pixels) below which a press and release count as a click (tolerance mode 0). */
	private static final double[] TOLERANCES = { 3, 6, 12 };

	private final IToolController d_ctrl;
	private final IToolFunction<CursorTool> d_func;
	private View d_view;
	private Component d_attached;
	private boolean d_active;

	private SnapMode d_snapMode = SnapMode.ANY;
	private IIsectFilter d_snapFilter;
	private boolean d_guidesVisible = true;
	private boolean d_pointerVisible = true;
	private boolean d_cancelOnRightClick = true;
	private int d_repaintPause;
	private boolean d_repaintPending;

	private final java.util.Map<Object, Object> d_args = new java.util.HashMap<>();
	private SnapInfo d_p0;
	private SnapInfo d_p1;
	private int d_dragButton = MouseEvent.NOBUTTON;
	private Point2d d_mouse;

	@SuppressWarnings("unchecked")
	public CursorTool(IToolController ctrl, IToolFunction<? extends CursorTool> func) {
		d_ctrl = ctrl;
		d_func = (IToolFunction<CursorTool>) func;
	}

	/** The view the tool works in. */
	public IToolController getModelView() { return d_ctrl; }

	public IToolFunction<? extends CursorTool> getFunction() { return d_func; }

	/** The function of the given class, whether it is this tool's function or a part of it. */
	public <F> Optional<F> findFunc(Class<F> cls) {
		if (cls.isInstance(d_func)) return Optional.of(cls.cast(d_func));
		if (d_func instanceof MultiFunc) return ((MultiFunc<?>) d_func).findFunc(cls);
		return Optional.empty();
	}

	public View getView() { return d_view; }

	public void setView(View view) {
		detach();
		d_view = view;
		if (d_active) attach();
	}

	public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
		d_snapMode = mode == null ? SnapMode.NONE : mode;
		d_snapFilter = filter;
	}

	/** Back to the default snapping (anything pickable). */
	public void clearSnapInfo() {
		setSnapInfo(SnapMode.ANY, null);
	}

	public void setGuidesVisible(boolean b) { d_guidesVisible = b; }

	public boolean isGuidesVisible() { return d_guidesVisible; }

	public void setPointerVisible(boolean b) { d_pointerVisible = b; }

	public boolean isPointerVisible() { return d_pointerVisible; }

	/** Whether a right click cancels the tool. */
	public void setCancelOnRightClick(boolean b) { d_cancelOnRightClick = b; }

	/** Snap state at the last press, or null before any. */
	public SnapInfo getP0() { return d_p0; }

	/** Snap state at the mouse, or null before the mouse moved. */
	public SnapInfo getP1() { return d_p1; }

	// ---- activation -----------------------------------------------------------------------------

	private void attach() {
		if (d_view == null || d_attached != null) return;
		d_attached = d_view.getComponent();
		d_attached.addMouseListener(this);
		d_attached.addMouseMotionListener(this);
		d_attached.addMouseWheelListener(this);
		d_attached.addKeyListener(this);
	}

	private void detach() {
		if (d_attached == null) return;
		d_attached.removeMouseListener(this);
		d_attached.removeMouseMotionListener(this);
		d_attached.removeMouseWheelListener(this);
		d_attached.removeKeyListener(this);
		d_attached = null;
	}

	/** The component the tool listens to, or null when not active. */
	public Component getAttachedComponent() { return d_attached; }

	public void activate() {
		d_active = true;
		attach();
		d_func.activate(this);
		updateCursor();
	}

	public void deactivate() {
		d_active = false;
		d_func.deactivate(this);
		detach();
		reset();
	}

	/** Drops what the tool is doing; true when there was something to drop. */
	public boolean cancel() {
		boolean busy = d_dragButton != MouseEvent.NOBUTTON || d_p0 != null;
		reset();
		requestRepaint();
		return busy;
	}

	/** Ends the current operation. */
	public void finish() {
		reset();
	}

	/** Forgets the press and drag state. */
	public void reset() {
		d_p0 = null;
		d_dragButton = MouseEvent.NOBUTTON;
	}

	/** Whether the tool draws something of its own. */
	public boolean isDrawable() { return d_guidesVisible || d_pointerVisible; }

	// ---- repaint --------------------------------------------------------------------------------

	public void pauseRepaint() { d_repaintPause++; }

	public void resumeRepaint() {
		if (d_repaintPause > 0 && --d_repaintPause == 0 && d_repaintPending) {
			d_repaintPending = false;
			repaintNow();
		}
	}

	/** As {@link #resumeRepaint()}; with force the view is repainted even if nothing asked for it. */
	public void resumeRepaint(boolean force) {
		if (force) d_repaintPending = true;
		resumeRepaint();
	}

	/** Asks the view to show the tool's current state. */
	public void repaintSurface() {
		repaintNow();
	}

	/** The constraint of points when the function gives none: the camera's reference plane. */
	public ISnapConstraint getDefaultConstraint() {
		Camera cam = d_view == null ? null : d_view.getCamera();
		return cam == null ? null : new PlanarConstraint(cam.getRefPlane());
	}

	/**
	 * Hands the tool a value for key: it is kept (see {@link #getArgument(Object)}), and each
	 * function of the tool with a public one-argument method named "set" + key that takes the
	 * value gets it.
	 */
	public void setArgument(Object key, Object value) {
		d_args.put(key, value);
		List<Object> funcs = new ArrayList<>();
		funcs.add(d_func);
		if (d_func instanceof MultiFunc) ((MultiFunc<?>) d_func).getFuncs(funcs);
		String name = "set" + key;
		for (Object f : funcs) {
			if (f == null) continue;
			for (java.lang.reflect.Method m : f.getClass().getMethods()) {
				if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
				Class<?> pt = m.getParameterTypes()[0];
				if (value != null && !pt.isInstance(value) || value == null && pt.isPrimitive()) continue;
				try {
					m.invoke(f, value);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Could not hand " + key + " to " + f, e);
				}
			}
		}
	}

	/** The value handed for key, or null. */
	public Object getArgument(Object key) {
		return d_args.get(key);
	}

	private void requestRepaint() {
		if (d_repaintPause > 0) d_repaintPending = true;
		else repaintNow();
	}

	private void repaintNow() {
		if (d_view != null) d_view.getComponent().repaint();
	}

	// ---- state ----------------------------------------------------------------------------------

	public boolean isDragging() { return d_dragButton != MouseEvent.NOBUTTON; }

	public boolean isDragging(int button) { return d_dragButton == button; }

	/** Whether the mouse moved past the tolerance (mode) since the press. */
	public boolean dragAboveTolerance(int mode) {
		return d_p0 != null && d_p1 != null && aboveTolerance(mode, d_p1.referenceSnapSc, d_p0.referenceSnapSc);
	}

	/** Whether the mouse moved past the tolerance (mode) since the press. */
	public boolean aboveTolerance(int mode) {
		return dragAboveTolerance(mode);
	}

	/** Whether the screen points a and b are farther apart than the tolerance of mode. */
	public static boolean aboveTolerance(int mode, Point2d a, Point2d b) {
		if (a == null || b == null) return false;
		double tol = TOLERANCES[Math.max(0, Math.min(mode, TOLERANCES.length - 1))];
		return a.distance(b) > tol;
	}

	/** Whether all bits of mask are set in value. */
	protected static boolean testBit(int value, int mask) {
		return (value & mask) == mask;
	}

	/** The ray from the camera through the mouse. */
	public Ray getPickRay() {
		Point2d m = d_mouse != null ? d_mouse : new Point2d();
		Pair<Point3d, Vector3d> r = d_view.getPickRay(m);
		return new Ray(r.v1, r.v2);
	}

	/** The ray from the camera through world point p. */
	public Ray getPickRay(Point3d p) {
		Point3d s = d_view.worldToScreen(p);
		Pair<Point3d, Vector3d> r = d_view.getPickRay(new Point2d(s.x, s.y));
		return new Ray(r.v1, r.v2);
	}

	/** p formatted in the view's length unit. */
	public String toString(Point3d p) {
		if (p == null) return "";
		Unit[] units = d_ctrl == null ? null : d_ctrl.getLengthUnits();
		double x = p.x, y = p.y, z = p.z;
		String sym = "";
		if (units != null && units.length > 1 && units[0] != null && units[1] != null) {
			x = units[0].getConverterTo(units[1]).convert(x);
			y = units[0].getConverterTo(units[1]).convert(y);
			z = units[0].getConverterTo(units[1]).convert(z);
			sym = " " + units[1];
		}
		return String.format(Locale.US, "(%.3f, %.3f, %.3f)%s", x, y, z, sym);
	}

	/** length (in the internal length unit) formatted in the view's length unit. */
	public String toString(double length) {
		Unit[] units = d_ctrl == null ? null : d_ctrl.getLengthUnits();
		if (units != null && units.length > 1 && units[0] != null && units[1] != null) {
			return String.format(Locale.US, "%.3f %s", units[0].getConverterTo(units[1]).convert(length), units[1]);
		}
		return String.format(Locale.US, "%.3f", length);
	}

	/** Whether the tool uses key event e itself (so that it is not taken as a shortcut). */
	protected boolean consumeKeyEvent(KeyEvent e) {
		return e.getKeyCode() == KeyEvent.VK_ESCAPE && (isDragging() || d_p0 != null);
	}

	/** The status text of the function. */
	protected String getStatusMessage() {
		return d_func.getStatusMessage(this);
	}

	// ---- snapping -------------------------------------------------------------------------------

	private SnapInfo computeSnap(Point2d screen) {
		if (d_view == null) return null;
		if (d_view.getCamera() == null) return new SnapInfo(null, new Point2d(screen), null, null);
		Pair<Point3d, Vector3d> ray = d_view.getPickRay(screen);
		Camera cam = d_view.getCamera();
		ISnapConstraint constraint = d_func.getSnapConstraint(this);
		Runnable poll = () -> {
		};

		Pair<SnapMode, IIsectFilter> info = d_func.getSnapInfo(this);
		SnapMode mode = info != null ? info.v1 : d_snapMode;
		IIsectFilter filter = info != null ? info.v2 : d_snapFilter;
		if (filter == null) filter = new DefaultFilter<Object>();

		Point3d ref = null;
		Collection<IsectInfo> constrained = new ArrayList<>();
		if (constraint != null) {
			Pair<Point3d, Collection<IsectInfo>> s = constraint.snapRay(poll, ray.v1, ray.v2);
			if (s != null) {
				ref = s.v1;
				constrained.addAll(s.v2);
			}
		}
		if (ref == null) ref = new PlanarConstraint(cam.getRefPlane()).intersect(ray.v1, ray.v2);

		List<IsectInfo> snaps = Collections.emptyList();
		GeomPicker picker = d_ctrl == null ? null : d_ctrl.getSnapper();
		if (mode != SnapMode.NONE && picker != null) {
			snaps = picker.pick(d_view, screen, filter, mode);
		}
		if (constraint != null && !snaps.isEmpty()) {
			Collection<IsectInfo> c = constraint.snapPoint(poll, snaps, ray.v2);
			if (c != null && !c.isEmpty()) {
				constrained.clear();
				constrained.addAll(c);
			}
		}
		return new SnapInfo(ref, new Point2d(screen), snaps, constrained);
	}

	private void track(MouseEvent e) {
		d_mouse = new Point2d(e.getX(), e.getY());
		SnapInfo si = computeSnap(d_mouse);
		if (si != null) d_p1 = si;
	}

	private void updateCursor() {
		if (d_attached == null) return;
		Cursor c = d_func.getCursor(this);
		d_attached.setCursor(c != null ? c : Cursor.getDefaultCursor());
	}

	/** Shows the function's status text in the view's status bar. */
	public void updateStatusMessage() {
		updateStatus();
	}

	private void updateStatus() {
		if (d_ctrl == null || d_ctrl.getStatusMessage() == null) return;
		String msg = getStatusMessage();
		d_ctrl.getStatusMessage().setText(msg == null ? "" : msg);
	}

	// ---- events ---------------------------------------------------------------------------------

	@Override
	public void mousePressed(MouseEvent e) {
		track(e);
		d_p0 = d_p1;
		d_dragButton = e.getButton();
		d_func.mousePressed(this, e);
		updateCursor();
		updateStatus();
		requestRepaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		track(e);
		d_func.mouseReleased(this, e);
		d_dragButton = MouseEvent.NOBUTTON;
		if (d_cancelOnRightClick && e.getButton() == MouseEvent.BUTTON3 && !dragAboveTolerance(0)) cancel();
		updateCursor();
		updateStatus();
		requestRepaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		track(e);
		d_func.mouseMoved(this, e);
		updateCursor();
		updateStatus();
		requestRepaint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		track(e);
		d_func.mouseDragged(this, e);
		updateStatus();
		requestRepaint();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		d_func.mouseWheelMoved(this, e);
		requestRepaint();
	}

	@Override public void mouseClicked(MouseEvent e) { }

	@Override public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) {
		d_func.mouseExited(this, e);
		requestRepaint();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) cancel();
		d_func.keyPressed(this, e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		d_func.keyReleased(this, e);
	}

	@Override public void keyTyped(KeyEvent e) { }
}
