// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Layers drawn over each other, in the order added; a layer may sit in a corner at a given size. */
public class OverlayLayout {
	/** One layer. */
	public static class Layer {
		public final Object renderer;
		/** Corner code (0: whole surface). */
		public final int corner;
		/** Size as a fraction of the surface. */
		public final float width, height;

		Layer(Object renderer, int corner, float width, float height) {
			this.renderer = renderer;
			this.corner = corner;
			this.width = width;
			this.height = height;
		}
	}

	private final List<Layer> d_layers = new ArrayList<>();

	public OverlayLayout() {
	}

	/** Adds a layer covering the whole surface. */
	public void add(Object renderer) {
		d_layers.add(new Layer(renderer, 0, 1f, 1f));
	}

	/** Adds a layer in a corner, sized as fractions of the surface. */
	public void add(Object renderer, int corner, float width, float height) {
		d_layers.add(new Layer(renderer, corner, width, height));
	}

	public List<Layer> getLayers() {
		return Collections.unmodifiableList(d_layers);
	}
}
