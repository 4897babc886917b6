// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Ray origin + t * dir for 0 <= t <= length. */
public class Ray3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d origin;
	public final Vector3d dir;
	public final double length;

	public Ray3d(Point3d origin, Vector3d dir, double length)
	{
		this.origin = new Point3d(origin);
		this.dir = new Vector3d(dir);
		this.length = length;
	}

	public Point3d get(double t)
	{
		return Util3D.linePoint(origin, dir, t);
	}
}
