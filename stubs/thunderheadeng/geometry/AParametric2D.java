// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Base of 2D curves: length and line crossings by sampling the curve into short segments.
 */
public abstract class AParametric2D implements IParametric2D, Serializable
{
	private static final long serialVersionUID = 1L;

	protected int samples()
	{
		return 32;
	}

	@Override
	public double length()
	{
		double len = 0;
		Point2d last = get(0);
		for (int i = 1; i <= samples(); i++)
		{
			Point2d p = get((double) i / samples());
			len += p.distance(last);
			last = p;
		}
		return len;
	}

	@Override
	public Vector2d getTangent(double t)
	{
		double h = 1e-6;
		Point2d a = get(Math.max(0, t - h)), b = get(Math.min(1, t + h));
		return Util2D.vector(a, b);
	}

	@Override
	public List<double[]> getLineIsects(Point2d p, Vector2d dir, double eps)
	{
		List<double[]> out = new ArrayList<>();
		int n = samples();
		Point2d last = get(0);
		for (int i = 1; i <= n; i++)
		{
			Point2d cur = get((double) i / n);
			double[] r = Inter2D.isectLineLine(last, Util2D.vector(last, cur), p, dir, 1e-12);
			if (r != null && r[0] >= -eps && r[0] <= 1 + eps && (i == n || r[0] < 1 - eps))
				out.add(new double[] { ((i - 1) + Util.clampT(r[0], 0, 1)) / n, r[1] });
			last = cur;
		}
		return out;
	}
}
