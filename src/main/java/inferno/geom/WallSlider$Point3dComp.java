/*
 * Orders points by x, then y, then z, each compared with a 1e-6 tolerance, so a TreeMap keyed by
 * it treats nearly coincident points as one key.
 */
package inferno.geom;

import java.util.Comparator;

import javax.vecmath.Point3d;

import thunderheadeng.util.theUtil;

class WallSlider$Point3dComp implements Comparator<Point3d> {
	
	private WallSlider$Point3dComp() {}
	
	public static final WallSlider$Point3dComp INSTANCE = new WallSlider$Point3dComp();

	@Override
	public int compare(Point3d a1, Point3d b1) {
		int xCmp = theUtil.compare(a1.x, b1.x, 1e-6);
		if (xCmp == 0) {
			int yCmp = theUtil.compare(a1.y, b1.y, 1e-6);
			if (yCmp == 0) {
				int zCmp = theUtil.compare(a1.z, b1.z, 1e-6);
				return zCmp;
			} else {
				return yCmp;
			}
		} else {
			return xCmp;
		}
	}
	
}
