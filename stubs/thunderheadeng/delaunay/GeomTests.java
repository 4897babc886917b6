// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.delaunay;

/** Floating point error bounds for robust geometric tests (after Shewchuk's predicates). */
public class GeomTests
{
	/** Machine epsilon of doubles (half an ulp of 1). */
	protected static final double epsilon = Math.ulp(1.0) / 2;
	/** Relative error bound of the simple orientation test. */
	protected static final double ccwerrboundA = (3.0 + 16.0 * epsilon) * epsilon;
	protected static final double iccerrboundA = (10.0 + 96.0 * epsilon) * epsilon;

	protected GeomTests()
	{
	}

	/**
	 * @return true if diff, computed as a - b, is certainly of the right sign (its size is above
	 *         the error bound relative to |a| + |b|).
	 */
	protected static boolean testDiff(double a, double b, double diff, double bound)
	{
		return Math.abs(diff) > bound * (Math.abs(a) + Math.abs(b));
	}

	/** Twice the signed area of triangle (a, b, c); positive when counter-clockwise. */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy)
	{
		return (ax - cx) * (by - cy) - (ay - cy) * (bx - cx);
	}
}
