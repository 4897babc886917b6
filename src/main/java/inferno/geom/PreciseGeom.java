package inferno.geom;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.delaunay.GeomTests;

/** Utility functions with improved accuracy for graph walking and other such operations. */
public class PreciseGeom extends GeomTests {
	private static final Logger LOGGER = Logger.getLogger(PreciseGeom.class.getName());

	/**
	 * Compute the intersection parameters of 2 lines, each given by 2 points.
	 * The output parameter is of size 2.
	 * Point1 = p0 + [pDir(0)*t, pDir(1)*t]
	 * Point2 = q0 + [qDir(0)*u, qDir(1)*u]
	 * @param ret2 output parameter receiving (t, u)
	 * @return `true` if the lines intersect.
	 */
	public static boolean isectLineLine (double p0x, double p0y, double p1x, double p1y,
			double q0x, double q0y, double q1x, double q1y, double[] ret2) {
		// ret2 must hold at least two slots; on a false return it is left unchanged.
		assert ret2.length >= 2;
		double pdx = p1x - p0x, pdy = p1y - p0y;
		double qdx = q1x - q0x, qdy = q1y - q0y;

		double a = qdy * pdx, b = qdx * pdy;
		double det = a - b;

		// Fast path only when det is nonzero and every difference passes testDiff against
		// ccwerrboundA; anything else takes the BigDecimal path.
		if (det != 0 && testDiff(p1x,p0x,pdx,ccwerrboundA)
				&& testDiff(p1y,p0y,pdy,ccwerrboundA)
				&& testDiff(q1x,q0x,qdx,ccwerrboundA)
				&& testDiff(q1y,q0y,qdy,ccwerrboundA)
				&& testDiff(a,b,det,ccwerrboundA)) {
			// Easy case!
			det = 1.0 / det;
			double p1my = p0y - q0y;
			double p1mx = p0x - q0x;
			// Solves p0 + t*pd = q0 + u*qd. Example: p0 (0,0), p1 (2,0), q0 (1,-1), q1 (1,1) give
			// det 4, t = 0.5 and u = 0.5, both at (1,0).
			double ret0 = ( qdx * p1my - qdy * p1mx) * det;
			double ret1 = ( pdx * p1my - pdy * p1mx) * det;
			ret2[0] = ret0;
			ret2[1] = ret1;
			return true;
		} else {
			try {
				// Hard case! These have to be carefully considered.
				return isectLineLineBig(p0x,p0y,p1x,p1y,q0x,q0y,q1x,q1y,ret2);
			} catch (Throwable ex) {
				// Any failure in the exact path is logged and reported as no intersection.
				LOGGER.log(Level.INFO, ex.toString(), ex);
				return false;
			}
		}
	}

	public static boolean isectLineLineBig (double p0x, double p0y, double p1x, double p1y,
			double q0x, double q0y, double q1x, double q1y, double[] ret2) throws ArithmeticException {
		// Unlimited precision keeps the subtractions and products below exact.
		MathContext mc = MathContext.UNLIMITED; // TODO: set to something

		BigDecimal p1xMath = BigDecimal.valueOf(p1x);
		BigDecimal p1yMath = BigDecimal.valueOf(p1y);
		BigDecimal q1xMath = BigDecimal.valueOf(q1x);
		BigDecimal q1yMath = BigDecimal.valueOf(q1y);
		BigDecimal p0xMath = BigDecimal.valueOf(p0x);
		BigDecimal p0yMath = BigDecimal.valueOf(p0y);
		BigDecimal q0xMath = BigDecimal.valueOf(q0x);
		BigDecimal q0yMath = BigDecimal.valueOf(q0y);

		BigDecimal pdxMath = p1xMath.subtract(p0xMath, mc);
		BigDecimal pdyMath = p1yMath.subtract(p0yMath, mc);
		BigDecimal qdxMath = q1xMath.subtract(q0xMath, mc);
		BigDecimal qdyMath = q1yMath.subtract(q0yMath, mc);

		BigDecimal aMath = qdyMath.multiply(pdxMath, mc);
		BigDecimal bMath = qdxMath.multiply(pdyMath, mc);
		BigDecimal detMath = aMath.subtract(bMath, mc);

		// TODO: use a valid epsilon!
		if (detMath.compareTo(BigDecimal.ZERO) == 0) return false;
		
		BigDecimal p1myMath = p0yMath.subtract(q0yMath, mc);
		BigDecimal p1mxMath = p0xMath.subtract(q0xMath, mc);

		BigDecimal ret0Math = qdxMath.multiply(p1myMath, mc).subtract(qdyMath.multiply(p1mxMath, mc), mc);
		BigDecimal ret1Math = pdxMath.multiply(p1myMath, mc).subtract(pdyMath.multiply(p1mxMath, mc), mc);

		// A bounded context is needed here, since an unlimited divide throws when the quotient
		// does not terminate, e.g. 1/3.
		BigDecimal tMath = ret0Math.divide(detMath, MathContext.DECIMAL128);
		BigDecimal uMath = ret1Math.divide(detMath, MathContext.DECIMAL128);
		ret2[0] = tMath.doubleValue();
		ret2[1] = uMath.doubleValue();
		return true;
	}
}
