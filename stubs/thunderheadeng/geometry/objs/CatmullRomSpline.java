// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

/** Catmull-Rom spline settings. */
public final class CatmullRomSpline
{
	/** Parametrisation of the spline: knots spaced uniformly, by sqrt of distance, or by distance. */
	public enum Type
	{
		UNIFORM(0), CENTRIPETAL(0.5), CHORDAL(1);

		/** Exponent alpha of the knot spacing |p(i+1) - p(i)|^alpha. */
		public final double alpha;

		Type(double alpha)
		{
			this.alpha = alpha;
		}
	}

	private CatmullRomSpline()
	{
	}
}
