// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** Helpers for java.awt shapes. */
public final class ShapeUtil
{
	private ShapeUtil()
	{
	}

	/** p taken back through m (m inverted, then applied). */
	public static Point3d invXform(Matrix4d m, Point3d p)
	{
		Matrix4d inv = new Matrix4d(m);
		inv.invert();
		return Util3D.xform(inv, p);
	}

	/** The outline of s (through at, when given) flattened to lines within flatness. */
	public static PathIterator getPathIterator(Shape s, AffineTransform at, double flatness)
	{
		return s.getPathIterator(at, flatness);
	}

	/** Appends the curves, one after another, as a closed sub-path of path. */
	public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> curves)
	{
		boolean first = true;
		for (IParametric2D c : curves)
		{
			int n = c instanceof LineSeg2D ? 1 : 16;
			for (int i = first ? 0 : 1; i <= n; i++)
			{
				Point2d p = c.get((double) i / n);
				if (first)
				{
					path.moveTo(p.x, p.y);
					first = false;
				}
				else
					path.lineTo(p.x, p.y);
			}
		}
		if (!first)
			path.closePath();
	}
}
