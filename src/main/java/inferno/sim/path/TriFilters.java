/*
 * Factory methods for triangle predicates. Node filters that Predicates reports as constantly true
 * or false are folded into constant triangle predicates instead of being wrapped. rejectClosed
 * with a node filter requires both the node filter and the closed check to pass.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Tri;

import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

public class TriFilters {
	public static Predicate<Tri> rejectStairs() { return TriFilters$RejectStairs.INSTANCE ; }
	public static Predicate<Tri> rejectClosed() { return TriFilters$RejectClosed.INSTANCE; }
	public static Predicate<Tri> rejectClosed(Predicate<ANode> i_immortalFilter) {
		if(Predicates.alwaysTrue(i_immortalFilter)) return rejectClosed();
		// A node filter that never passes makes the combined filter never pass, so the closed
		// check is not added.
		if(Predicates.alwaysFalse(i_immortalFilter)) return Predicates.alwaysFalse();
		return Predicates.and(filterNodes(i_immortalFilter), rejectClosed());
	}
	
	public static Predicate<Tri> filterNodes(Predicate<ANode> i_nodeFilter) {
		if(Predicates.alwaysTrue(i_nodeFilter)) return Predicates.alwaysTrue();
		if(Predicates.alwaysFalse(i_nodeFilter)) return Predicates.alwaysFalse();
		return new TriFilters$NodeToTriFilter(i_nodeFilter);
	}
}
