// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.delaunay;

import java.io.Serializable;

import javax.vecmath.Point2d;

/** Voronoi cells: polys[i] lists (counter-clockwise) the indices into points of the cell of site i. */
public class VoronoiInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Point2d[] points = new Point2d[0];
	public int[][] polys = new int[0][];
}
