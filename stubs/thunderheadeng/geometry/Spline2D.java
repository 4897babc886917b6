// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/** Bezier curve in 2D from p1 (t = 0) to p2 (t = 1) with control points c1 and c2. */
public abstract class Spline2D extends AParametric2D
{
	private static final long serialVersionUID = 1L;

	protected final Point2d p1, c1, c2, p2;

	protected Spline2D(Point2d p1, Point2d c1, Point2d c2, Point2d p2)
	{
		this.p1 = new Point2d(p1);
		this.c1 = new Point2d(c1);
		this.c2 = new Point2d(c2);
		this.p2 = new Point2d(p2);
	}

	/** Quadratic Bezier curve p1, c, p2. */
	public static class Quadratic extends Spline2D
	{
		private static final long serialVersionUID = 1L;

		public Quadratic(Point2d p1, Point2d c, Point2d p2)
		{
			super(p1, c, c, p2);
		}

		@Override
		public Point2d get(double t)
		{
			double u = 1 - t;
			return new Point2d(u * u * p1.x + 2 * u * t * c1.x + t * t * p2.x, u * u * p1.y + 2 * u * t * c1.y + t * t * p2.y);
		}
	}

	/** Cubic Bezier curve p1, c1, c2, p2. */
	public static class Cubic extends Spline2D
	{
		private static final long serialVersionUID = 1L;

		public Cubic(Point2d p1, Point2d c1, Point2d c2, Point2d p2)
		{
			super(p1, c1, c2, p2);
		}

		@Override
		public Point2d get(double t)
		{
			double u = 1 - t, a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
			return new Point2d(a * p1.x + b * c1.x + c * c2.x + d * p2.x, a * p1.y + b * c1.y + c * c2.y + d * p2.y);
		}
	}
}
