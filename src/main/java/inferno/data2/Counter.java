/*
 * Wraps a BigDecimal that goals update and test under the counter's lock, so a read-modify-write
 * through apply never interleaves with another apply or test on the same counter.
 */
package inferno.data2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A shared number that goals change and wait on. Counters compare by identity: two counters
 * with the same value are still different counters.
 */
public class Counter implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Current value */
	public BigDecimal value;

	public Counter(BigDecimal initialValue) {
		// A null initial value fails at once with NullPointerException.
		this.value = Objects.requireNonNull(initialValue);
	}

	/** Replaces the value with op applied to it */
	public synchronized void apply(UnaryOperator<BigDecimal> op) {
		this.value = op.apply(this.value);
	}

	/** True if the current value meets the condition */
	public synchronized boolean test(Predicate<BigDecimal> condition) {
		return condition.test(this.value);
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
