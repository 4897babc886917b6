// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Stream;

/** A discrete distribution: items with weights. */
public interface IUrn<T> extends IDistributedVal<T>, Iterable<T> {
	/** The items and their weights, in order. */
	Map<T, Double> getWeights();

	/** Adds the distinct items to out. */
	void getUnique(Collection<? super T> out);

	/** The distinct items, in a new collection of the given class (which needs a public no-argument constructor). */
	@SuppressWarnings("unchecked")
	default <C extends Collection> C getUnique(Class<C> type) {
		C out;
		try {
			out = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create a " + type.getName(), e);
		}
		getUnique((Collection<? super T>) out);
		return out;
	}

	/** The distinct items, in order. */
	Stream<T> stream();

	/** True when the urn holds a single distinct item. */
	boolean isConstant();

	/** The items formatted by fmt, with their weights when there are several. */
	String format2(Function<? super T, String> fmt);

	/** A sampler drawing from this urn with the given random numbers. */
	IUrnSampler<T> getSampler(Random rnd);
}
