// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Triangles of a face: three indices into verts per triangle. */
public class Triangulation implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;
	public final int[] tris;

	public Triangulation(Point3d[] verts, int[] tris)
	{
		this.verts = verts;
		this.tris = tris;
	}

	public int getNumTris()
	{
		return tris.length / 3;
	}
}
