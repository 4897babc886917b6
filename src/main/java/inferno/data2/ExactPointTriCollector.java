/*
 * Search callback collecting every triangle whose plane passes within 1e-06 of the point and that
 * contains the point exactly.
 */
package inferno.data2;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

class ExactPointTriCollector implements IResult<Tri> {

	final Point3d p;
	final List<Tri> tris;

	ExactPointTriCollector(Mesh mesh, Point3d p, List<Tri> result) {
		this.p = p;
		tris = result;
	}
	
	@Override
	public void mark(Tri t, Containment c) {
		assert c != Containment.INSIDE;

		// Cheap plane-distance check before the exact containment test.
		if (Math.abs(t.plane.dot(p)) > 1e-06)
			return;

		if (! t.containsExact(p))
			return;
		
		tris.add(t);
	}

}
