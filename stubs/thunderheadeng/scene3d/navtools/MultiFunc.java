// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Optional;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/**
 * Hands mouse presses (with their drags and releases) to one of several functions: the first
 * (for example manipulation) when it takes the press, else by button: left to the second, right
 * to the third, middle to the fourth. Any slot may be null.
 */
public class MultiFunc<T extends CursorTool> extends AToolFunction<T> {
	private final IToolFunction<T>[] d_funcs;
	private IToolFunction<T> d_active;

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public MultiFunc(IToolFunction<? super T>... funcs) {
		d_funcs = new IToolFunction[funcs.length];
		for (int i = 0; i < funcs.length; i++) d_funcs[i] = (IToolFunction<T>) funcs[i];
	}

	/** The function taking a press of the button given (button-slot mapping of this class). */
	protected IToolFunction<T> funcFor(T t, MouseEvent e) {
		if (d_funcs.length > 0 && d_funcs[0] != null && d_funcs[0].acceptsPress(t, e)) return d_funcs[0];
		int slot;
		switch (e.getButton()) {
		case MouseEvent.BUTTON1: slot = 1; break;
		case MouseEvent.BUTTON3: slot = 2; break;
		case MouseEvent.BUTTON2: slot = 3; break;
		default: return null;
		}
		return slot < d_funcs.length ? d_funcs[slot] : null;
	}

	/** The function given to moves without a press: the left-button one. */
	private IToolFunction<T> idle() {
		if (d_active != null) return d_active;
		return d_funcs.length > 1 ? d_funcs[1] : null;
	}

	/** Adds the parts (and their parts) to out. */
	void getFuncs(java.util.List<Object> out) {
		for (IToolFunction<T> f : d_funcs) {
			if (f == null) continue;
			out.add(f);
			if (f instanceof MultiFunc) ((MultiFunc<?>) f).getFuncs(out);
		}
	}

	/** The part of the given class, if any. */
	public <F> Optional<F> findFunc(Class<F> cls) {
		for (IToolFunction<T> f : d_funcs) {
			if (cls.isInstance(f)) return Optional.of(cls.cast(f));
			if (f instanceof MultiFunc) {
				Optional<F> r = ((MultiFunc<?>) f).findFunc(cls);
				if (r.isPresent()) return r;
			}
		}
		return Optional.empty();
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getSnapInfo(T t) {
		if (d_funcs.length > 0 && d_funcs[0] != null && d_active == d_funcs[0]) return d_funcs[0].getSnapInfo(t);
		IToolFunction<T> f = idle();
		return f == null ? null : f.getSnapInfo(t);
	}

	@Override
	public ISnapConstraint getSnapConstraint(T t) {
		IToolFunction<T> f = idle();
		return f == null ? null : f.getSnapConstraint(t);
	}

	@Override
	public Cursor getCursor(T t) {
		IToolFunction<T> f = idle();
		return f == null ? super.getCursor(t) : f.getCursor(t);
	}

	@Override
	public String getStatusMessage(T t) {
		IToolFunction<T> f = idle();
		return f == null ? super.getStatusMessage(t) : f.getStatusMessage(t);
	}

	@Override
	public boolean showDragGuides(T t) {
		IToolFunction<T> f = idle();
		return f != null && f.showDragGuides(t);
	}

	@Override
	public boolean acceptsPress(T t, MouseEvent e) {
		return funcFor(t, e) != null;
	}

	@Override
	public void mousePressed(T t, MouseEvent e) {
		d_active = funcFor(t, e);
		if (d_active != null) d_active.mousePressed(t, e);
	}

	@Override
	public void mouseDragged(T t, MouseEvent e) {
		if (d_active != null) d_active.mouseDragged(t, e);
	}

	@Override
	public void mouseReleased(T t, MouseEvent e) {
		IToolFunction<T> f = d_active;
		d_active = null;
		if (f != null) f.mouseReleased(t, e);
	}

	@Override
	public void mouseMoved(T t, MouseEvent e) {
		for (IToolFunction<T> f : d_funcs) if (f != null) f.mouseMoved(t, e);
	}

	@Override
	public void mouseWheelMoved(T t, MouseWheelEvent e) {
		for (IToolFunction<T> f : d_funcs) if (f != null) f.mouseWheelMoved(t, e);
	}

	@Override
	public void mouseExited(T t, MouseEvent e) {
		for (IToolFunction<T> f : d_funcs) if (f != null) f.mouseExited(t, e);
	}

	@Override
	public void keyPressed(T t, KeyEvent e) {
		for (IToolFunction<T> f : d_funcs) if (f != null) f.keyPressed(t, e);
	}

	@Override
	public void keyReleased(T t, KeyEvent e) {
		for (IToolFunction<T> f : d_funcs) if (f != null) f.keyReleased(t, e);
	}

	@Override
	public void activate(T t) {
		for (IToolFunction<T> f : d_funcs) if (f != null) f.activate(t);
	}

	@Override
	public void deactivate(T t) {
		d_active = null;
		for (IToolFunction<T> f : d_funcs) if (f != null) f.deactivate(t);
	}
}
