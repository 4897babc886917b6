/*
 * Search callback that stores in result[0] the first triangle whose plane lies within 1e-06 of the
 * point and that contains it exactly.
 */
package inferno.data2;

import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

class ExactPointTriFinder implements IResult<Tri> {

	final Point3d p;
	final Tri[] result;

	ExactPointTriFinder(Mesh mesh, Point3d p, Tri[] result) {
		this.p = p;
		this.result = result;
	}
	
	@Override
	public void mark(Tri t, Containment c) {
		assert c != Containment.INSIDE;

		if (Math.abs(t.plane.dot(p)) > 1e-06)
			return;

		if (! t.containsExact(p)) return;
		
		result[0] = t;
		
		// Throwing CancellationException unwinds out of the search, ending it at the first match.
		throw new CancellationException();
	}

}
