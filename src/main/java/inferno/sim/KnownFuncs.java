package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tri;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.util.theUtil;

/** SFPE- and Fruin-based speed, flow and spacing functions. */
public class KnownFuncs {
	/** Set by system property "-DSDENSITY". When set, {@link #getModule} uses the density contours instead of the Fruin contours. */
	public static final boolean SWENSON_DENSITY = System.getProperty("SDENSITY") != null;

	/** SFPE flat speed. */
	public static final double SFPE_SPEED = 1.19;
	/** SFPE fundamental diagram with a minimum speed factor of 0.15. */
	public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = getSFPEFundamentalDiagram(0.15);
	/** stair speed function (for walking with the +x direction) */
	public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(false, 0.0, 1.0, 0.5, 0.8785714285714287,
																						   0.541, 0.8285714285714285, 0.638,
																						   0.7714285714285716, 0.748, 0.7142857142857143,
																						   1.8, 0.02428571428571429);
	/** ramp speed function (for walking with the +x direction) */
	public static final IFunction1d SFPE_RAMP_FUNCTION = new ConstFunction1d(1.0);
	/** Layer for SFPE speed data. */
	public static final SlopeSpeed SFPE_STAIR_SPEED = new SlopeSpeed(SFPE_STAIR_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_STAIR_FUNCTION,
																	   SFPE_FUNDAMENTAL_DIAGRAM);
	/** Layer for SFPE speed data. */
	public static final SlopeSpeed SFPE_RAMP_SPEED = new SlopeSpeed(SFPE_RAMP_FUNCTION, SFPE_FUNDAMENTAL_DIAGRAM, SFPE_RAMP_FUNCTION,
																									  SFPE_FUNDAMENTAL_DIAGRAM);

	/**
	 * Open-ground K value. kForStairs scales the same 1.4 by the stair speed factor.
	 */
	public static double kForOpen() {
		return 1.40;
	}

	/**
	 * Uses the slope's magnitude, so going up and going down stairs give the same K.
	 */
	public static double kForStairs(double slope) {
		return 1.4 * SFPE_STAIR_FUNCTION.get(Math.abs(slope));
	}

	/** @return specific flow: SFPE speed times the velocity factor times the density. */
	public static double getSpecificFlow(final double density, final double speed, final IFunction1d speedFactorFunction) {
		// Example: speed 1.4, factor 1 and density 1 give 1.19 * 1 * 1 = 1.19.
		return SFPE_SPEED * velFactor(density, speed, speedFactorFunction) * density;
	}

	/** @return max number of persons for the given length and density; rounds up when the product is within 1e-6 of the next integer. */
	public static int maxPersons(double length, double density) {
		double ret = length * density;
		double floor = Math.floor(ret);
		double nxt = floor + 1.0;
		// The 1e-6 tolerance absorbs rounding. For example, a product of 2.9999999 yields 3, while
		// 2.5 yields 2.
		return (int) (theUtil.eq(ret, nxt, 1e-06) ? nxt : floor);
	}

	/** @return density-dependent multiplier for velocity based on the given speed factor function
	 * @param density in ppl/m2
	 * @param speed in m/s
	 * @param speedFactorFunction to be used */
	public static double velFactor(final double density, final double speed, final IFunction1d speedFactorFunction) {
		// Speed is normalized by 1.4 m/s. For example, 0.7 m/s with a function value of 0.8 gives
		// 0.4.
		final double factor = speed / 1.4;
		return factor * speedFactorFunction.get(density);
	}

	public static double velInterPerson(final double density) {
		// Zero below 0.2 ppl/m2, rising linearly to 1.4 at 1.2. For example, 0.7 gives 0.7.
		if (density < 0.2)
			return 0.0;
		else if (0.2 <= density && density <= 1.2)
			return linInterp(0.2, 0.0, 1.2, 1.4, density);
		else if (1.2 < density)
			return 1.4;
		else {
			assert false;
			return -1;
		}
	}

	/**
	 * Extrapolates outside x0..x1. x0 and x1 must differ.
	 */
	public static double linInterp(final double x0, final double y0, final double x1, final double y1, final double x) {
		return y0 + (x - x0) / (x1 - x0) * (y1 - y0);
	}

	/** @return Y-coordinate at @param x, given the line with slope @param a and y-intercept @param b */
	public static double yAt(double x, double a, double b) {
		return x * a + b;
	}

