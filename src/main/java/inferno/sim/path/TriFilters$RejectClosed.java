/*
 * Singleton triangle filter that passes triangles with no terrain, or whose speed modifier allows
 * movement when asked with false; readResolve returns the shared INSTANCE in place of a
 * deserialized copy.
 */
package inferno.sim.path;

import inferno.data2.Tri;

import java.io.ObjectStreamException;

import thunderheadeng.util.APredicate;

class TriFilters$RejectClosed extends APredicate<Tri> {
	static final long serialVersionUID = 1L;
	
	private TriFilters$RejectClosed() { }
	
	public static TriFilters$RejectClosed INSTANCE = new TriFilters$RejectClosed();
	@Override
	public boolean test(Tri i_tri) {
		return i_tri.terrain == null || i_tri.getSpeedModifier().allowsMovement(false);
	}
	
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
}
