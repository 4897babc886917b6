/*
 * Singleton predicate accepting only nodes without an elevator level, with readResolve keeping the
 * single instance across serialization.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class NodeFilters$RejectElevators extends APredicate<ANode> {
	static final long serialVersionUID = 1L;
	private NodeFilters$RejectElevators() {}
	public static NodeFilters$RejectElevators INSTANCE = new NodeFilters$RejectElevators();
	@Override public boolean test(ANode node) {
		return node.getElevatorLevel() == null;
	}
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