	/** @param slopeSpeedFunction the slope speed function to use
	 * @return speed factor for the magnitude of the given slope. */
	public static double getSlopedSpeedFactor(IFunction1d slopeSpeedFunction, double slope) {
		final double slopeMag = Math.abs(slope);
		return slopeSpeedFunction.get(slopeMag);
	}

	/**
	 * A STAIR triangle must belong to a node with stair data. Any other terrain counts as flat.
	 */
	public static double getTerrainSlope(Tri tri) {
		switch (tri.terrain) {
		case RAMP:
			return tri.actualSlope;
		case STAIR:
			return tri.node.stairData.getSlope();
		default:
			return 0;
		}
	}

	/** @return K for the node; stairs use their slope. */
	public static double kForNode(final ANode n) {
		// Any node without stair data gets the open value, ramps included.
		if (n.stairData != null) {
			return kForStairs(n.stairData.getSlope());
		}
		return kForOpen();
	}

	//SWENSON-DENSITY
	private static FruinSpaceContour getContourDensity(double a, double b, double density) {
		return new FruinSpaceContour(a, b, 1 / density);
	}

	/** Contour given in feet and square feet, converted to meters and square meters. */
	private static FruinSpaceContour getContourModule(double a, double b, double module) {
		// Example: a module of 10 sq ft becomes about 0.929 m2.
		return new FruinSpaceContour(NonSI.FOOT.getConverterTo(SI.METER).convert(a), NonSI.FOOT.getConverterTo(SI.METER).convert(b),
									 NonSI.FOOT.pow(2).getConverterTo(SI.METER.pow(2)).convert(module));
	}

	/**
	 * Ordered by increasing module; the contour search and the spacing lookup both depend on this.
	 * Index 0 is a point at the origin: its a is zero, so its b2da2 is NaN and only its module is
	 * ever read.
	 */
	private static final FruinSpaceContour[] s_fruinContours = {getContourModule(0, 0, 0.0), getContourModule(1.63, 1.63, 3.0),
																getContourModule(2.11, 2.03, 5.0), getContourModule(3.55, 3.05, 10.0),
																getContourModule(5.0, 3.54, 20.0)};

	//SWENSON-DENSITY
	private static final FruinSpaceContour[] s_densityContours = {new FruinSpaceContour(0, 0, 0.0),
														   getContourDensity(0.360, 0.400, 6),
														   getContourDensity(0.458224, 0.409266, 5),
														   getContourDensity(0.594301, 0.422104, 4),
														   getContourDensity(0.794075, 0.44095, 3),
														   getContourDensity(1.109647, 0.470721, 2),
														   getContourDensity(1.627106, 0.700000, 1),
														   getContourDensity(1.950000, 0.800000, 1E-6 /* to avoid divide-by-zero */),
														   };

	public static double getFruinModule(double fruinx, double fruiny) {
		return getValFromContours(fruinx, fruiny, s_fruinContours, c -> c.module);
	}

	public static double getFruinDensity(double fruinx, double fruiny) {
		// At the origin the module is 0, so the density is positive infinity.
		return 1 / getFruinModule(fruinx, fruiny);
	}

	public static double getModule(double fruinx, double fruiny) {
		if (SWENSON_DENSITY) {
			return getValFromContours(fruinx, fruiny, s_densityContours, c -> c.module);
		}
		return getFruinModule(fruinx, fruiny);
	}

	public static double getDensity(double fruinx, double fruiny) {
		return 1 / getModule(fruinx, fruiny);
	}

	/**
	 * Rotates the offset of pos from center so that direction points along +x. direction is read
	 * as (cos, sin) and should be unit length; z is ignored. Example: direction (0,1) and offset
	 * (0,2) give (2,0).
	 */
	public static void toFruinSpace(final Point3d center, final Vector2d direction, final Point3d pos, final Point2d ret) {
		final double dirC = direction.x;
		final double dirS = direction.y;
		final double dirNegS = -direction.y;
		final double offX = pos.x - center.x;
		final double offY = pos.y - center.y;
		ret.x = dirC * offX + dirS * offY;
		ret.y = dirNegS * offX + dirC * offY;
	}

