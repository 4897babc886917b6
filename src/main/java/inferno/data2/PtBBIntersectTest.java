/*
 * Box test that keeps boxes whose x-y extent covers the point within 1e-06 and ignores z entirely,
 * so triangles above or below the point stay candidates for a vertical search.
 */
package inferno.data2;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.theUtil;

class PtBBIntersectTest implements ITest<AABox> {
	private final Point3d d_pt;
	
	public PtBBIntersectTest(Point3d point) {
		this.d_pt=point;
	}

	@Override
	public Containment test(AABox object) {
		
		Point3d max = object.getMax();
		Point3d min = object.getMin();
		
		if (theUtil.ge(d_pt.x, min.x, 1e-06) && theUtil.le(d_pt.x, max.x, 1e-06)
				&& theUtil.ge(d_pt.y, min.y, 1e-06) && theUtil.le(d_pt.y, max.y, 1e-06))
			return Containment.INTERSECTS;
		
		
		return Containment.OUTSIDE;
	}
	
}
