// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.filters;

import java.io.Serializable;

/**
 * A second-order (biquad) IIR filter, with coefficients from the well-known audio EQ formulas:
 * y[n] = b0 x[n] + b1 x[n-1] + b2 x[n-2] - a1 y[n-1] - a2 y[n-2], normalised so a0 = 1.
 */
public class EQBiquadFilter implements ISignalFilter, Serializable {
	static final long serialVersionUID = 1L;

	private final double d_b0, d_b1, d_b2, d_a1, d_a2;
	private double d_x1, d_x2, d_y1, d_y2;

	private EQBiquadFilter(double b0, double b1, double b2, double a0, double a1, double a2, double init) {
		d_b0 = b0 / a0;
		d_b1 = b1 / a0;
		d_b2 = b2 / a0;
		d_a1 = a1 / a0;
		d_a2 = a2 / a0;
		// Start at rest at the initial value, so the output begins there
		d_x1 = d_x2 = d_y1 = d_y2 = init;
	}

	/**
	 * A low-pass filter.
	 *
	 * @param f0 the cut-off frequency
	 * @param fs the sample frequency (same unit as f0)
	 * @param q the quality factor (0.707 gives a flat pass band; lower is softer)
	 * @param init the value the filter starts at, as if it had been fed it forever
	 */
	public static EQBiquadFilter lfp(double f0, double fs, double q, double init) {
		double w0 = 2.0 * Math.PI * f0 / fs;
		double cos = Math.cos(w0);
		double alpha = Math.sin(w0) / (2.0 * q);
		double b1 = 1.0 - cos;
		double b0 = b1 / 2.0;
		return new EQBiquadFilter(b0, b1, b0, 1.0 + alpha, -2.0 * cos, 1.0 - alpha, init);
	}

	@Override
	public synchronized double filter(double x) {
		double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
		d_x2 = d_x1;
		d_x1 = x;
		d_y2 = d_y1;
		d_y1 = y;
		return y;
	}
}
