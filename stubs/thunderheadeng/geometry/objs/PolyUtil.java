// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point3d;

/** Builders and accessors of polygons. */
public final class PolyUtil
{
	private PolyUtil()
	{
	}

	/** The simplest polygon type for the points (triangle, quad or n-gon). */
	public static APolygon newPoly(Point3d... pts)
	{
		if (pts.length == 3)
			return new Triangle(pts[0], pts[1], pts[2]);
		if (pts.length == 4)
			return new Quad(pts[0], pts[1], pts[2], pts[3]);
		return new NGon(pts);
	}

	/** A polygon with holes (loops[0] the outer loop). */
	public static APolygon newPoly(Point3d[][] loops)
	{
		if (loops.length == 1)
			return newPoly(loops[0]);
		return new Polygon(loops);
	}

	/** The points of one loop; closed repeats the first point at the end. */
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean closed)
	{
		int n = poly.getNumPoints(loop);
		Point3d[] pts = new Point3d[closed ? n + 1 : n];
		for (int i = 0; i < n; i++)
			pts[i] = poly.getPoint(loop, i);
		if (closed && n > 0)
			pts[n] = pts[0];
		return pts;
	}

	public static Point3d[][] getLoops(IPolygon poly, boolean closed)
	{
		Point3d[][] ls = new Point3d[poly.getNumLoops()][];
		for (int l = 0; l < ls.length; l++)
			ls[l] = getLoop(poly, l, closed);
		return ls;
	}

	/** The points of all loops one after another. */
	public static Point3d[] getAllVerts(IPolygon poly, boolean closed)
	{
		Point3d[] all = new Point3d[0];
		for (Point3d[] l : getLoops(poly, closed))
		{
			int n = all.length;
			all = Arrays.copyOf(all, n + l.length);
			System.arraycopy(l, 0, all, n, l.length);
		}
		return all;
	}
}
