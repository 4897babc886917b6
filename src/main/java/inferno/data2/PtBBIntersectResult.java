package inferno.data2;

import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

/** Result for Point/(triangle or Bounding Box) intersection queries. Collects intersections by vertical distance,
 * stopping once one lies on the point */
class PtBBIntersectResult implements IResult<Tri> {
	private final Point3d d_pt;
	public final NavigableMap<Double, TriPoint> ptMap;

	public PtBBIntersectResult(Point3d pt) {
		this.d_pt=pt;
		ptMap = new TreeMap<Double, TriPoint>();
	}
	
	@Override
	public void mark(Tri t, Containment c) {
		assert c != Containment.INSIDE;
	
		Point3d intersect; 
		if ((intersect = Mesh.lineTriIntersection(d_pt, Mesh.Z_NEG, t)) != null) {
			double distZ = Math.abs(intersect.z - d_pt.z);

			// Keyed by vertical distance, so two hits at equal distance keep only the later
			// triangle.
			ptMap.put(distZ, new TriPoint(t, intersect));
			// A hit within 1e-06 vertically ends the search by throwing; the caller must catch it.
			if(distZ<=1e-06)
				throw new CancellationException();
		}
		return;
	}	

}
