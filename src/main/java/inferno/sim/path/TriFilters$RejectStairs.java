/*
 * Singleton triangle filter passing only triangles whose node has no stair data; readResolve
 * returns the shared INSTANCE in place of any deserialized copy.
 */
package inferno.sim.path;

import inferno.data2.Tri;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class TriFilters$RejectStairs extends APredicate<Tri> {
	static final long serialVersionUID = 1L;
	
	private TriFilters$RejectStairs() { }
	
	public static TriFilters$RejectStairs INSTANCE = new TriFilters$RejectStairs();
	@Override
	public boolean test(Tri i_tri) {
		return i_tri.node.stairData == null;
	}
	
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
