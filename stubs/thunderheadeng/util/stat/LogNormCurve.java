// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution kept within [min, max]: exp(mu + sigma z) with z standard normal,
 * where mu (the log mean) and sigma (the log standard deviation) are read as plain numbers in the
 * unit of the bounds.
 */
public class LogNormCurve implements ICurve {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_min;
	private final UnitDouble d_max;
	private final UnitDouble d_mean;
	private final UnitDouble d_stdDev;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble logMean, UnitDouble logStdDev) {
		d_min = min;
		d_max = max;
		d_mean = logMean;
		d_stdDev = logStdDev;
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		Unit u = d_min.getUnit();
		double mu = d_mean.getValue(u);
		double sigma = d_stdDev.getValue(u);
		double v = TruncatedSampler.sample(() -> Math.exp(mu + sigma * ProbabilityDistributions.nextStdNormal(rnd)), d_min.getValue(u),
				d_max.getValue(u));
		return new UnitDouble(v, u);
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	/** The log mean. */
	@Override
	public UnitDouble getAvg() {
		return d_mean;
	}

	/** The log standard deviation. */
	public UnitDouble getStdDev() {
		return d_stdDev;
	}

	@Override
	public String format(UnaryOperator<Unit> unitCb) {
		return "Log-normal (mean " + CurveFormat.format(d_mean, unitCb) + ", std. dev. " + CurveFormat.format(d_stdDev, unitCb) + ") ["
				+ CurveFormat.format(d_min, unitCb) + ", " + CurveFormat.format(d_max, unitCb) + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		LogNormCurve c = (LogNormCurve) obj;
		return Objects.equals(d_min, c.d_min) && Objects.equals(d_max, c.d_max) && Objects.equals(d_mean, c.d_mean)
				&& Objects.equals(d_stdDev, c.d_stdDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), d_min, d_max, d_mean, d_stdDev);
	}
}
