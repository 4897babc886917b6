package inferno.data2.value;

import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The x breakpoints must be ascending, because binarySearch depends on it. The arrays are stored
 * as passed in.
 */
public class PiecewiseFunction1d implements IFunction1d, Serializable {
	
	static final long serialVersionUID = 1L;
	
	public final double[] x;
	public final double[] y;
	public final boolean extrapolate;
	
	public PiecewiseFunction1d(double[] x, double[] y, boolean extrapolate) {
		assert x.length >= 2;
		assert x.length == y.length;
		this.x = x;
		this.y = y;
		this.extrapolate = extrapolate;
	}
	
	/**
	 * pts is interleaved as x0, y0, x1, y1, and so on. For example, {0, 1, 2, 3} gives x {0, 2}
	 * and y {1, 3}.
	 */
	public static PiecewiseFunction1d fromPacked(double[] pts, boolean extrapolate) {
		assert pts.length > 1;
		assert pts.length%2 == 0;
		double[] x = new double[pts.length/2];
		double[] y = new double[pts.length/2];
		for (int i=0; i<pts.length; i+=2) {
			x[i/2] = pts[i];
			y[i/2] = pts[i + 1];
		}
		assert pts[0] == x[0];
		assert pts[1] == y[0];
		assert pts[pts.length - 2] == x[x.length - 1];
		assert pts[pts.length - 1] == y[y.length - 1];
		return new PiecewiseFunction1d(x, y, extrapolate);
	}
	
	@Override
	public boolean equals(Object other) {
		return other == this
			|| (other instanceof PiecewiseFunction1d
				&& ((PiecewiseFunction1d)other).extrapolate == extrapolate
				&& Arrays.equals(((PiecewiseFunction1d)other).x, x)
				&& Arrays.equals(((PiecewiseFunction1d)other).y, y));
	}
	
	@Override
	public int hashCode() {
		return 0x5324aeef ^ (Arrays.hashCode(x) + Arrays.hashCode(y) + Boolean.hashCode(extrapolate));
	}
	
