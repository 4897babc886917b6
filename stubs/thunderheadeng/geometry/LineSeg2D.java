// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** Segment from p1 (t = 0) to p2 (t = 1) in 2D. */
public class LineSeg2D extends AParametric2D
{
	private static final long serialVersionUID = 1L;

	public final Point2d p1;
	public final Point2d p2;

	public LineSeg2D(Point2d p1, Point2d p2)
	{
		this.p1 = new Point2d(p1);
		this.p2 = new Point2d(p2);
	}

	@Override
	public Point2d get(double t)
	{
		return Util2D.linePoint(p1, p2, t);
	}

	@Override
	public Vector2d getTangent(double t)
	{
		return Util2D.vector(p1, p2);
	}

	@Override
	public double length()
	{
		return p1.distance(p2);
	}

	@Override
	public List<double[]> getLineIsects(Point2d p, Vector2d dir, double eps)
	{
		List<double[]> out = new ArrayList<>();
		double[] r = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), p, dir, 1e-12);
		if (r != null && r[0] >= -eps && r[0] <= 1 + eps)
			out.add(r);
		return out;
	}
}
