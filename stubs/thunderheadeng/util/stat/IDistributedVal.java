// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

/** A value given by a probability distribution: a curve over numbers or an urn of items. */
public interface IDistributedVal<T> extends Serializable {
	/** A value drawn from the distribution. */
	T getValue(Random rnd);

	/** A short description for display; unitCb gives the display unit for a value's unit. */
	String format(UnaryOperator<Unit> unitCb);
}
