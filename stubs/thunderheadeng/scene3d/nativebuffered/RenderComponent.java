// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * The Swing component a scene is shown in. With this stand-in nothing of the scene is drawn: the
 * component shows only the background layer of its layout.
 */
public class RenderComponent extends JComponent implements IRenderSurface {
	private static final long serialVersionUID = 1L;

	private final SurfaceProps d_props;
	private final RenderPanel d_root = new RenderPanel();
	private final List<Consumer<RenderComponent>> d_initListeners = new ArrayList<>();
	private boolean d_initialized;
	private BiConsumer<IRenderSurface, Viewport> d_renderer;

	public RenderComponent(SurfaceProps props) {
		d_props = props;
		if (props != null && props.gammaCorrect) d_root.setOptions(d_root.getOptions() | RenderPanel.OPT_GAMMA_CORRECT);
		setFocusable(true);
		setPreferredSize(new Dimension(400, 300));
		setBackground(Color.DARK_GRAY);
	}

	/** The root region: its layout lists what is drawn. */
	public RenderPanel getRootPanel() { return d_root; }

	@Override public Component getComponent() { return this; }

	public IRenderSurface getRenderSurface() { return this; }

	/** No graphics adapter is used by this stand-in. */
	@Override public Adapter getAdapter() { return Adapter.UNKNOWN; }

	@Override
	public OpenGLInfo getOpenGLInfo() {
		return new OpenGLInfo("none", "none (the 3D view is not drawn)", "none", "none");
	}

	/** Calls l once the surface's resources exist (when the component is first shown). */
	public void addResourceInitListener(Consumer<RenderComponent> l) {
		boolean now;
		synchronized (d_initListeners) {
			now = d_initialized;
			if (!now) d_initListeners.add(l);
		}
		if (now) l.accept(this);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		List<Consumer<RenderComponent>> ls;
		synchronized (d_initListeners) {
			if (d_initialized) return;
			d_initialized = true;
			ls = new ArrayList<>(d_initListeners);
			d_initListeners.clear();
		}
		for (Consumer<RenderComponent> l : ls) l.accept(this);
	}

	/** Sets who draws into a viewport of this surface when it is rendered. */
	public void setRenderer(BiConsumer<IRenderSurface, Viewport> renderer) {
		d_renderer = renderer;
	}

	private int d_renderPause;

	/** Holds back rendering until {@link #resumeRender(boolean)}. */
	public synchronized void pauseRender() {
		d_renderPause++;
	}

	/** Ends a {@link #pauseRender()}; with render the surface is rendered when no pause is left. */
	public void resumeRender(boolean render) {
		boolean now;
		synchronized (this) {
			if (d_renderPause > 0) d_renderPause--;
			now = d_renderPause == 0 && render;
		}
		if (now) render();
	}

	/** Renders the whole surface now. */
	public void render() {
		forceRender(new Viewport(0, 0, getWidth(), getHeight()));
	}

	/** Runs the renderer for vp and shows the result. */
	protected void forceRender(Viewport vp) {
		synchronized (this) {
			if (d_renderPause > 0) return;
		}
		BiConsumer<IRenderSurface, Viewport> r = d_renderer;
		if (r != null && vp != null) r.accept(this, vp);
		repaint();
	}

	/** Paints the background layer; the scene itself is not drawn by this stand-in. */
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			paintBackground(g2, d_root, getWidth(), getHeight(), getBackground());
		} finally {
			g2.dispose();
		}
	}

	/** Fills w x h with the gradient layer of root's layout (or with color when it has none). */
	static void paintBackground(Graphics2D g2, RenderPanel root, int w, int h, Color color) {
		g2.setColor(color);
		for (OverlayLayout.Layer l : root.getLayoutManager().getLayers()) {
			if (l.renderer instanceof GradientBG) {
				GradientBG bg = (GradientBG) l.renderer;
				g2.setPaint(new GradientPaint(0, 0, bg.getColor1(), 0, h, bg.getColor2()));
				break;
			}
		}
		g2.fillRect(0, 0, w, h);
	}
}
