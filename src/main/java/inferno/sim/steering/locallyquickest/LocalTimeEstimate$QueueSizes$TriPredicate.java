package inferno.sim.steering.locallyquickest;

/** Comparable to BiPredicate but with 3 parameters. */
interface LocalTimeEstimate$QueueSizes$TriPredicate<K1, K2, K3> {
	/**
	 * Used to test a remembered door direction, given its queue estimate, direction and memory
	 * entry.
	 */
	public boolean test(K1 p1, K2 p2, K3 p3);
}
