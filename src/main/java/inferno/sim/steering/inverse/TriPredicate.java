package inferno.sim.steering.inverse;

/**
 * Represents some condition on three objects.
 *
 * @param <T>
 * @param <U>
 * @param <V>
 */
interface TriPredicate<T, U, V>
{
	/**
	 * Tests a condition over three values at once.
	 */
	boolean test(T object1, U object2, V object3);
}
