// Stand-in for the maker's native renderer: keeps what it is handed, draws nothing.
package thunderheadeng.scene3d;

import javax.vecmath.Point3d;

/** Orders box corners. */
public class Rectifier {
	private Rectifier() {
	}

	/** Swaps coordinates so that min holds the smaller and max the larger value on each axis. */
	public static void rectify(Point3d min, Point3d max) {
		double t;
		if (min.x > max.x) { t = min.x; min.x = max.x; max.x = t; }
		if (min.y > max.y) { t = min.y; min.y = max.y; max.y = t; }
		if (min.z > max.z) { t = min.z; min.z = max.z; max.z = t; }
	}
}
