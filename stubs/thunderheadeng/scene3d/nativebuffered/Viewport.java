// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/** A rectangle of a render surface, in pixels. */
public class Viewport {
	private int d_x, d_y, d_w, d_h;

	public Viewport(int x, int y, int w, int h) {
		d_x = x;
		d_y = y;
		d_w = w;
		d_h = h;
	}

	public int x() { return d_x; }

	public int y() { return d_y; }

	public int w() { return d_w; }

	public int h() { return d_h; }

	/** Grows this rectangle to cover vp too. */
	public void add(Viewport vp) {
		if (vp == null) return;
		int x0 = Math.min(d_x, vp.d_x), y0 = Math.min(d_y, vp.d_y);
		int x1 = Math.max(d_x + d_w, vp.d_x + vp.d_w), y1 = Math.max(d_y + d_h, vp.d_y + vp.d_h);
		d_x = x0;
		d_y = y0;
		d_w = x1 - x0;
		d_h = y1 - y0;
	}
}
