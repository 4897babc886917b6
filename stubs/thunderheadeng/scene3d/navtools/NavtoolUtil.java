// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Ready-made tool functions. */
public class NavtoolUtil {
	private NavtoolUtil() {
	}

	/**
	 * draw with the left and right buttons (the right one finishes or closes what is drawn);
	 * pan with the middle button. draw may be null.
	 */
	public static <T extends CursorTool> IToolFunction<T> newPannableDrawTool(IToolFunction<? super T> draw) {
		DragFunc pan = new DragFunc();
		return new MultiFunc<T>(null, draw, draw, pan) {
			@Override
			public boolean showDragGuides(T t) {
				return draw == null || ((IToolFunction<T>) draw).showDragGuides(t);
			}
		};
	}

	/** Orbit, zoom and pan navigation with selection by click (see {@link CompositeFunc}). */
	public static CompositeFunc<CursorTool> newCompositeNav3DTool(IToolFunction<?> orbit, IToolFunction<?> zoom,
			IToolFunction<?> drag, IToolFunction<?> select) {
		return new CompositeFunc<>(orbit, zoom, drag, select);
	}

	/** A blank 16 x 16 icon (the tool icons are art of the renderer's maker). */
	static Icon blankIcon() {
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
