// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** A background layer shading from one color at the top to another at the bottom. */
public class GradientBG {
	private Color d_color1 = Color.DARK_GRAY;
	private Color d_color2 = Color.BLACK;
	private final int d_direction;
	private final float d_start, d_end;

	/** direction: the axis of the gradient (1: vertical); start and end: where it runs, as fractions. */
	public GradientBG(int direction, float start, float end) {
		d_direction = direction;
		d_start = start;
		d_end = end;
	}

	public void setColors(Color c1, Color c2) {
		d_color1 = c1;
		d_color2 = c2;
	}

	public Color getColor1() { return d_color1; }

	public Color getColor2() { return d_color2; }
}
