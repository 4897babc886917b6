// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.delaunay;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * Output of a triangulation: the points, three point indices per triangle (counter-clockwise),
 * the neighbours of each triangle (adjTris[3t + i] is the triangle across the edge from corner i
 * to corner i + 1, or -1), and edges as pairs of point indices.
 */
public class TriangulatorInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Point2d[] points = new Point2d[0];
	public int[] triangles = new int[0];
	public int[] adjTris = new int[0];
	public int[] edges = new int[0];
}
