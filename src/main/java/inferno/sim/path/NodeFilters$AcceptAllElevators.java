/*
 * Singleton predicate accepting any node that has an elevator level; readResolve keeps
 * deserialization from creating a second instance.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class NodeFilters$AcceptAllElevators extends APredicate<ANode> 
{
	static final long serialVersionUID = 1L;
	private NodeFilters$AcceptAllElevators() {}
	public static NodeFilters$AcceptAllElevators INSTANCE = new NodeFilters$AcceptAllElevators();
	@Override public boolean test(ANode node) {
		return node.getElevatorLevel() != null;
	}
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
