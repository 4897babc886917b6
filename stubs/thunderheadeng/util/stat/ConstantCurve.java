// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A distribution with a single value. */
public class ConstantCurve<T extends UnitDouble> implements ICurve {
	static final long serialVersionUID = 1L;

	private final T d_value;

	public ConstantCurve(T value) {
		d_value = value;
	}

	/** The value. */
	public T getValue() {
		return d_value;
	}

	@Override
	public T getValue(Random rnd) {
		return d_value;
	}

	@Override
	public T getMin() {
		return d_value;
	}

	@Override
	public T getMax() {
		return d_value;
	}

	@Override
	public T getAvg() {
		return d_value;
	}

	@Override
	public String format(UnaryOperator<Unit> unitCb) {
		return CurveFormat.format(d_value, unitCb);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj != null && obj.getClass() == getClass() && Objects.equals(d_value, ((ConstantCurve<?>) obj).d_value));
	}

	@Override
	public int hashCode() {
		return 0x2c1b3c6d ^ Objects.hashCode(d_value);
	}

	@Override
	public String toString() {
		return String.valueOf(d_value);
	}
}
