// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Hexahedron given by eight corners: the first four are the bottom loop, the last four the top
 * loop above them, both counter-clockwise seen from above. As a search test it tells how boxes lie
 * relative to it (as a convex region).
 */
public class Box3d implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_pts = new Point3d[8];

	public Box3d(Point3d[] pts)
	{
		for (int i = 0; i < 8; i++)
			d_pts[i] = new Point3d(pts[i]);
	}

	public Box3d(AABox b)
	{
		Point3d[] v = b.getVerts();
		int[] order = { 0, 1, 3, 2, 4, 5, 7, 6 };
		for (int i = 0; i < 8; i++)
			d_pts[i] = new Point3d(v[order[i]]);
	}

	public Point3d[] getPoints()
	{
		return d_pts.clone();
	}

	/** The six sides, each wound counter-clockwise seen from outside. */
	public Point3d[][] getFaces()
	{
		Point3d[] p = d_pts;
		List<Point3d[]> f = new ArrayList<>();
		f.add(new Point3d[] { p[0], p[3], p[2], p[1] });
		f.add(new Point3d[] { p[4], p[5], p[6], p[7] });
		for (int i = 0; i < 4; i++)
		{
			int j = (i + 1) % 4;
			f.add(new Point3d[] { p[i], p[j], p[j + 4], p[i + 4] });
		}
		return f.toArray(new Point3d[0][]);
	}

	/** The region as planes with outward normals. */
	public ConvexHull toConvexHull()
	{
		Point3d[][] faces = getFaces();
		Plane3d[] planes = new Plane3d[faces.length];
		Point3d c = Util3D.simplePolygonCentroid(d_pts);
		for (int i = 0; i < faces.length; i++)
		{
			Plane3d pl = new Plane3d(true, faces[i]);
			if (pl.dot(c) > 0)
				pl = pl.negate();
			planes[i] = pl;
		}
		return new ConvexHull(planes);
	}

	public AABox getBounds()
	{
		return new AABox(d_pts);
	}

	@Override
	public Containment test(AABox b)
	{
		return toConvexHull().test(b, 1e-9);
	}
}