	@Override
	public double getEndX() {
		PiecewiseFunction1d f = this;
		if (f.y.length == 0) {
			return 0;
		}
		// The loop starts at the last index but skips it, since that y is zero. So x[i + 1] stays
		// in range and is where the function reaches zero. For example, x {0, 1, 2} with y {2, 0,
		// 0} gives 1.
		if (f.y[f.y.length - 1] != 0.0) {
			return Double.POSITIVE_INFINITY;
		}
		for (int i=f.y.length - 1; i >= 0; i--) {
			if (f.y[i] != 0.0) {
				return f.x[i + 1];
			}
		}
		return 0.0;
	}
	
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double ... xy) {
		assert xy.length%2 == 0;
		double[] xf = new double[xy.length/2];
		double[] yf = new double[xy.length/2];
		for (int i=0; i<xy.length;) {
			// After the first increment i is odd, so i/2 still names the same point for y.
			xf[i/2] = xy[i++];
			yf[i/2] = xy[i++];
		}
		return new PiecewiseFunction1d(xf, yf, extrapolate);
	}
	
	private final double extrapolate(double x, int i1, int i2) {
		double x1 = this.x[i1];
		double y1 = this.y[i1];
		double x2 = this.x[i2];
		double y2 = this.y[i2];
		double m = (y2 - y1)/(x2 - x1);
		double b = y1 - m*x1;
		return m*x + b;
	}

	@Override
	public double get(double x) {
		PiecewiseFunction1d f = this;
		
		int iHi = Arrays.binarySearch(f.x, x);
		if (iHi < 0) {
			
			// -iHi - 1 is the index that is higher than x
			iHi = -iHi - 1;
			if (iHi == 0) {
				// Without extrapolation, values outside the breakpoints are clamped to the end y
				// values.
				return extrapolate ? extrapolate(x, 0, 1) : f.y[0];
			} else if (iHi == f.x.length) {
				return extrapolate ? extrapolate(x, f.x.length - 2, f.x.length - 1) : f.y[f.y.length - 1];
			} else {
				return KnownFuncs.linInterp(
					f.x[iHi - 1], f.y[iHi - 1],
					f.x[iHi], f.y[iHi],
					x
				);
			}
			
		} else {
			// exact hit on a breakpoint
			return f.y[iHi];
		}
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject ret = new JSONObject();
		
		JSONArray xArray = new JSONArray();
		for (int i=0; i<x.length; i++) {
			xArray.add(x[i]);
		}
		
		JSONArray yArray = new JSONArray();
		for (int i=0; i<y.length; i++) {
			yArray.add(y[i]);
		}
		
		ret.put("type", "pw");
		ret.put("x", xArray);
		ret.put("y", yArray);
		ret.put("extrapolate", this.extrapolate);
		return ret;
	}
	

	@Override
	public double getAUC(double x1, double x2) {
		assert x2 >= x1;
		
		// first, locate the first breakpoint after x1
		int i1 = getXAfter(x1);
		
		// x1 beyond the end of the segments?
		if (i1 == -1) {
			
			// extrapolation off?
			if (!extrapolate) {
				// follow the last segment up to its end, then use the last function value
				double xm = Math.max(x1, Math.min(x2, x[x.length - 1]));
				return (this.get(x1) + this.get(xm))/2.0*(xm - x1) + y[y.length - 1]*(x2 - xm);
			}
			
			// use linear interpolation from x1 to x2
			double v1 = this.get(x1);
			double v2 = this.get(x2);
			return (v2 + v1)/2.0*(x2 - x1);
		}
		
		// then find the last breakpoint before x2
		int i2 = getXBefore(x2);
		
		// x2 before the beginning of segments?
		if (i2 == -1) {
			
			// extrapolation off?
			if (!extrapolate) {
				// use the first function value
				return y[0]*(x2 - x1);
			}
			
			// use linear interpolation from x1 to x2
			double v1 = this.get(x1);
			double v2 = this.get(x2);
			return (v2 + v1)/2.0*(x2 - x1);
		}
		
		// x1 and x2 on the same segment?
		if (i1 == i2 + 1) {
			// calculate the area as a single trapezoid
			double v1 = this.get(x1);
			double v2 = this.get(x2);
			return (v2 + v1)/2.0*(x2 - x1);
		}
		
		double auc = 0.0;
		
		// add in all complete segments
		for (int i=i1; i<=i2-1; i++) {
			
			double v1 = y[i];
			double v2 = y[i + 1];
			
			auc += (v1 + v2)/2.0*(x[i + 1] - x[i]);
		}
		
		// add in the parts of the segments outside x1 and x2
		
		// add the left edge
		{
			// cut the segment at x1
			double v1 = this.get(x1);
			double v2 = y[i1];
			
			auc += (v1 + v2)/2.0*(x[i1] - x1);
		}
		
		// add the right edge
		{
			// cut the segment at x2
			double v1 = y[i2];
			double v2 = this.get(x2);
			
			auc += (v1 + v2)/2.0*(x2 - x[i2]);
		}
		
		return auc;
	}

	/**
	 * Returns the first breakpoint strictly above x1, or -1 if that would be the last breakpoint
	 * or beyond. For example, with x {0, 1, 2}, 0.5 gives 1, 1 gives 2, and 1.5 gives -1.
	 */
	private int getXAfter(double x1) {
		int i1 = Arrays.binarySearch(x, x1);
		if (i1 < 0) {
			i1 = -i1 - 1;
			if (i1 >= x.length - 1) {
				return -1;
			} else {
				return i1;
			}
		} else {
			if (i1 >= x.length - 1) {
				return -1;
			} else {
				return i1 + 1;
			}
		}
	}
	
	/**
	 * Returns the last breakpoint strictly below x2, or -1 if none exists. For example, with x {0,
	 * 1, 2}, 1 gives 0.
	 */
	private int getXBefore(double x2) {
		int i2 = Arrays.binarySearch(x, x2);
		if (i2 < 0) {
			i2 = -i2 - 1;
		}
		if (i2 == 0) {
			return -1;
		} else {
			return i2 - 1;
		}
	}
}
