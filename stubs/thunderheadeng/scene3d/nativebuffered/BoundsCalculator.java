// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;

/** Sums up the bounds of scenes. */
public class BoundsCalculator {
	private final AABox d_box = new AABox();

	public BoundsCalculator() {
	}

	public void add(ModelScene scene) {
		AABox b = scene.getBounds();
		if (b.isValid()) d_box.add(b);
	}

	/** The bounds of the scenes added (an empty box when none had geometry). */
	public AABox getBounds() {
		return new AABox(d_box);
	}
}
