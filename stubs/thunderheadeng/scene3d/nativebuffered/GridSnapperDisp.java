// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/** The lines and points of the snap grid. */
public class GridSnapperDisp implements IRenderable {
	private double d_spacing;
	private Color d_lineColor = Color.DARK_GRAY;
	private Color d_pointColor = Color.GRAY;

	public GridSnapperDisp(double spacing) {
		d_spacing = spacing;
	}

	public void setSpacing(double spacing) { d_spacing = spacing; }

	public void setColors(Color lines, Color points) {
		d_lineColor = lines;
		d_pointColor = points;
	}
}