	/**
	 * @param valExt
	 *            extracts the value (e.g. module) of a contour
	 * @return value at a given location in fruin space, interpolated between the enclosing contours */
	public static double getValFromContours(final double ix_, final double iy_, final FruinSpaceContour[] contours,
											final ToDoubleFunction<FruinSpaceContour> valExt) {
		// At the exact origin the innermost contour's value is returned.
		if (ix_ == 0 && iy_ == 0) {
			return valExt.applyAsDouble(contours[0]);
		} else {
			// a is the slope of the ray from the origin through the query point. A vertical ray
			// uses infinity and takes the x == 0 branch below.
			final double a = ix_ == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(iy_ / ix_);
			final double a2 = ix_ == 0.0 ? Double.POSITIVE_INFINITY : a * a;
			final double ix2iy2 = 1.0 / (ix_ * ix_ + iy_ * iy_);

			double prevDist2 = 0.0;
			for (int iZone = 1; iZone < contours.length; ++iZone) {
				final FruinSpaceContour c = contours[iZone];
				double x2;
				double y2;
				if (ix_ == 0.0) {
					x2 = 0.0;
					y2 = c.b2;
				} else {
					// Find the component of b along with slope. Ensure that the
					// line with that slope cuts the ellipse somewhere (else
					// move to the next ellipse.)
					x2 = c.b2 / (a2 + c.b2da2);
					if (theUtil.gt(x2, c.a2, 1e-09))
						continue;

					// finally, compute the y component of b
					y2 = c.b2da2 * (c.a2 - x2);
				}

				// Squared ratio of the contour's radius along the ray to the query point's radius,
				// so the query point sits at ratio 1.
				double dist2 = (x2 + y2) * ix2iy2;

				// Stops at the first contour at or beyond the query point; past the outermost
				// contour the last pair is extrapolated. Example: ratios 0.5 and 1.5 give the
				// value halfway between the two contours.
				if (dist2 >= 1.0 || iZone == contours.length - 1) {
					final double prevDist = Math.sqrt(prevDist2);
					final double dist = Math.sqrt(dist2);
					return linInterp(prevDist, valExt.applyAsDouble(contours[iZone - 1]), dist, valExt.applyAsDouble(c), 1);
				}

				prevDist2 = dist2;
			}

			assert false;
			return Double.NaN;
		}
	}
	
	/**
	 * A density of 0 gives an infinite module, which falls back to the outermost contour.
	 */
	public static void getSpacingFromDensity(final double density, double x, double y, final Point2d ret) {
		getSpacingFromModule(1.0 / density, x, y, ret);
	}

	public static void getSpacingFromModule(final double module, final double x, final double y, final Point2d ret) {
		if (module == 0) {
			ret.set(0, 0);
		} else {
			final double a = x == 0.0 ? Double.POSITIVE_INFINITY : Math.abs(y / x);
			final double a2 = x == 0.0 ? Double.POSITIVE_INFINITY : a * a;

			// Defaults to the outermost contour when the module exceeds every contour. This always
			// uses the Fruin contours, even with SWENSON_DENSITY set.
			double a_ = s_fruinContours[s_fruinContours.length - 1].a;
			double b_ = s_fruinContours[s_fruinContours.length - 1].b;
			for (int iZone = 1; iZone < KnownFuncs.s_fruinContours.length; ++iZone) {
				FruinSpaceContour cd = s_fruinContours[iZone];
				if (module <= cd.module) {
					FruinSpaceContour cc = s_fruinContours[iZone - 1];
					// Semi-axes are interpolated linearly in module. A module halfway between two
					// contours gives semi-axes halfway between theirs.
					final double lerpt = (module - cc.module) / (cd.module - cc.module);
					a_ = theUtil.lerp(cc.a, cd.a, lerpt);
					b_ = theUtil.lerp(cc.b, cd.b, lerpt);
					break;
				}
			}

			if (x == 0.0) {
				/* on y-axis. */
				ret.set(0.0, b_);
			} else {
				double a2_ = a_ * a_;
				double b2_ = b_ * b_;

				// Intersection of the ray y = a x with the interpolated ellipse. Both result
				// components are non-negative magnitudes.
				final double x2 = b2_ / (a2 + b2_ / a2_);
				if (x2 > a2_) {
					// will not cross
					ret.set(0, 0);
					return;
				}
				final double y2 = b2_ / a2_ * (a2_ - x2);
				ret.set(Math.sqrt(x2), Math.sqrt(y2));
			}
		}
	}

