/*
 * Box test for a spatial search: a box containing the point within 1e-06 counts as INTERSECTS, any
 * other box as OUTSIDE.
 */
package inferno.data2;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

class PointBoxTest2 implements ITest<AABox> {
	final Point3d p;
	PointBoxTest2(Mesh mesh, Point3d p) {this.p = p;}
	
	@Override
	public Containment test(AABox object) {
		return object.contains(p, 1e-06) ? Containment.INTERSECTS : Containment.OUTSIDE;
	}
	
}
