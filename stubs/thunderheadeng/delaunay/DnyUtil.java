// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.delaunay;

import java.util.List;

import javax.vecmath.Point2d;

/** Searches in triangulations. */
public final class DnyUtil
{
	/** A triangle found by a search. */
	public static class FindResult
	{
		public final int tri;

		public FindResult(int tri)
		{
			this.tri = tri;
		}
	}

	private DnyUtil()
	{
	}

	private static boolean inside(List<Point2d> v, int[] tris, int t, Point2d p, double eps)
	{
		for (int i = 0; i < 3; i++)
		{
			Point2d a = v.get(tris[3 * t + i]), b = v.get(tris[3 * t + (i + 1) % 3]);
			if (GeomTests.orient2d(a.x, a.y, b.x, b.y, p.x, p.y) < -eps)
				return false;
		}
		return true;
	}

	/**
	 * The triangle holding pos, walking from startTri across the edges pos lies beyond (falls back
	 * to a scan of all triangles). Triangles are counter-clockwise; adj as in TriangulatorInfo.
	 * @return null if no triangle holds pos.
	 */
	public static FindResult findTriangle(List<Point2d> verts, int[] tris, int[] adj, Point2d pos, int startTri)
	{
		int n = tris.length / 3;
		if (n == 0)
			return null;
		int t = startTri >= 0 && startTri < n ? startTri : 0;
		for (int steps = 0; steps < n + 3 && t >= 0; steps++)
		{
			int next = -2;
			for (int i = 0; i < 3; i++)
			{
				Point2d a = verts.get(tris[3 * t + i]), b = verts.get(tris[3 * t + (i + 1) % 3]);
				if (GeomTests.orient2d(a.x, a.y, b.x, b.y, pos.x, pos.y) < 0)
				{
					next = adj[3 * t + i];
					break;
				}
			}
			if (next == -2)
				return new FindResult(t);
			t = next;
		}
		for (int k = 0; k < n; k++)
			if (inside(verts, tris, k, pos, 1e-12))
				return new FindResult(k);
		return null;
	}
}