	/**
	 * Piecewise linear in s, clamped to 0.528..1.524.
	 */
	public static double getFruinStrideLength(double s) {
		if (s <= 0)
			return 0.528;
		else if (s <= 0.598)
			return linInterp(0, 0.528, 0.598, 0.643, s);
		else if (s <= 0.999)
			return linInterp(0.598, 0.643, 0.999, 1.08, s);
		else if (s <= 1.200)
			return linInterp(0.999, 1.08, 1.2, 1.524, s);
		else
			return 1.524;
	}

	/**
	 * Breakpoints match the stride lengths above. The result is clamped to about 0.498..1.
	 */
	public static double getFruinSpeedFactorFromStrideSpacing(double s) {
		final double x[] = {0.643, 1.080, 1.524};
		final double y[] = {0.49833333333333335, 0.8333333333333334, 1};
		if (s <= x[0])
			return y[0];
		for (int i = 1; i < x.length; ++i) {
			if (s <= x[i])
				return linInterp(x[i - 1], y[i - 1], x[i], y[i], s);
		}
		return y[y.length - 1];

	}

	/**
	 * Piecewise linear in s through 0.610, 0.620, 0.930 and 1.080. Above 1.2 it returns 1.2.
	 */
	public static double getFruinLateralSpacing(double s) {
		if (s <= 0)
			return 0.610;
		else if (s <= 0.6)
			return linInterp(0, 0.610, 0.600, 0.620, s);
		else if (s <= 1)
			return linInterp(0.600, 0.620, 1.000, 0.930, s);
		else if (s <= 1.2)
			return linInterp(1.000, 0.930, 1.200, 1.080, s);
		else
			return 1.2;
	}

	/**
	 * Rises linearly between the given spacings and is clamped to 0.5..1.
	 */
	public static double getFruinSpeedFactorFromLateralSpacing(double s) {
		final double x[] = {0.620, 0.930, 1.080};
		final double y[] = {0.500, 0.8333333333333334, 1};
		if (s <= x[0])
			return y[0];
		for (int i = 1; i < x.length; ++i) {
			if (s <= x[i])
				return linInterp(x[i - 1], y[i - 1], x[i], y[i], s);
		}
		return y[y.length - 1];
	}

	/**
	 * Rises linearly from 0.5 at 0.62 to 1 at 0.85, clamped outside that range.
	 */
	public static double getSpeedFactorFromLateralWallSpacing(double s) {
		final double x[] = {0.620, 0.850};
		final double y[] = {0.500, 1};
		if (s <= x[0])
			return y[0];
		for (int i = 1; i < x.length; ++i) {
			if (s <= x[i])
				return linInterp(x[i - 1], y[i - 1], x[i], y[i], s);
		}
		return y[y.length - 1];
	}
	
	/**
	 * @param minSpeed the minimum cutoff value for the speed factor
	 * @return a PiecewiseFunction1d of density: speed factor 1 at a density of 0.55, falling linearly to minSpeed.
	 */
	public static IFunction1d getSFPEFundamentalDiagram(double minSpeed) {
		final double density1 = 0.266;
		final double density2 = 0.55;
		final double slope2 = -0.31158486587794304;
		// Intercept chosen so the line passes through speed factor 1 at density 0.55.
		final double int2 = 1 - slope2 * density2;
		// Density where the line reaches minSpeed. With 0.15 this is about 3.28.
		final double density3 = (minSpeed - int2) / slope2;
		double[] densities = {density2, density3};
		double[] speeds = {1, minSpeed};
		PiecewiseFunction1d piecewiseDiagram = new PiecewiseFunction1d(densities, speeds, false);
		return piecewiseDiagram;
	}

	/** Ellipse contour in Fruin space with semi-axes a and b and the module it stands for. */
	public static class FruinSpaceContour {
		/**
		 * a must be nonzero for b2da2 to be finite. The squares are precomputed for the contour
		 * search.
		 */
		public FruinSpaceContour(double a, double b, double module) {
			this.a = a;
			this.a2 = this.a * this.a;
			this.b = b;
			this.b2 = this.b * this.b;
			this.b2da2 = this.b2 / this.a2;
			this.module = module;
		}

		public final double a;
		public final double b;
		public final double a2;
		public final double b2;
		public final double b2da2;
		public final double module;
	}
}
