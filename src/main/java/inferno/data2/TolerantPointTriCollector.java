/*
 * Search callback listing each triangle whose plane is within 1e-06 of the point and whose
 * PointTest with the given tolerance is anything but OUTSIDE.
 */
package inferno.data2;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

class TolerantPointTriCollector implements IResult<Tri> {

	final Point3d p;
	final double tolerance;
	final List<Tri> tris;

	TolerantPointTriCollector(Mesh mesh, Point3d p, double tolerance, List<Tri> result) {
		this.p = p;
		this.tolerance = tolerance;
		this.tris = result;
	}
	
	@Override
	public void mark(Tri t, Containment c) {
		assert c != Containment.INSIDE;

		// The plane check stays fixed at 1e-06; tolerance only widens the in-triangle test.
		if (Math.abs(t.plane.dot(p)) > 1e-06)
			return;
		

		if (t.test(p, tolerance).equals(Tri.PointTest.OUTSIDE)) 
			return;
		

		tris.add(t);
	}

}
