// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;

/** A flat polygon: an outer loop (loop 0) and holes. */
public interface IPolygon extends IPlanarFace
{
	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int index);

	/** Number of points of all loops. */
	default int getNumVerts()
	{
		int n = 0;
		for (int l = 0; l < getNumLoops(); l++)
			n += getNumPoints(l);
		return n;
	}

	default Vector3d getNormal(boolean unit)
	{
		return getPlane(unit).getNormal();
	}

	/** The normal, or null when the polygon is degenerate (no area). */
	default Vector3d getNormalIfValid(boolean unit)
	{
		Vector3d n = getPlane(false).getNormal();
		if (n.lengthSquared() < 1e-24)
			return null;
		if (unit)
			n.normalize();
		return n;
	}

	/** Area centroid of the outer loop. */
	default Point3d getCentroid()
	{
		return thunderheadeng.geometry.Util3D.simplePolygonCentroid(PolyUtil.getLoop(this, 0, false));
	}

	/** Where the segment crosses the polygon, or null. */
	default Point3d intersect(LineSeg3D seg, double eps)
	{
		Point3d x = Inter3D.lineSegPlaneIntersection(seg.p1, seg.p2, getPlane(true), eps);
		if (x == null || !classify(x, eps).positive)
			return null;
		return x;
	}

	/** Points spread uniformly over the polygon (from its triangulation). */
	default Supplier<Point3d> getPointGenerator(Random rand, boolean includeBoundary, double eps)
	{
		Mesh m = triangulate(eps);
		thunderheadeng.geometry.TriSurface s = new thunderheadeng.geometry.TriSurface();
		s.addTris(m.vertices, m.indices);
		return s.getPointGenerator(rand);
	}

	@Override
	default IPolygon toPoly(double tolerance)
	{
		return this;
	}

	@Override
	default Point3d project(Point3d pt)
	{
		Plane3d pl = getPlane(true);
		return pl.projectOntoPlane(pt);
	}
}
