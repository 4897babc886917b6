// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Values spread evenly between a minimum and a maximum. */
public class UniformCurve implements ICurve {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_min;
	private final UnitDouble d_max;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	@Override
	public UnitDouble getValue(Random rnd) {
		Unit u = d_min.getUnit();
		return new UnitDouble(TruncatedSampler.uniform(rnd, d_min.getValue(u), d_max.getValue(u)), u);
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	/** The midpoint. */
	@Override
	public UnitDouble getAvg() {
		return d_min.add(d_max).scale(0.5);
	}

	@Override
	public String format(UnaryOperator<Unit> unitCb) {
		return "Uniform [" + CurveFormat.format(d_min, unitCb) + ", " + CurveFormat.format(d_max, unitCb) + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		UniformCurve c = (UniformCurve) obj;
		return Objects.equals(d_min, c.d_min) && Objects.equals(d_max, c.d_max);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), d_min, d_max);
	}
}
